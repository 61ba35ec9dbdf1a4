/*
 * Receives a KMS connection's events. onSessionStatus carries the handshake result as a status
 * code; each of the other methods signals one event.
 */
package unnamed;

/**
 * What KmsConnection reports to its listener (RemoteSessionManager): the handshake result, the
 * invite notice (441-443) that follows a keep-alive round, the 472 notice, and the loss of the KMS connection.
 */
public interface ConnectionListener {
    void onSessionStatus(int status);

    void onMainServerDisconnected();

    void onCTOSReady();

    void onInviteDefault();
}
