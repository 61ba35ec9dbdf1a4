/*
 * Holds one message for the session engine: the encoded bytes and the agent they target, with -1
 * meaning no particular agent.
 */
package unnamed;

/**
 * One message handed to the session engine: the encoded bytes and the agent they go to (-1 = no
 * particular agent).
 */
public class SupportEvent {
    private final int agentId;
    private final byte[] data;

    public SupportEvent(int agentId, byte[] data) {
        this.agentId = agentId;
        this.data = data;
    }

    public int getAgentId() {
        return agentId;
    }

    public byte[] getData() {
        return data;
    }
}
