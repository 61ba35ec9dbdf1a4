package unnamed;

import android.content.Context;

/**
 * Capture manager for SCREEN_CAPTURE_NOT_PERMITTED: the screen is not shared and the agent's input
 * is not applied. It is ready at once.
 */
public class NoCaptureManager extends CaptureBase {

    public NoCaptureManager(Context context, CaptureBase.CaptureOptions options) {
        super(context, options);
    }

    @Override
    public void onInit() {
        initBase();
        mInitialized = true;
        mCallback.notifyInitResult(true);
    }

    @Override
    public void onRelease() {
        mInitialized = false;
    }
}
