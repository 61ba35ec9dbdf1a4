/*
 * Captures the device screen and injects remote input, choosing at init between a MediaProjection
 * virtual display, an add-on service reached through a bound Binder connection, and a Samsung
 * injector with an optional native add-on. onInit builds screen parameters scaled down by the
 * config's screenCaptureScale, binds the add-on when needed and reports the outcome through
 * mCallback.notifyInitResult, in some cases only later from the add-on's callback. Captured frames
 * land in a ScreenImageReader, are copied into the shared mHwBuffer and passed to
 * mCallback.onFrame, and the resize and restart methods swap in a new reader when the scaled size
 * changes. Input events go to the injector first, else to the connected add-on, with coordinates
 * rescaled by factors that updateControlScale stores in SupportConfig. startScreenCapture must run
 * before virtual-display capture produces frames, and onStop and onRelease tear the projection,
 * reader and binding down.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.ByteBuffer;

import net.jallanor.anysupport.addon.AddonNative;
import net.jallanor.anysupport.addon.NativeAddonParameter;

// 支援 L Screen Mode（透過 AddonService）與標準 MediaProjection 模式。
public class ScreenCaptureManager extends CaptureBase implements CaptureListener {

    /**
     * Set by startScreenCapture from the user's consent result; createVirtualDisplay and
     * resizeScreenCapture return early while it is null.
     */
    public MediaProjection mMediaProjection = null;
    public VirtualDisplay mVirtualDisplay = null;
    /**
     * Copy of the latest frame's bytes, held by the outer class so every ScreenImageReader shares
     * it and pushFrame can resend it; reallocated only when a frame's byte count changes.
     */
    public byte[] mHwBuffer = null;
    /**
     * Padded row width in pixels of the last delivered frame; stays 0 until a frame is delivered,
     * which keeps pushFrame silent before then.
     */
    public int mHwBufferWidth = 0;

    /**
     * Binder proxy set in onServiceConnected and cleared on disconnect or on a failed init; every
     * input method checks it for null before use.
     */
    public AddonService mAddonService = null;
    public AddonConnection mAddonConnection = null;
    public SupportConfig mConfig = null;
    /**
     * Set in onInit when the config needs the universal add-on; decides whether the add-on is
     * bound, unbound on release and used for input.
     */
    public boolean mUseAddon = false;
    public AddonCallback mAddonCallback;
    /**
     * Step size passed to startLScreenCapture: 16 on LGE devices, 4 elsewhere.
     */
    public int mStepSize;

    /**
     * Set for Samsung devices; while true each input method goes to m_sec and the add-on path is
     * skipped.
     */
    public boolean m_bUseInjector = false;
    public AddonNative m_Addon = null;
    /**
     * True only after the native add-on init succeeded; it switches updateControlScale to its
     * add-on formulas and makes onRelease end the native capture.
     */
    public boolean m_bIsAddonInitialized = false;
    public SamsungInjector m_sec = null;
    public ScreenImageReader mSreenImageReader = null;
    /**
     * True when the add-on captures the screen itself; resize, restart and stop then go through
     * mAddonService instead of the virtual display.
     */
    public boolean mLScreenMode = false;
    /**
     * Rotation in degrees last recorded by updateControlScale or updateScreenSize; onTouch picks
     * the landscape factors when it is 90 or 270.
     */
    public int mCurrentRotation = 0;
    /**
     * Density in dpi given to the virtual display and the add-on; refreshed before each capture
     * start or resize.
     */
    public int mDensity;

    /**
     * Reads the shared config and prepares the connection object and add-on callback; nothing is
     * bound yet, binding waits for onInit.
     */
    public ScreenCaptureManager(Context context, CaptureBase.CaptureOptions options) {
        super(context, options);
        mConfig = SupportConfig.getInstance();
        mAddonConnection = new AddonConnection();
        if(SupportConfig.getManufacturer().equalsIgnoreCase("LGE")) {
            mStepSize = 16;
        }
        else {
            mStepSize = 4;
        }
        // The add-on reports its own capture outcome here: result 0 turns L-screen mode on and any
        // other value turns it off, yet init is reported successful in both cases, so a non-zero
        // result only falls back to the virtual display path.
        mAddonCallback = new AddonCallback.CallbackAdapter(){
            @Override
            public void onAddonSignalEvent(int signal) {
                Logger.d("AnySupport", String.format("[Main] onAddonSignalEvent <signal : %d>", signal));
            }
            @Override
            public void onLScreenCaptureResult(int result) {
                if(result == 0)
                    mLScreenMode = true;
                else
                    mLScreenMode = false;
                mCallback.notifyInitResult(true);
                Logger.d("AnySupport", String.format("[Main] onLScreenCaptureResult <result : %d>", result));
            }
        };
    }

    /**
     * Binds by explicit component and package taken from the config, creating the service if
     * needed; true only means the bind was accepted, and the proxy arrives later in
     * onServiceConnected. An exception from bindService is logged and yields false.
     */
    private boolean bindAddonService() {
        Logger.d("AnySupport", "[Main] CoreLollipopScreenCaptureManager - bindService : " + mConfig.getAddonPackage());
        boolean result = false;
        Intent intent = new Intent().setComponent(new ComponentName(mConfig.getAddonPackage(), mConfig.getAddonServiceClass()));
        intent.setPackage(mConfig.getAddonPackage());
        try {
            result = mContext.bindService(intent, mAddonConnection, Context.BIND_AUTO_CREATE);
        } catch(Exception e) {
            Logger.d("AnySupport", String.format("[Main] CoreLollipopScreenCaptureManager - bindService <error : %s>",e.toString()));
        }
        Logger.d("AnySupport", "[Main] CoreLollipopScreenCaptureManager - bindService <result: " + result + ">");
        return result;
    }

    /**
     * The single ServiceConnection used both to bind and to unbind; it receives the add-on proxy,
     * initializes it and decides L-screen mode.
     */
    public class AddonConnection implements ServiceConnection {

        /**
         * Sets the add-on mode before sending mScreenParams, so onInit must have built them first.
         * On a RemoteException it unbinds before clearing mAddonService, since unbindAddonService
         * does nothing once the proxy is null.
         */
        public final boolean initAddon(int mode) {
            boolean result = false;
            try {
                mAddonService.setAddonMode(mode);
                result = mAddonService.init(mScreenParams);
            } catch(RemoteException e) {
                Logger.d("AnySupport", String.format("[Main] addon init <error : %s>",e.toString()));
                unbindAddonService();
                mAddonService = null;
                return false;
            }
            Logger.d("AnySupport", String.format("[Main] addon init <mode : %d><reulst : %b><width : %d><height : %d><stride : %d>",
                    mode,result, mScreenParams.width, mScreenParams.height, mScreenParams.stride));
            return result;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d("AnySupport", "CoreLollipopScreenCaptureManager - onServiceConnected");
            mAddonService = AddonService.AddonServiceStub.asInterface(service);
            if(mAddonService != null) {
                // Mode 2 for the bound service; initSamsungAddon gives mode 3 to the native
                // add-on.
                initAddon(2);
                // A failed init has already unbound the add-on.
                if(mAddonService == null)
                    return;
                try {
                    mAddonService.registerCallback(mAddonCallback);
                }
                catch (RemoteException e) {
                    Logger.d("AnySupport", String.format("[Main] addon registerCallback <error : %s>",e.toString()));
                }
                // The drag threshold and L-screen capture are requested only from add-on builds
                // that canUseAddonCapture accepts; otherwise mLScreenMode stays as onInit left it.
                try {
                    if(canUseAddonCapture())
                        mAddonService.setDragMinDistance(15);
                }
                catch (RemoteException e) {
                    Logger.d("AnySupport", String.format("[Main] setDragMinDistance <error : %s>",e.toString()));
                }
                try {
                    // The return value sets L-screen mode at once; a later onLScreenCaptureResult
                    // callback can still overwrite it.
                    if(canUseAddonCapture()) {
                        if(!mAddonService.initLScreenCapture())
                            mLScreenMode = false;
                        else
                            mLScreenMode = true;
                    }
                }
                catch (RemoteException e) {
                    Logger.d("AnySupport", String.format("[Main] addon initLScreenCatpure <error : %s>",e.toString()));
                    mLScreenMode = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d("AnySupport", "CoreLollipopScreenCaptureManager - onServiceDisconnected");
            if(mAddonService != null) {
                try {
                    mAddonService.unregisterCallback(mAddonCallback);
                } catch(RemoteException e) {
                    Logger.d("AnySupport", String.format("[Main] addon unregisterCallback <error : %s>", e.toString()));
                }
                mAddonService = null;
            }
        }
    }

    /**
     * Unbinds only while a proxy is held; an exception from unbindService is logged and ignored.
     */
    private void unbindAddonService() {
        if (mAddonConnection != null && mAddonService != null) {
            try {
                mContext.unbindService(mAddonConnection);
            }
            catch (Exception e) {
                Logger.d("AnySupport", String.format("[Main] CoreLollipopScreenCaptureManager - unbindService <error : %s>",e.toString()));
            }
        }
    }

    /**
     * Derives the touch scale factors that onTouch applies on the injector path, stores them in
     * the shared SupportConfig and records the rotation they belong to. Runs on screen changes and
     * after the native add-on init.
     */
    public final void updateControlScale() {
        int currentRotation;
        Point realScreenSize = new Point();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(realScreenSize);
        currentRotation = AnySupportUtils.getRotationDegrees(mContext);
        int realWidth = 0;
        int realHeight = 0;
        // getRealSize reports the current orientation, so at 90 or 270 degrees the sides are
        // swapped back; a 2400x1080 landscape reading gives realWidth 1080 and realHeight 2400.
        switch (currentRotation) {
            case 0:
            case 180:
            default:
                realWidth = realScreenSize.x;
                realHeight = realScreenSize.y;
                break;
            case 90:
            case 270:
                realWidth = realScreenSize.y;
                realHeight = realScreenSize.x;
                break;
        }
        // With prescaled coordinates screenCaptureScale is left out; at 90 or 270 degrees the
        // factors are the two side ratios, e.g. controlScaleX 2400/1080 (about 2.22) and
        // controlScaleY 1080/2400 (0.45).
        if (mConfig.usePrescaledCoord) {
            switch(currentRotation) {
                case 0:
                case 180:
                default: {
                    mConfig.controlScaleXLand = mConfig.controlScaleX = (double) (realWidth) / (double) (realWidth);
                    mConfig.controlScaleYLand = mConfig.controlScaleY = (double) (realHeight) / (double) (realHeight);
                    break;
                }
                case 90:
                case 270: {
                    mConfig.controlScaleYLand = mConfig.controlScaleX = (double) (realHeight) / (double) (realWidth);
                    mConfig.controlScaleXLand = mConfig.controlScaleY = (double) (realWidth) / (double) (realHeight);
                    break;
                }
            }
        }
        else {
            // The SM-T500 branch, the native add-on branch and the default branch all multiply by
            // screenCaptureScale, so at scale 2.0 their portrait factors come out as 2.0.
            if (Build.MODEL.equals("SM-T500")) {
                mConfig.controlScaleX = ((double) (realHeight) / (double) (realHeight)) * mConfig.screenCaptureScale;
                mConfig.controlScaleY = ((double) (realWidth) / (double) (realWidth)) * mConfig.screenCaptureScale;
                mConfig.controlScaleXLand = ((double) (realHeight) / (double) (realHeight)) * mConfig.screenCaptureScale;
                mConfig.controlScaleYLand = ((double) (realWidth) / (double) (realWidth)) * mConfig.screenCaptureScale;
            }
            else if (m_bIsAddonInitialized){
                mConfig.controlScaleX = ((double) (realHeight) / (double) (realHeight)) * mConfig.screenCaptureScale;
                mConfig.controlScaleY = ((double) (realWidth) / (double) (realWidth)) * mConfig.screenCaptureScale;
                mConfig.controlScaleXLand = ((double) (realWidth) / (double) (realHeight)) * mConfig.screenCaptureScale;
                mConfig.controlScaleYLand = ((double) (realHeight) / (double) (realWidth)) * mConfig.screenCaptureScale;
            }
            else {
                mConfig.controlScaleX = ((double) (realHeight) / (double) (realHeight)) * mConfig.screenCaptureScale;
                mConfig.controlScaleY = ((double) (realWidth) / (double) (realWidth)) * mConfig.screenCaptureScale;
                // Without the native add-on the landscape factors mirror the portrait ones.
                mConfig.controlScaleXLand = mConfig.controlScaleX;
                mConfig.controlScaleYLand = mConfig.controlScaleY;
            }
        }
        // Stored after the factors so onTouch pairs them with the rotation they were computed for.
        mCurrentRotation = currentRotation;
        Logger.d("AnySupport", String.format("[Main] checkControlScale mRealDeviceSize : <mControlScaleX : %f><mControlScaleY : %f><mControlScaleX_land : %f><mControlScaleY_land : %f><mUsePrescaledCoord : %b>",
                mConfig.controlScaleX, mConfig.controlScaleY, mConfig.controlScaleXLand, mConfig.controlScaleYLand, mConfig.usePrescaledCoord));
    }

    /**
     * Compares x with 100 times the X factor for the current rotation, truncated. In landscape a
     * 2400x1080 reading gives realWidth 1080 and realHeight 2400, a ratio of about 2.222, so x
     * must be 222; in portrait the ratio is 1, so x must be 100.
     */
    public static boolean isRealCoordUsable(Context context, int x) {
        Point realScreenSize = new Point();
        WindowManager wm = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));
        wm.getDefaultDisplay().getRealSize(realScreenSize);

        int currentRotation = AnySupportUtils.getRotationDegrees(context);
        int realWidth = 0;
        int realHeight = 0;
        switch(currentRotation) {
            case 0:
            case 180:
            default:
                realWidth = realScreenSize.x;
                realHeight = realScreenSize.y;
                break;
            case 90:
            case 270:
                realWidth = realScreenSize.y;
                realHeight = realScreenSize.x;
                break;
        }
        SupportConfig config = SupportConfig.getInstance();
        double controlScaleX = (double) realHeight / (double) realHeight;
        double controlScaleX_land = (double) realHeight / (double) realWidth;
        Logger.d("AnySupport", String.format("[Main] checkUseRealCoord <mScreenCaptureScale : %f><controlScaleX : %f><controlScaleX_land : %f>",
                config.screenCaptureScale, controlScaleX, controlScaleX_land));
        Logger.d("AnySupport", String.format("[Main] checkUseRealCoord <realWidth : %d><realHeight : %d><currentRotation : %d>",realWidth, realHeight, currentRotation));

        int scaledX = 0;
        if(currentRotation == 90 || currentRotation == 270)
            scaledX = (int)(controlScaleX_land * 100);
        else
            scaledX = (int)(controlScaleX * 100);
        Logger.d("AnySupport", String.format("checkUseRealCoord <x : %d><scaledX : %d>", x, scaledX));

        if(x == scaledX)
            return true;
        return false;
    }

    /**
     * Add-on screen capture requires an add-on package version code of 421 or newer and is never
     * used with the universal add-on.
     */
    public final boolean canUseAddonCapture() {
        if(mConfig.isUniversalAddon())
            return false;
        if(AnySupportUtils.getAppVersionCode(mContext, mConfig.getAddonPackage()) >= 421) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors the default display into a new reader sized by getScaledScreenSize; mMediaProjection
     * and mDensity must be set first, as startScreenCapture does.
     */
    public final void createVirtualDisplay() {
        if(mMediaProjection== null)
            return;
        Point captureSize = getScaledScreenSize();
        mSreenImageReader = new ScreenImageReader();
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("AnySupportScreenCapture",
                captureSize.x, captureSize.y, mDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mSreenImageReader.getSurface(), null, null);
    }

    /**
     * Rebuilds the capture target after a size change, through the add-on in L-screen mode and
     * through the virtual display otherwise.
     */
    public final void resizeScreenCapture() {
        if(mLScreenMode == true) {
            resizeLScreenCapture();
            return;
        }
        if (mMediaProjection == null || mVirtualDisplay == null) {
            return;
        }
        Point captureSize = getScaledScreenSize();
        mDensity = getDisplayDensity();
        // The reader is replaced only when the scaled size differs; rotating a 1080x2400 screen at
        // scale 2.0 changes the target from 540x1200 to 1200x540.
        if (mSreenImageReader != null) {
            if (captureSize.x != mSreenImageReader.getWidth() || captureSize.y != mSreenImageReader.getHeight()) {
                ScreenImageReader lastReader = mSreenImageReader;
                mSreenImageReader = new ScreenImageReader();
                // The display is resized and pointed at the new surface before the old reader is
                // closed, so it never renders into a closed surface.
                mVirtualDisplay.resize(mSreenImageReader.getWidth(), mSreenImageReader.getHeight(), mContext.getResources().getDisplayMetrics().densityDpi);
                mVirtualDisplay.setSurface(mSreenImageReader.getSurface());
                lastReader.release();
            }
        }
    }

    /**
     * Reads densityDpi from the default display's metrics.
     */
    public final int getDisplayDensity() {
        final DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi;
    }

    /**
     * Real size in the current orientation divided by screenCaptureScale and truncated; 1080x2400
     * at scale 1.5 gives 720x1600. Readers, onInit and the frame checks all size themselves from
     * this.
     */
    public final Point getScaledScreenSize() {
        Point realScreenSize = AnySupportUtils.getRealScreenSize(mContext);
        realScreenSize.x = (int) ((double)(realScreenSize.x) / mConfig.screenCaptureScale);
        realScreenSize.y = (int) ((double)(realScreenSize.y)/ mConfig.screenCaptureScale);

        return realScreenSize;
    }

    /**
     * Starts the native add-on in mode 3 with the scaled capture size, SDK level and native
     * library directory; a null from init means failure and leaves the flags unchanged.
     */
    public final boolean initSamsungAddon() {
        NativeAddonParameter addonParam = new NativeAddonParameter();
        int currentRotation;
        int realWidth = 0;
        int realHeight = 0;
        Point realScreenSize = new Point();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(realScreenSize);
        currentRotation = AnySupportUtils.getRotationDegrees(mContext);

        // realWidth and realHeight keep the raw reading in both cases; only the sizes sent to the
        // add-on swap at 90 or 270 degrees, so a 2400x1080 reading at scale 2.0 sends 540x1200.
        // The short casts wrap above 32767.
        switch (currentRotation) {
            case 0:
            case 180:
            default:
                realWidth = realScreenSize.x;
                realHeight = realScreenSize.y;
                addonParam.mWidth = (short) ((double)(realWidth) / mConfig.screenCaptureScale);
                addonParam.mHeight = (short) ((double)(realHeight) / mConfig.screenCaptureScale);

                break;
            case 90:
            case 270:
                realWidth = realScreenSize.x;
                realHeight = realScreenSize.y;
                addonParam.mWidth = (short) ((double)(realHeight) / mConfig.screenCaptureScale);
                addonParam.mHeight = (short) ((double)(realWidth) / mConfig.screenCaptureScale);
                break;
        }
        addonParam.mSdkVersion = Build.VERSION.SDK_INT;
        addonParam.mAddonMode = 3;
        addonParam.mNativeLibraryDir = mContext.getApplicationInfo().nativeLibraryDir;
        if (m_Addon.init(addonParam) == null)
            return false;

        int x = 0;
        int y = 0;
        switch(currentRotation) {
            case 0:
            case 180:
            default: {
                x = realWidth;
                y = realHeight;
                break;
            }
            case 90:
            case 270: {
                x = realHeight;
                y = realWidth;
                break;
            }
        }
        Logger.d("AnySupport",String.format("[Main] initSamusngAddonForInjectOnly<mCurrentRotation : %d><realWidth : %d><realHeight : %d><mScreenCaptureScale : %f>",
                x, y, currentRotation, mConfig.screenCaptureScale));
        // Runs after a successful init with m_bIsAddonInitialized set, because the scale formulas
        // depend on it.
        m_bIsAddonInitialized = true;
        updateControlScale();
        return true;
    }

    /**
     * Exact Build.MODEL matches; onInit loads the native add-on only for these models on One UI
     * Samsung devices.
     */
    public boolean isTabletModel() {
        String model = Build.MODEL;
        return model.equals("SM-T505") || model.equals("SM-T515") || model.equals("SM-T295N") || model.equals("SM-T510");
    }

    /**
     * L-screen counterpart of resizeScreenCapture: the new surface is handed to the add-on
     * together with the scaled size and density.
     */
    public final void resizeLScreenCapture() {
        try {
            Point captureSize = getScaledScreenSize();
            mDensity = getDisplayDensity();
            if (mSreenImageReader != null) {
                if (captureSize.x != mSreenImageReader.getWidth() || captureSize.y != mSreenImageReader.getHeight()) {
                    ScreenImageReader lastReader = mSreenImageReader;
                    mSreenImageReader = new ScreenImageReader();
                    // If the addon call throws, the exception is logged and the new reader stays
                    // current; lastReader is released either way.
                    try {
                        mAddonService.resizeLScreenCapture(captureSize.x, captureSize.y, mDensity, mSreenImageReader.getSurface());
                    } finally {
                        lastReader.release();
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any exception, including a NullPointerException while mAddonService is null, is
            // logged here instead of reaching the caller.
            Logger.d("AnySupport", String.format("[Main] resizeLScreenCatpure <error : %s>",e.toString()));
        }
    }

    /**
     * Re-creates the capture target for the new size, then records the rotation onTouch will use.
     */
    public void updateScreenSize() {
        resizeScreenCapture();
        mCurrentRotation = AnySupportUtils.getRotationDegrees(mContext);
    }

    /**
     * Builds the screen description, picks the capture and input paths and starts binding. Success
     * is reported at once when add-on capture is not in play; otherwise onLScreenCaptureResult
     * reports it later, and a refused bind reports failure.
     */
    @Override
    public void onInit() {
        Point realScreenSize = AnySupportUtils.getRealScreenSize(mContext);

        initBase();
        realScreenSize.x = (int) ((double)(realScreenSize.x) / mConfig.screenCaptureScale);
        realScreenSize.y = (int) ((double)(realScreenSize.y)/ mConfig.screenCaptureScale);

        // 32-bit pixels with red in the low byte up to alpha in the high byte, the same layout as
        // the RGBA_8888 reader.
        mScreenParams = new ScreenParams();
        mScreenParams.width = (short)realScreenSize.x;
        mScreenParams.height = (short)realScreenSize.y;
        mScreenParams.bitsPerPixel = 32;
        mScreenParams.redBits = 8;
        mScreenParams.greenBits = 8;
        mScreenParams.blueBits = 8;
        mScreenParams.alphaBits = 8;
        mScreenParams.redShift = 0;
        mScreenParams.greenShift = 8;
        mScreenParams.blueShift = 16;
        mScreenParams.alphaShift = 24;
        // Width times height times 4 bytes; the later landscape swap keeps the product, e.g.
        // 540x1200 gives 2,592,000.
        mScreenParams.bufferSize = mScreenParams.width * mScreenParams.height * 32 / 8;
        mScreenParams.stride = 0;

        // The add-on receives the rotation-0 size, so in landscape the scaled sides are swapped
        // back.
        if(AnySupportUtils.getRotationDegrees(mContext) == 90 || AnySupportUtils.getRotationDegrees(mContext) == 270) {
            mScreenParams.width = (short) (realScreenSize.y);
            mScreenParams.height = (short) (realScreenSize.x);
        } else {
            mScreenParams.width = (short) (realScreenSize.x);
            mScreenParams.height = (short) (realScreenSize.y);
        }

        if(mConfig.isUniversalAddonNeeded())
            mUseAddon = true;

        // When the add-on will not capture, init succeeds immediately and capture stays on the
        // MediaProjection path.
        if(!mUseAddon || !canUseAddonCapture()) {
            mLScreenMode = false;
            mCallback.notifyInitResult(true);
        }

        // Samsung devices switch input to the injector and clear L-screen mode here, overriding
        // the value set above.
        if(SupportConfig.getManufacturer().equalsIgnoreCase("samsung")) {
            mLScreenMode = false;
            m_bUseInjector = true;
            m_sec = new SamsungInjector(mContext.getApplicationContext());
        }

        // mInitialized is set only after an accepted bind request, or when no add-on is needed.
        if(mUseAddon == true) {
            if (bindAddonService() == false)
                mCallback.notifyInitResult(false);
            else
                mInitialized = true;
        }
        else {
            mInitialized = true;
        }

        // The native add-on is added on top of the injector only for the listed tablets running
        // One UI; a load failure ends onInit with the injector alone.
        if(m_bUseInjector == true && isTabletModel() && AnySupportUtils.isOneUiDevice(mContext)) {
            m_Addon = new AddonNative(mContext.getApplicationContext(),this);
            if(!m_Addon.load(mContext)) {
                Logger.d("AnySupport","[Main] initSamusngAddonForInjectOnly - load fail");
                return;
            }
            if(initSamsungAddon()) {
                Logger.d("AnySupport","[Main] initSamusngAddonForInjectOnly setScreenInfo success");
                m_bIsAddonInitialized = true;
                // The add-on capture scale follows the current screen capture scale.
                mConfig.addonCaptureScale = mConfig.screenCaptureScale;
            }
            else
                Logger.d("AnySupport","[Main] initSamusngAddonForInjectOnly setScreenInfo fail");
        }
    }

    /**
     * Final teardown that also nulls the projection and reader, so a repeated call skips those
     * steps.
     */
    @Override
    public void onRelease() {
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        if (mSreenImageReader != null) {
            mSreenImageReader.release();
            mSreenImageReader = null;
        }
        if (mUseAddon)
            unbindAddonService();
        if(m_bIsAddonInitialized)
            m_Addon.endScreenCapture();
    }

    /**
     * Only the injector path uses the control scale factors, so only it recomputes them on a
     * screen change.
     */
    @Override
    public void onScreenChanged(){
        if(m_bUseInjector == true) {
            updateControlScale();
        }
    }

    /**
     * Stops capture but keeps the projection, reader and binding references, which onRelease
     * clears; the started flag in the shared config is cleared in every case.
     */
    @Override
    public void onStop(){
        if (mLScreenMode == true) {
            try {
                mAddonService.endLScreenCapture();
            }
            catch(Exception e) {
                Logger.d("AnySupport",String.format("[Main] endLScreenCatpure <error : %s>",e.toString()));
            }
        }
        if(mMediaProjection != null)
            mMediaProjection.stop();
        if(mSreenImageReader != null)
            mSreenImageReader.release();
        mConfig.screenCaptureStarted = false;
    }

    /**
     * Turns the MediaProjection consent result into a projection and starts mirroring; density is
     * read first because createVirtualDisplay passes it on.
     */
    public void startScreenCapture(int resultCode, Intent data) {
        mMediaProjection = ((MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, data);
        mDensity = getDisplayDensity();
        // On Android 13 and later a stop callback is registered before the virtual display is
        // created, which recent releases require; it only logs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mMediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    Logger.i("AnySupport", "MediaProjection Callback Stopped.");
                }
            }, null);
        }
        createVirtualDisplay();
        mConfig.screenCaptureStarted = true;
    }

    /**
     * In L-screen mode it marks capture started and, on actionHandler's thread, stops and restarts
     * the add-on capture into a fresh reader; otherwise it only clears the started flag.
     */
    public void restartLScreenCapture(Handler actionHandler) {
        if (mLScreenMode == true) {
            mConfig.screenCaptureStarted = true;
            actionHandler.post(new Runnable() {
                @Override
                public void run() {
                    Point captureSize = getScaledScreenSize();
                    mDensity = getDisplayDensity();
                    mSreenImageReader = new ScreenImageReader();
                    // End and start sit in separate try blocks so a failed end still lets the
                    // start run.
                    try {
                        mAddonService.endLScreenCapture();
                    }
                    catch(Exception e) {
                        Logger.d("AnySupport",String.format("[Main] endLScreenCatpure <error : %s>",e.toString()));
                    }
                    try {
                        mAddonService.startLScreenCapture(captureSize.x, captureSize.y, mDensity, mStepSize, mSreenImageReader.getSurface());
                    }
                    catch (Exception e) {
                        Logger.d("AnySupport", String.format("[Main] startLScreenCatpure <error : %s>", e.toString()));
                    }
                }
            });
        }
        else {
            mConfig.screenCaptureStarted = false;
        }
    }

    /**
     * Key and text events share one rule: the Samsung injector when enabled, else the add-on when
     * in use and connected, else the event is dropped; add-on errors are logged and swallowed.
     */
    @Override
    public void onKeyDownUp(int keyCode) {
        if(m_bUseInjector) {
            m_sec.keyDownUp(keyCode);
        } else if(mUseAddon && mAddonService != null) {
            try {
                mAddonService.keyDownUpEvent(keyCode);
            }
            catch (Exception e) {
                Logger.d("AnySupport", String.format("[Main] KeyDownUpEvent <error : %s>", e.toString()));
            }
        }
    }

    @Override
    public void onKeyLongPress(int keyCode) {
        if(m_bUseInjector) {
            m_sec.keyLongPress(keyCode);
        } else if(mUseAddon && mAddonService != null) {
            try {
                mAddonService.keyLongPressEvent(keyCode);
            }
            catch (Exception e) {
                Logger.d("AnySupport", String.format("[Main] KeyLongPressEvent <error : %s>", e.toString()));
            }
        }
    }

    @Override
    public void onKeyText(String text) {
        if(m_bUseInjector)
            m_sec.keyText(text);
        else if(mUseAddon && mAddonService != null) {
            try {
                mAddonService.keyEvent(text);
            }
            catch (Exception e) {
                Logger.d("AnySupport", String.format("[Main] KeyEvent <error : %s>", e.toString()));
            }
        }
    }

    @Override
    public void onKeyPaste(String text) {
        if(m_bUseInjector)
            m_sec.keyPaste(text);
        else if(mUseAddon && mAddonService != null) {
            try {
                mAddonService.keyEventPaste(text);
            }
            catch (Exception e) {
                Logger.d("AnySupport", String.format("[Main] KeyEventPaste <error : %s>", e.toString()));
            }
        }
    }

    @Override
    public void onKeyCapital(int capital) {
        if(m_bUseInjector)
            m_sec.keyCapital(capital);
        else if(mUseAddon && mAddonService != null) {
            try {
                mAddonService.keyEventCapital(capital);
            }
            catch (Exception e) {
                Logger.d("AnySupport", String.format("[Main] KeyEventCapital <error : %s>", e.toString()));
            }
        }
    }

    @Override
    public void onForceUpdate(int width, int height) {
        // Resends the last delivered frame; pushFrame takes its sizes from the current screen and
        // reader.
        if (mSreenImageReader != null)
            mSreenImageReader.pushFrame();
    }

    /**
     * Injector coordinates are multiplied by the factors from updateControlScale, the landscape
     * ones when mCurrentRotation is 90 or 270, then cast to short. Add-on coordinates are
     * multiplied by screenCaptureScale instead, so x 270 at scale 2.0 becomes 540.
     */
    @Override
    public void onTouch(boolean isPressed, int x, int y) {
        if(m_bUseInjector) {
            int scaledX = 0;
            int scaledY = 0;
            if(mCurrentRotation == 90 || mCurrentRotation == 270) {
                scaledX = (int)((double)(x) * mConfig.controlScaleXLand);
                scaledY = (int)((double)(y) * mConfig.controlScaleYLand);
            }
            else {
                scaledX = (int)((double)(x) * mConfig.controlScaleX);
                scaledY = (int)((double)(y) * mConfig.controlScaleY);
            }
            m_sec.touch(isPressed, (short) scaledX, (short) scaledY);
        }
        else if(mUseAddon && mAddonService != null) {
            try {
                mAddonService.touchEvent(isPressed, (int) ((double) (x) * mConfig.screenCaptureScale), (int) ((double) (y) * mConfig.screenCaptureScale));
            } catch (Exception e) {
                Logger.d("AnySupport", String.format("[Main] TouchEvent <error : %s>", e.toString()));
            }
        }
    }

    /**
     * The injector gets the size divided by screenCaptureScale, so 1080 at 2.0 becomes 540; the
     * add-on gets it unchanged.
     */
    @Override
    public void onScreenSize(int step_size, int width, int height) {
        if(m_bUseInjector == true)
            m_sec.screenSize(step_size, (int)((double)(width) / mConfig.screenCaptureScale),(int)((double)(height)/ mConfig.screenCaptureScale));
        else if(mUseAddon && mAddonService != null) {
            try {
                mAddonService.screenSize(step_size, width, height);
            }
            catch (Exception e) {
                Logger.d("AnySupport", String.format("[Main] screenSize <error : %s>", e.toString()));
            }
        }
    }

    /**
     * Both paths pass the two points without scaling; the injector path narrows them to short.
     */
    @Override
    public void onMultiTouch(int action, int x1, int y1, int x2, int y2) {
        if(m_bUseInjector)
            m_sec.multiTouch(action, (short)(x1), (short)(y1), (short)(x2), (short)(y2));
        else if(mUseAddon && mAddonService != null) {
            try {
                mAddonService.multiTouchEvent(action, x1, y1, x2, y2);
            }
            catch (Exception e) {
                Logger.d("AnySupport", String.format("[Main] MultiTouchEvent <error : %s>", e.toString()));
            }
        }
    }

    /**
     * Injector offsets are divided by screenCaptureScale, so 200 at 2.0 becomes 100; the add-on
     * gets them unchanged.
     */
    @Override
    public void onSwipe(int direction, int offset_x, int offset_y) {
        if(m_bUseInjector)
            m_sec.swipe(direction, (int)((double)(offset_x)/ mConfig.screenCaptureScale),(int)((double)(offset_y)/ mConfig.screenCaptureScale));
        else if(mUseAddon && mAddonService != null) {
            try {
                mAddonService.swipe(direction, offset_x, offset_y);
            }
            catch (Exception e) {
                Logger.d("AnySupport", String.format("[Main] swipe <error : %s>", e.toString()));
            }
        }
    }

    @Override
    public void onSignal(int signal) {
    }

    /**
     * Owns one RGBA_8888 ImageReader holding up to two images, its size fixed from the scaled
     * screen at construction. Each available image is copied into the outer mHwBuffer and
     * forwarded to mCallback when its size still matches the screen.
     */
    public class ScreenImageReader implements ImageReader.OnImageAvailableListener {
        private final ImageReader imageReader;
        /**
         * Serializes frame processing, pushFrame and close, so the reader is never closed while an
         * image is being copied or resent.
         */
        private final Object frameLock = new Object();
        private final int width;
        private final int height;

        public ScreenImageReader() {
            Point captureSize = getScaledScreenSize();
            width = captureSize.x;
            height = captureSize.y;
            // A null handler makes the listener run on the constructing thread's Looper.
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            imageReader.setOnImageAvailableListener(this, null);
        }

        public void release() {
            // The listener is detached first so no new callback starts once the reader is closed.
            imageReader.setOnImageAvailableListener(null, null);
            synchronized (frameLock) {
                imageReader.close();
            }
        }

        /**
         * Resends mHwBuffer without a new image; sizes are clamped to both the current scaled
         * screen and this reader.
         */
        public void pushFrame() {
            synchronized (frameLock) {
                if (mHwBuffer != null && mHwBufferWidth > 0) {
                    Logger.d("AnySupport", "[Main] ScreenShot forceUpdate");
                    Point scaledSize = getScaledScreenSize();
                    mCallback.onFrame(mHwBuffer, mHwBufferWidth, Math.min(scaledSize.x, imageReader.getWidth()), Math.min(scaledSize.y, imageReader.getHeight()));
                }
            }
        }

        public int getHeight() {
            return height;
        }

        public Surface getSurface() {
            return imageReader.getSurface();
        }

        public int getWidth() {
            return width;
        }

        /**
         * Copies the newest image into mHwBuffer and delivers it. Returns false for no image or an
         * empty buffer and true otherwise, including after a logged exception; a non-null image is
         * closed in finally so the two-image queue keeps flowing.
         */
        public final boolean processImage(ImageReader reader) {
            Image image = null;
            try {
                // acquireLatestImage drops older queued images, so a slow consumer only skips
                // frames.
                image = reader.acquireLatestImage();

                if (image == null)
                    return false;

                final Image.Plane[] planes = image.getPlanes();
                if (planes[0].getBuffer() == null) {
                    return false;
                }

                final int pixelStride = planes[0].getPixelStride();
                final int rowStride = planes[0].getRowStride();

                final ByteBuffer buffer = planes[0].getBuffer();
                // remaining() spans every row including stride padding, so the copy can exceed
                // width times height times 4.
                final int bufferSize = buffer.remaining();
                if (bufferSize <= 0) {
                    return false;
                }

                if (mHwBuffer == null) {
                    mHwBuffer = new byte[bufferSize];
                } else if (mHwBuffer.length != bufferSize) {
                    mHwBuffer = new byte[bufferSize];
                }
                buffer.get(mHwBuffer);

                // Frames whose size no longer matches the current screen are copied but not delivered
                final Point scaledSize = getScaledScreenSize();
                if (scaledSize.x == reader.getWidth() && scaledSize.y == reader.getHeight()) {
                    // Row stride over pixel stride is the padded row width in pixels; rowStride
                    // 2304 with pixelStride 4 gives 576 for a 540-wide image, so rows in mHwBuffer
                    // are 576 pixels apart.
                    mHwBufferWidth = rowStride / pixelStride;
                    mCallback.onFrame(mHwBuffer, mHwBufferWidth, Math.min(scaledSize.x, reader.getWidth()), Math.min(scaledSize.y, reader.getHeight()));
                }
                buffer.clear();
                return true;
            } catch (Exception ex) {
                Logger.d("AnySupport", String.format("[Main] takeScreenShot failed <exception : %s>", ex.toString()));
                return true;
            } finally {
                if (image != null)
                    image.close();
            }
        }

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            synchronized (frameLock) {
                processImage(imageReader);
            }
        }
    }
}
