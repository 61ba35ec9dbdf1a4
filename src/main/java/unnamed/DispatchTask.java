/*
 * A Runnable that lets an executor deliver one event to one subscriber entry through
 * AsyncEventBus.
 */
package unnamed;

import java.util.Map;

/**
 * Delivers one event to one subscriber entry (subscriber to executor) of an event bus.
 */
public final class DispatchTask implements Runnable {

    public final Map.Entry entry;
    public final Event event;

    public DispatchTask(Map.Entry entry, Event event) {
        this.entry = entry;
        this.event = event;
    }

    @Override
    public void run() {
        // Runs on whichever executor this task is submitted to.
        AsyncEventBus.dispatchEntry(entry, event);
    }
}
