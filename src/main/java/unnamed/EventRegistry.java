/*
 * The registration side of an event bus; each subscriber is tied to one event class and one
 * executor.
 */
package unnamed;

import java.util.concurrent.Executor;

/**
 * Registers subscribers for a type of event, each with the executor it is called on.
 */
public interface EventRegistry {
    void register(Class classType, Executor executor, EventSubscriber subscriber);
}
