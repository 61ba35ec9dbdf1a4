package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the add-on app calls back through (binder interface, written as AIDL would generate it).
 * CallbackAdapter is the app's side (the binder object handed to registerCallback); the add-on
 * reaches it through the proxy that CallbackAdapter.asInterface gives.
 */
public interface AddonCallback extends IInterface {
    String DESCRIPTOR = "unnamed.AddonCallback";
    int TRANSACTION_onAddonSignalEvent = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_onLScreenCaptureResult = IBinder.FIRST_CALL_TRANSACTION + 1;

    void onAddonSignalEvent(int signal) throws RemoteException;

    void onLScreenCaptureResult(int result) throws RemoteException;

    abstract class CallbackAdapter extends Binder implements AddonCallback {
        public CallbackAdapter() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AddonCallback asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AddonCallback)
                return (AddonCallback) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onAddonSignalEvent(int signal) {
        }

        @Override
        public void onLScreenCaptureResult(int result) {
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onAddonSignalEvent:
                    data.enforceInterface(DESCRIPTOR);
                    onAddonSignalEvent(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onLScreenCaptureResult:
                    data.enforceInterface(DESCRIPTOR);
                    onLScreenCaptureResult(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements AddonCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onAddonSignalEvent(int signal) throws RemoteException {
                call(TRANSACTION_onAddonSignalEvent, signal);
            }

            @Override
            public void onLScreenCaptureResult(int result) throws RemoteException {
                call(TRANSACTION_onLScreenCaptureResult, result);
            }

            private void call(int code, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(value);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
