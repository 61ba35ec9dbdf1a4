/*
 * Callback that receives each event of its registered type, called on its executor.
 */
package unnamed;

/**
 * Receives the events of the type it was registered for.
 */
public interface EventSubscriber {
    void handleEvent(Event event);
}
