package net.jallanor.anysupport.addon;

import android.content.Context;

import unnamed.CaptureListener;
import unnamed.Logger;

/**
 * The native add-on library (libanysupportaddon) used on Samsung One UI tablets: load() loads it,
 * init() hands it the screen information (it answers with its session object, or null when it
 * refuses), endScreenCapture() ends its session. The library reports back through the
 * CaptureListener it is given.
 */
public class AddonNative {
    public static final String LIBRARY_NAME = "anysupportaddon";

    private final CaptureListener mListener;
    private boolean mLoaded = false;
    private Object mSession = null;

    public AddonNative(Context context, CaptureListener listener) {
        mListener = listener;
    }

    public boolean load(Context context) {
        try {
            System.loadLibrary(LIBRARY_NAME);
            mLoaded = true;
        } catch (Throwable e) {
            Logger.d("AnySupport", String.format("[Main] AddonNative load <error : %s>", e.toString()));
            mLoaded = false;
        }
        return mLoaded;
    }

    public Object init(NativeAddonParameter param) {
        if (!mLoaded || param == null)
            return null;
        mSession = nativeInit(mListener, param);
        return mSession;
    }

    public void endScreenCapture() {
        if (!mLoaded || mSession == null)
            return;
        nativeEnd();
        mSession = null;
    }

    private native Object nativeInit(CaptureListener listener, NativeAddonParameter param);

    private native void nativeEnd();
}
