package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Capture manager for SCREEN_CAPTURE_ADDON_SERVICE: the add-on app's service captures the screen
 * for the session engine (dedicated capture, add-on mode 1) and injects the agent's input. It is
 * prepared once the add-on is bound and its init accepted the screen parameters.
 */
public class AddonCaptureManager extends CaptureBase implements CaptureListener {
    public static final int ADDON_MODE_SERVICE = 1;

    public SupportConfig mConfig;
    public AddonService mAddonService = null;
    public boolean mBound = false;
    public final AddonCallback mAddonCallback = new AddonCallback.CallbackAdapter() {
        @Override
        public void onAddonSignalEvent(int signal) {
            Logger.d("AnySupport", String.format("[Main] AddonCaptureManager onAddonSignalEvent <signal : %d>", signal));
        }
    };

    public final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAddonService = AddonService.AddonServiceStub.asInterface(service);
            boolean result = false;
            try {
                if (mAddonService == null)
                    throw new RemoteException("no add-on binder");
                mAddonService.setAddonMode(ADDON_MODE_SERVICE);
                result = mAddonService.init(mScreenParams);
                mAddonService.registerCallback(mAddonCallback);
            } catch (RemoteException e) {
                Logger.d("AnySupport", String.format("[Main] AddonCaptureManager init <error : %s>", e.toString()));
                result = false;
            }
            mInitialized = result;
            mCallback.notifyInitResult(result);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mAddonService = null;
        }
    };

    public AddonCaptureManager(Context context, CaptureBase.CaptureOptions options) {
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
        Intent intent = new Intent().setComponent(new ComponentName(mConfig.getAddonPackage(), mConfig.getAddonServiceClass()));
        intent.setPackage(mConfig.getAddonPackage());
        try {
            mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.d("AnySupport", String.format("[Main] AddonCaptureManager bindService <error : %s>", e.toString()));
            mBound = false;
        }
        if (!mBound)
            mCallback.notifyInitResult(false);
    }

    @Override
    public void onRelease() {
        if (mAddonService != null) {
            try {
                mAddonService.unregisterCallback(mAddonCallback);
            } catch (RemoteException e) {
                Logger.d("AnySupport", String.format("[Main] AddonCaptureManager unregisterCallback <error : %s>", e.toString()));
            }
            mAddonService = null;
        }
        if (mBound) {
            try {
                mContext.unbindService(mConnection);
            } catch (Exception e) {
                Logger.d("AnySupport", String.format("[Main] AddonCaptureManager unbindService <error : %s>", e.toString()));
            }
            mBound = false;
        }
        mInitialized = false;
    }

    private int toDevice(int value) {
        return (int) ((double) value * mConfig.screenCaptureScale);
    }

    @Override
    public void onKeyDownUp(int keyCode) {
        try {
            if (mAddonService != null)
                mAddonService.keyDownUpEvent(keyCode);
        } catch (RemoteException e) {
            Logger.d("AnySupport", String.format("[Main] KeyDownUpEvent <error : %s>", e.toString()));
        }
    }

    @Override
    public void onKeyLongPress(int keyCode) {
        try {
            if (mAddonService != null)
                mAddonService.keyLongPressEvent(keyCode);
        } catch (RemoteException e) {
            Logger.d("AnySupport", String.format("[Main] KeyLongPressEvent <error : %s>", e.toString()));
        }
    }

    @Override
    public void onKeyText(String text) {
        try {
            if (mAddonService != null)
                mAddonService.keyEvent(text);
        } catch (RemoteException e) {
            Logger.d("AnySupport", String.format("[Main] KeyEvent <error : %s>", e.toString()));
        }
    }

    @Override
    public void onKeyPaste(String text) {
        try {
            if (mAddonService != null)
                mAddonService.keyEventPaste(text);
        } catch (RemoteException e) {
            Logger.d("AnySupport", String.format("[Main] KeyEventPaste <error : %s>", e.toString()));
        }
    }

    @Override
    public void onKeyCapital(int capital) {
        try {
            if (mAddonService != null)
                mAddonService.keyEventCapital(capital);
        } catch (RemoteException e) {
            Logger.d("AnySupport", String.format("[Main] KeyEventCapital <error : %s>", e.toString()));
        }
    }

    @Override
    public void onForceUpdate(int width, int height) {
    }

    @Override
    public void onTouch(boolean isPressed, int x, int y) {
        try {
            if (mAddonService != null)
                mAddonService.touchEvent(isPressed, toDevice(x), toDevice(y));
        } catch (RemoteException e) {
            Logger.d("AnySupport", String.format("[Main] TouchEvent <error : %s>", e.toString()));
        }
    }

    @Override
    public void onScreenSize(int stepSize, int width, int height) {
        try {
            if (mAddonService != null)
                mAddonService.screenSize(stepSize, width, height);
        } catch (RemoteException e) {
            Logger.d("AnySupport", String.format("[Main] screenSize <error : %s>", e.toString()));
        }
    }

    @Override
    public void onMultiTouch(int action, int x1, int y1, int x2, int y2) {
        try {
            if (mAddonService != null)
                mAddonService.multiTouchEvent(action, x1, y1, x2, y2);
        } catch (RemoteException e) {
            Logger.d("AnySupport", String.format("[Main] MultiTouchEvent <error : %s>", e.toString()));
        }
    }

    @Override
    public void onSwipe(int direction, int offsetX, int offsetY) {
        try {
            if (mAddonService != null)
                mAddonService.swipe(direction, offsetX, offsetY);
        } catch (RemoteException e) {
            Logger.d("AnySupport", String.format("[Main] swipe <error : %s>", e.toString()));
        }
    }

    @Override
    public void onSignal(int signal) {
    }
}
