/*
 * Implemented by the session side and called by EventsManager: onActivityResult only after the
 * capture prompt was granted, with the device's density in dpi.
 */
package unnamed;

import android.content.Intent;

/**
 * What EventsManager asks of the session (RemoteSessionManager) after the user answers an agent's
 * request: a granted screen capture starts the capture; data for the agent is passed on.
 */
public interface EventsListener {
    void onActivityResult(int resultCode, Intent resultData, int density);

    void onDataReceived(byte[] data);
}
