package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;

/**
 * Capture manager for the Samsung Knox modes (dedicated app, ELM): the session engine captures the
 * screen itself (dedicated capture) and the agent's input goes through Knox's RemoteInjection.
 * Both need the Knox remote-control permission, which Knox grants once its licence is activated;
 * without it the preparation fails and the session falls back to SCREEN_CAPTURE_LOLLIPOP_SAMSUNG.
 */
public class SamsungCaptureManager extends CaptureBase implements CaptureListener {
    public static final String KNOX_REMOTE_CONTROL = "com.samsung.android.knox.permission.KNOX_REMOTE_CONTROL";

    public SupportConfig mConfig;
    public SamsungInjector mInjector = null;

    public SamsungCaptureManager(Context context, CaptureBase.CaptureOptions options) {
        super(context, options);
        mConfig = SupportConfig.getInstance();
    }

    @Override
    public void onInit() {
        initBase();
        Point size = AnySupportUtils.getRealScreenSize(mContext);
        mScreenParams = new ScreenParams();
        mScreenParams.width = (short) ((double) size.x / mConfig.screenCaptureScale);
        mScreenParams.height = (short) ((double) size.y / mConfig.screenCaptureScale);
        mScreenParams.bitsPerPixel = 32;
        mScreenParams.redBits = 8;
        mScreenParams.greenBits = 8;
        mScreenParams.blueBits = 8;
        mScreenParams.alphaBits = 8;
        mScreenParams.redShift = 0;
        mScreenParams.greenShift = 8;
        mScreenParams.blueShift = 16;
        mScreenParams.alphaShift = 24;
        mScreenParams.bufferSize = mScreenParams.width * mScreenParams.height * 32 / 8;
        mScreenParams.stride = 0;
        if (mContext.checkCallingOrSelfPermission(KNOX_REMOTE_CONTROL) != PackageManager.PERMISSION_GRANTED) {
            Logger.d("AnySupport", "[Main] SamsungCaptureManager - Knox remote control not permitted");
            mCallback.notifyInitResult(false);
            return;
        }
        mInjector = new SamsungInjector(mContext.getApplicationContext());
        mInitialized = true;
        mCallback.notifyInitResult(true);
    }

    @Override
    public void onRelease() {
        mInjector = null;
        mInitialized = false;
    }

    /** Viewer coordinates are in the captured image; the device's are screenCaptureScale times larger. */
    private short toDevice(int value) {
        return (short) ((double) value * mConfig.screenCaptureScale);
    }

    @Override
    public void onKeyDownUp(int keyCode) {
        if (mInjector != null)
            mInjector.keyDownUp(keyCode);
    }

    @Override
    public void onKeyLongPress(int keyCode) {
        if (mInjector != null)
            mInjector.keyLongPress(keyCode);
    }

    @Override
    public void onKeyText(String text) {
        if (mInjector != null)
            mInjector.keyText(text);
    }

    @Override
    public void onKeyPaste(String text) {
        if (mInjector != null)
            mInjector.keyPaste(text);
    }

    @Override
    public void onKeyCapital(int capital) {
        if (mInjector != null)
            mInjector.keyCapital(capital);
    }

    @Override
    public void onForceUpdate(int width, int height) {
    }

    @Override
    public void onTouch(boolean isPressed, int x, int y) {
        if (mInjector != null)
            mInjector.touch(isPressed, toDevice(x), toDevice(y));
    }

    @Override
    public void onScreenSize(int stepSize, int width, int height) {
        if (mInjector != null)
            mInjector.screenSize(stepSize, toDevice(width), toDevice(height));
    }

    @Override
    public void onMultiTouch(int action, int x1, int y1, int x2, int y2) {
        if (mInjector != null)
            mInjector.multiTouch(action, toDevice(x1), toDevice(y1), toDevice(x2), toDevice(y2));
    }

    @Override
    public void onSwipe(int direction, int offsetX, int offsetY) {
        if (mInjector != null)
            mInjector.swipe(direction, toDevice(offsetX), toDevice(offsetY));
    }

    @Override
    public void onSignal(int signal) {
    }
}
