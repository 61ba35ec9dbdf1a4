package net.jallanor.anysupport.addon;

/**
 * Screen information handed to the native add-on library: the captured size (already divided by
 * the capture scale, natural orientation), the SDK level, the add-on mode and where the app's
 * native libraries are.
 */
public class NativeAddonParameter {
    public short mWidth;
    public short mHeight;
    public int mSdkVersion;
    public int mAddonMode;
    public String mNativeLibraryDir;
}
