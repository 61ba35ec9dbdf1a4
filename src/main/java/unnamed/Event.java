/*
 * An immutable pair of an event class and its payload, passed from dispatchers to subscribers.
 */
package unnamed;

/**
 * An event posted on an event bus: its type, which selects the subscribers, and its payload.
 */
public class Event {

    /**
     * Subscribers registered for this class receive the event.
     */
    public final Class type;
    public final Object payload;

    public Event(Class type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public Class getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }
}
