/*
 * Stand-in for the add-on app's capture/input service (the add-on app cannot be had here): a plain
 * Service whose binder implements AddonService's interface. It answers init with the screen
 * format it would capture in, accepts L screen capture when it has been told a mode, calls the
 * registered callback back with the capture result, and records every call it receives (name and
 * arguments, in order) instead of injecting input into the system.
 */
package standin.addon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import unnamed.AddonCallback;
import unnamed.AddonService;
import unnamed.ScreenParams;

public class AddonStandInService extends Service {

    /** Every call the binder received, as "name(arg, ...)", oldest first (shared by all instances). */
    public static final List<String> calls = new ArrayList<>();

    public static List<String> getCalls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void clearCalls() {
        synchronized (calls) {
            calls.clear();
        }
    }

    static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(args[i]);
        }
        synchronized (calls) {
            calls.add(sb.append(')').toString());
        }
    }

    /** The add-on's binder. */
    public static class Binder extends AddonService.AddonServiceStub {
        private final List<AddonCallback> mCallbacks = new ArrayList<>();
        private int mMode = -1;

        @Override
        public void setAddonMode(int mode) {
            record("setAddonMode", mode);
            mMode = mode;
        }

        @Override
        public boolean init(ScreenParams screenParams) {
            record("init", screenParams == null ? null : screenParams.width + "x" + screenParams.height);
            if (screenParams == null || mMode < 0)
                return false;
            // The add-on captures 32-bit RGBA rows without padding.
            screenParams.bitsPerPixel = 32;
            screenParams.redBits = screenParams.greenBits = screenParams.blueBits = screenParams.alphaBits = 8;
            screenParams.redShift = 0;
            screenParams.greenShift = 8;
            screenParams.blueShift = 16;
            screenParams.alphaShift = 24;
            screenParams.stride = screenParams.width * 4;
            screenParams.bufferSize = screenParams.stride * screenParams.height;
            return true;
        }

        @Override
        public void registerCallback(AddonCallback callback) {
            record("registerCallback");
            synchronized (mCallbacks) {
                if (callback != null)
                    mCallbacks.add(callback);
            }
        }

        @Override
        public void unregisterCallback(AddonCallback callback) {
            record("unregisterCallback");
            synchronized (mCallbacks) {
                for (int i = mCallbacks.size() - 1; i >= 0; i--) {
                    if (callback != null && mCallbacks.get(i).asBinder() == callback.asBinder())
                        mCallbacks.remove(i);
                }
            }
        }

        @Override
        public void setDragMinDistance(int distance) {
            record("setDragMinDistance", distance);
        }

        /** L screen capture is possible once a mode is set; the result also goes to the callbacks (0 = ok). */
        @Override
        public boolean initLScreenCapture() throws RemoteException {
            record("initLScreenCapture");
            boolean ok = mMode >= 0;
            List<AddonCallback> callbacks;
            synchronized (mCallbacks) {
                callbacks = new ArrayList<>(mCallbacks);
            }
            for (AddonCallback callback : callbacks)
                callback.onLScreenCaptureResult(ok ? 0 : -1);
            return ok;
        }

        @Override
        public void startLScreenCapture(int width, int height, int density, int stepSize, Surface surface) {
            record("startLScreenCapture", width, height, density, stepSize, surface != null);
        }

        @Override
        public void resizeLScreenCapture(int width, int height, int density, Surface surface) {
            record("resizeLScreenCapture", width, height, density, surface != null);
        }

        @Override
        public void endLScreenCapture() {
            record("endLScreenCapture");
        }

        @Override
        public void keyDownUpEvent(int keyCode) {
            record("keyDownUpEvent", keyCode);
        }

        @Override
        public void keyLongPressEvent(int keyCode) {
            record("keyLongPressEvent", keyCode);
        }

        @Override
        public void keyEvent(String text) {
            record("keyEvent", text);
        }

        @Override
        public void keyEventPaste(String text) {
            record("keyEventPaste", text);
        }

        @Override
        public void keyEventCapital(int capital) {
            record("keyEventCapital", capital);
        }

        @Override
        public void touchEvent(boolean isPressed, int x, int y) {
            record("touchEvent", isPressed, x, y);
        }

        @Override
        public void screenSize(int stepSize, int width, int height) {
            record("screenSize", stepSize, width, height);
        }

        @Override
        public void multiTouchEvent(int action, int x1, int y1, int x2, int y2) {
            record("multiTouchEvent", action, x1, y1, x2, y2);
        }

        @Override
        public void swipe(int direction, int offsetX, int offsetY) {
            record("swipe", direction, offsetX, offsetY);
        }
    }

    private final Binder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
