package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

/**
 * Binder interface of the add-on app's service (written as AIDL would generate it): screen capture
 * into a Surface (L screen mode) and injection of the agent's input. The app binds the add-on's
 * service and reaches it through AddonServiceStub.asInterface; the add-on's service extends
 * AddonServiceStub.
 */
public interface AddonService extends IInterface {
    String DESCRIPTOR = "unnamed.AddonService";

    void setAddonMode(int mode) throws RemoteException;

    /** screenParams is in-out: the add-on fills in the screen format it captures with. */
    boolean init(ScreenParams screenParams) throws RemoteException;

    void registerCallback(AddonCallback callback) throws RemoteException;

    void unregisterCallback(AddonCallback callback) throws RemoteException;

    void setDragMinDistance(int distance) throws RemoteException;

    boolean initLScreenCapture() throws RemoteException;

    void startLScreenCapture(int width, int height, int density, int stepSize, Surface surface) throws RemoteException;

    void resizeLScreenCapture(int width, int height, int density, Surface surface) throws RemoteException;

    void endLScreenCapture() throws RemoteException;

    void keyDownUpEvent(int keyCode) throws RemoteException;

    void keyLongPressEvent(int keyCode) throws RemoteException;

    void keyEvent(String text) throws RemoteException;

    void keyEventPaste(String text) throws RemoteException;

    void keyEventCapital(int capital) throws RemoteException;

    void touchEvent(boolean isPressed, int x, int y) throws RemoteException;

    void screenSize(int stepSize, int width, int height) throws RemoteException;

    void multiTouchEvent(int action, int x1, int y1, int x2, int y2) throws RemoteException;

    void swipe(int direction, int offsetX, int offsetY) throws RemoteException;

    abstract class AddonServiceStub extends Binder implements AddonService {
        static final int TRANSACTION_setAddonMode = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setDragMinDistance = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_initLScreenCapture = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_startLScreenCapture = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_resizeLScreenCapture = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_endLScreenCapture = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_keyDownUpEvent = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_keyLongPressEvent = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_keyEvent = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_keyEventPaste = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_keyEventCapital = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_touchEvent = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_screenSize = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_multiTouchEvent = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_swipe = IBinder.FIRST_CALL_TRANSACTION + 17;

        /**
         * The add-on is another app, so its service is always reached through the proxy: the stub
         * does not attach itself as a local interface.
         */
        public static AddonService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AddonService)
                return (AddonService) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_setAddonMode || code > TRANSACTION_swipe)
                return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_setAddonMode:
                    setAddonMode(data.readInt());
                    reply.writeNoException();
                    break;
                case TRANSACTION_init: {
                    ScreenParams params = readScreenParams(data);
                    boolean result = init(params);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    writeScreenParams(reply, params);
                    break;
                }
                case TRANSACTION_registerCallback:
                    registerCallback(AddonCallback.CallbackAdapter.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(AddonCallback.CallbackAdapter.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_setDragMinDistance:
                    setDragMinDistance(data.readInt());
                    reply.writeNoException();
                    break;
                case TRANSACTION_initLScreenCapture: {
                    boolean result = initLScreenCapture();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_startLScreenCapture: {
                    int width = data.readInt();
                    int height = data.readInt();
                    int density = data.readInt();
                    int stepSize = data.readInt();
                    startLScreenCapture(width, height, density, stepSize, readSurface(data));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_resizeLScreenCapture: {
                    int width = data.readInt();
                    int height = data.readInt();
                    int density = data.readInt();
                    resizeLScreenCapture(width, height, density, readSurface(data));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_endLScreenCapture:
                    endLScreenCapture();
                    reply.writeNoException();
                    break;
                case TRANSACTION_keyDownUpEvent:
                    keyDownUpEvent(data.readInt());
                    reply.writeNoException();
                    break;
                case TRANSACTION_keyLongPressEvent:
                    keyLongPressEvent(data.readInt());
                    reply.writeNoException();
                    break;
                case TRANSACTION_keyEvent:
                    keyEvent(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_keyEventPaste:
                    keyEventPaste(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_keyEventCapital:
                    keyEventCapital(data.readInt());
                    reply.writeNoException();
                    break;
                case TRANSACTION_touchEvent: {
                    boolean isPressed = data.readInt() != 0;
                    int x = data.readInt();
                    touchEvent(isPressed, x, data.readInt());
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_screenSize: {
                    int stepSize = data.readInt();
                    int width = data.readInt();
                    screenSize(stepSize, width, data.readInt());
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_multiTouchEvent: {
                    int action = data.readInt();
                    int x1 = data.readInt();
                    int y1 = data.readInt();
                    int x2 = data.readInt();
                    multiTouchEvent(action, x1, y1, x2, data.readInt());
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_swipe: {
                    int direction = data.readInt();
                    int offsetX = data.readInt();
                    swipe(direction, offsetX, data.readInt());
                    reply.writeNoException();
                    break;
                }
            }
            return true;
        }

        static void writeScreenParams(Parcel p, ScreenParams params) {
            if (params == null) {
                p.writeInt(0);
                return;
            }
            p.writeInt(1);
            p.writeInt(params.width);
            p.writeInt(params.height);
            p.writeInt(params.stride);
            p.writeInt(params.bitsPerPixel);
            p.writeInt(params.bufferSize);
            p.writeInt(params.redBits);
            p.writeInt(params.greenBits);
            p.writeInt(params.blueBits);
            p.writeInt(params.alphaBits);
            p.writeInt(params.redShift);
            p.writeInt(params.greenShift);
            p.writeInt(params.blueShift);
            p.writeInt(params.alphaShift);
        }

        static ScreenParams readScreenParams(Parcel p) {
            if (p.readInt() == 0)
                return null;
            ScreenParams params = new ScreenParams();
            readScreenParams(p, params);
            return params;
        }

        static void readScreenParams(Parcel p, ScreenParams params) {
            params.width = (short) p.readInt();
            params.height = (short) p.readInt();
            params.stride = p.readInt();
            params.bitsPerPixel = p.readInt();
            params.bufferSize = p.readInt();
            params.redBits = p.readInt();
            params.greenBits = p.readInt();
            params.blueBits = p.readInt();
            params.alphaBits = p.readInt();
            params.redShift = p.readInt();
            params.greenShift = p.readInt();
            params.blueShift = p.readInt();
            params.alphaShift = p.readInt();
        }

        static Surface readSurface(Parcel p) {
            return p.readInt() != 0 ? Surface.CREATOR.createFromParcel(p) : null;
        }

        private static class Proxy implements AddonService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** One call: writes the token and the int arguments, transacts, and checks the reply. */
            private void call(int code, int... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (int arg : args)
                        data.writeInt(arg);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private boolean callForResult(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private void call(int code, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(text);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private void call(int code, AddonCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private void callWithSurface(int code, Surface surface, int... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (int arg : args)
                        data.writeInt(arg);
                    if (surface != null) {
                        data.writeInt(1);
                        surface.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAddonMode(int mode) throws RemoteException {
                call(TRANSACTION_setAddonMode, mode);
            }

            @Override
            public boolean init(ScreenParams screenParams) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeScreenParams(data, screenParams);
                    mRemote.transact(TRANSACTION_init, data, reply, 0);
                    reply.readException();
                    boolean result = reply.readInt() != 0;
                    if (reply.readInt() != 0 && screenParams != null)
                        readScreenParams(reply, screenParams);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(AddonCallback callback) throws RemoteException {
                call(TRANSACTION_registerCallback, callback);
            }

            @Override
            public void unregisterCallback(AddonCallback callback) throws RemoteException {
                call(TRANSACTION_unregisterCallback, callback);
            }

            @Override
            public void setDragMinDistance(int distance) throws RemoteException {
                call(TRANSACTION_setDragMinDistance, distance);
            }

            @Override
            public boolean initLScreenCapture() throws RemoteException {
                return callForResult(TRANSACTION_initLScreenCapture);
            }

            @Override
            public void startLScreenCapture(int width, int height, int density, int stepSize, Surface surface) throws RemoteException {
                callWithSurface(TRANSACTION_startLScreenCapture, surface, width, height, density, stepSize);
            }

            @Override
            public void resizeLScreenCapture(int width, int height, int density, Surface surface) throws RemoteException {
                callWithSurface(TRANSACTION_resizeLScreenCapture, surface, width, height, density);
            }

            @Override
            public void endLScreenCapture() throws RemoteException {
                call(TRANSACTION_endLScreenCapture);
            }

            @Override
            public void keyDownUpEvent(int keyCode) throws RemoteException {
                call(TRANSACTION_keyDownUpEvent, keyCode);
            }

            @Override
            public void keyLongPressEvent(int keyCode) throws RemoteException {
                call(TRANSACTION_keyLongPressEvent, keyCode);
            }

            @Override
            public void keyEvent(String text) throws RemoteException {
                call(TRANSACTION_keyEvent, text);
            }

            @Override
            public void keyEventPaste(String text) throws RemoteException {
                call(TRANSACTION_keyEventPaste, text);
            }

            @Override
            public void keyEventCapital(int capital) throws RemoteException {
                call(TRANSACTION_keyEventCapital, capital);
            }

            @Override
            public void touchEvent(boolean isPressed, int x, int y) throws RemoteException {
                call(TRANSACTION_touchEvent, isPressed ? 1 : 0, x, y);
            }

            @Override
            public void screenSize(int stepSize, int width, int height) throws RemoteException {
                call(TRANSACTION_screenSize, stepSize, width, height);
            }

            @Override
            public void multiTouchEvent(int action, int x1, int y1, int x2, int y2) throws RemoteException {
                call(TRANSACTION_multiTouchEvent, action, x1, y1, x2, y2);
            }

            @Override
            public void swipe(int direction, int offsetX, int offsetY) throws RemoteException {
                call(TRANSACTION_swipe, direction, offsetX, offsetY);
            }
        }
    }
}
