/*
 * Holds what every capture manager shares: the context, the session's CaptureOptions, and two
 * flags that together make up readiness. mPrepared follows the init result passed to the built-in
 * callback, while mInitialized is one nothing here sets true, so a subclass has to set it. The
 * public lifecycle methods delegate to the abstract or empty hooks, and release resets both flags
 * after its hook. The callback also reorders the frame arguments between the capture and the
 * session interfaces. calculateScalePercent is a pure helper that reads no state.
 */
package unnamed;

import android.content.Context;

/**
 * Base of the capture managers. RemoteSessionManager prepares the manager for the capture mode,
 * starts and stops it with the session and releases it; the subclass does the work in the on...
 * hooks and reports through mCallback, which passes the init result and the frames on to the
 * CaptureOptions (the session).
 */
public abstract class CaptureBase {

    /** The session side of a capture manager. */
    public interface CaptureOptions {
        void onCoreManagerInitResult(boolean isPrepared);

        void onScreenData(byte[] buffer, int width, int height, int bufferWidth);
    }

    /**
     * What a capture manager reports: the result of its preparation, and each captured frame
     * (RGBA rows of bufferWidth pixels, of which width are shown, height rows).
     */
    public interface CaptureCallback {
        void notifyInitResult(boolean result);

        void onFrame(byte[] buffer, int bufferWidth, int width, int height);
    }

    protected Context mContext;
    protected CaptureOptions mOptions;
    protected CaptureCallback mCallback;
    protected ScreenParams mScreenParams;
    protected boolean mInitialized = false;
    protected boolean mPrepared = false;
    protected int mCaptureType;

    public CaptureBase(Context context, CaptureOptions options) {
        mContext = context;
        mOptions = options;
        // The mode is read once, at construction, so a later change to the shared config does not
        // alter this manager's type.
        mCaptureType = SupportConfig.getInstance().captureMode.ordinal();
        mCallback = new CaptureCallback() {
            @Override
            public void notifyInitResult(boolean result) {
                // mPrepared follows the latest result, so a failed second preparation clears an
                // earlier success.
                mPrepared = result;
                if (mOptions != null)
                    mOptions.onCoreManagerInitResult(result);
            }

            /** The session gets the frame's size, then its row length in pixels. */
            @Override
            public void onFrame(byte[] buffer, int bufferWidth, int width, int height) {
                // With no options set, both init results and frames are dropped quietly.
                if (mOptions != null)
                    mOptions.onScreenData(buffer, width, height, bufferWidth);
            }
        };
    }

    /** Clears the state of an earlier preparation before the subclass sets itself up. */
    protected void initBase() {
        mInitialized = false;
        mPrepared = false;
        mScreenParams = null;
    }

    public void prepare() {
        onInit();
    }

    public boolean isPrepared() {
        // Both flags must hold: a true init result counts only once the subclass has also marked
        // itself initialized.
        return mInitialized && mPrepared;
    }

    public void release() {
        // The hook runs before the flags are reset, so the subclass still sees its own state; if
        // onRelease throws, the flags stay as they were.
        onRelease();
        mInitialized = false;
        mPrepared = false;
    }

    /**
     * Nothing to start here: projection capture begins with the user's consent
     * (ScreenCaptureManager.startScreenCapture), the dedicated modes are captured by the add-on or
     * the session engine, and the no-capture mode has nothing to capture.
     */
    public void startCapture() {
    }

    public void stopCapture() {
        onStop();
    }

    /** The ordinal of the SupportConfig.CaptureMode this manager was made for. */
    public int getCaptureType() {
        return mCaptureType;
    }

    /**
     * The percentage at which a phone screen of width x height fits the viewer, at most 100.
     * Unknown sizes (0 or less) give 100.
     */
    public int calculateScalePercent(int width, int height, int viewerWidth, int viewerHeight) {
        if (width <= 0 || height <= 0 || viewerWidth <= 0 || viewerHeight <= 0)
            return 100;
        // Integer division truncates: a 1080x2340 screen in a 540x900 viewer gives min(50, 38) =
        // 38.
        int percent = Math.min(viewerWidth * 100 / width, viewerHeight * 100 / height);
        // A viewer larger than the screen would give more than 100; the result is capped, so the
        // image is never scaled up.
        if (percent > 100)
            percent = 100;
        // A tiny viewer can truncate to 0: a 5x5 viewer for 1080x2340 gives 0, which is raised to
        // 1.
        if (percent < 1)
            percent = 1;
        return percent;
    }

    /** The session engine scales the image for the viewer; the manager updates its input mapping. */
    public void setViewerSize(int width, int height) {
        // The width and height are not used here; only the hook runs, and a subclass does the
        // remapping.
        onScreenChanged();
    }

    public abstract void onInit();

    public abstract void onRelease();

    public void onStop() {
    }

    public void onScreenChanged() {
    }
}
