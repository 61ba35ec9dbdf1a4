/*
 * Callback that ChatSession posts each new line to on its handler's thread.
 */
package unnamed;

/**
 * Receives the session's chat messages while a chat screen is open.
 * type: 1 log, 2 received, 3 sent, 4 agent.
 */
public interface ChatMessageListener {
    void onMessage(int type, String text);
}
