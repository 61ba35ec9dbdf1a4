package unnamed;

/**
 * What EventsManager asks of the session (RemoteSessionManager) after the user answers an agent's
 * request.
 */
public interface EventsListener {
    void onDataReceived(byte[] data);

    void onSetBlock(boolean block);
}
