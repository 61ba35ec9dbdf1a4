/*
 * Holds one chat line, which ChatSession keeps in its list and ChatHistory writes to JSON.
 */
package unnamed;

/**
 * One chat line: its text, the time it was added ("HH:mm:ss") and its type (1 log, 2 received,
 * 3 sent, 4 agent).
 */
public class ChatMessage {
    public String text;
    public String time;
    /**
     * One of ChatSession's TYPE_ constants, stored as the JSON "type" field.
     */
    public int type;

    public ChatMessage(String text, String time, int type) {
        this.text = text;
        this.time = time;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }

    public int getType() {
        return type;
    }
}
