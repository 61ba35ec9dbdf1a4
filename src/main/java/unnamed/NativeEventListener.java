/*
 * Each method is one event with its values unpacked into plain parameters, covering connection
 * life, invites, screen, input and viewer changes; the interface has no default methods, so an
 * implementer handles every one.
 */
package unnamed;

/**
 * The session's own messages (codes 1-99) that CallbackRegistry hands to the service side
 * (RemoteSessionManager).
 */
public interface NativeEventListener {
    void onConnected(short mobileSetting);

    void onDisconnected();

    void onSessionClosed();

    void onConnectionClosed();

    void onReconnectFailed();

    void onConnectFail();

    void onSessionStatus(int status);

    void onScreenRotateByAgent(short clientID, int rotateType, int degree);

    void onSessionLost();

    void onInviteRequest(int connectionType, int waitTime);

    void onScreenRequest(short clientID);

    void onScreenRefresh(short clientID);

    void onInputEvent(int nKey, int nKeyEvent);

    void onInviteFail(short errno);

    void onViewerSizeChanged(int width, int height);

    void onSetBlock(boolean block);

    void onCTOSReady();

    void onInviteDefault();

    void onSegmentFail();

    void onMainServerDisconnected();
}
