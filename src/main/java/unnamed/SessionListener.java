package unnamed;

/**
 * Receives the start and close of a Session, each with the session concerned.
 */
public interface SessionListener
{
    /**
     * called if session started
     *
     * @param session session instance
     */
    void onStarted(ServiceBridge.Session session);

    /**
     * called if session closed
     *
     * @param session session instance
     */
    void onStopped(ServiceBridge.Session session);
}
