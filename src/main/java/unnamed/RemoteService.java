package unnamed;

import android.os.RemoteException;

/**
 * The measurement service the app is bound to.
 */
public interface RemoteService {
    void sendAppBackgrounded(BackgroundEventParams params) throws RemoteException;

    /** Sends the event to be bundled for the given service; returns the service's answer. */
    byte[] sendEvent(ParcelEvent event, String serviceId) throws RemoteException;
}
