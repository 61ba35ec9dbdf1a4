/*
 * Takes an event and passes it to the subscribers registered for its type.
 */
package unnamed;

/**
 * Hands posted events to their subscribers.
 */
public interface EventDispatcher {
    void post(Event event);
}
