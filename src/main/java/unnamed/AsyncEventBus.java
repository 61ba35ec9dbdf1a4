/*
 * Publish-subscribe bus keyed by event type. Subscribers register with an executor, and post hands
 * each matching subscriber a DispatchTask on that subscriber's own executor. Until drainQueue is
 * called, posted events are only queued in pending; drainQueue replays them in order and sets
 * pending to null, and after that post dispatches directly.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class AsyncEventBus
    implements EventRegistry, EventDispatcher
{

    public final Executor executor;
    /**
     * Maps each event class to a ConcurrentHashMap from subscriber to executor; registering the
     * same subscriber for a type again replaces its executor.
     */
    public final Map subscribersByType = new HashMap();


	public AsyncEventBus(Executor executor)
    {
        pending = new ArrayDeque();
        this.executor = executor;
    }

	
	public static void dispatchEntry(Map.Entry entry, Event event)
    {
        invokeSubscriber(entry, event);
    }
	
	
	public static void invokeSubscriber(Map.Entry entry, Event event)
    {
        ((EventSubscriber)entry.getKey()).handleEvent(event);
    }

	
    @Override
    public synchronized void register(Class classType, Executor executor, EventSubscriber subscriber)
    {
        Objects.requireNonNull(classType);
        Objects.requireNonNull(subscriber);
        Objects.requireNonNull(executor);
        if(!subscribersByType.containsKey(classType))
            subscribersByType.put(classType, new ConcurrentHashMap());
        
        ((ConcurrentHashMap)subscribersByType.get(classType)).put(subscriber, executor);
    }
   
	
    // Takes the queued events once and stops queueing further ones.
    public void drainQueue()
    {
        // A second call finds pending null and does nothing.
        Collection pendingUnwrapped;
        synchronized(this)
        {
            pendingUnwrapped = pending;
            if(pendingUnwrapped != null)
                pending = null;
            else
                pendingUnwrapped = null;
        }
        if(pendingUnwrapped != null)
        {
            for(Iterator iterator = pendingUnwrapped.iterator(); iterator.hasNext(); )
            {
                post((Event)Objects.requireNonNull(iterator.next()));
            }

        }
    }
	
	
    public final synchronized Set getSubscribers(Event event) 
    {
        Map subscribers = (Map)subscribersByType.get(event.getType());
        // The returned set is the live entry set of a concurrent map, so post can iterate it while
        // other threads register, without a ConcurrentModificationException.
        return subscribers == null ? Collections.emptySet() : subscribers.entrySet();
    }

	
	public Queue pending;
	
	
	public void post(Event event)
    {
        Objects.requireNonNull(event);
        // Only the queue check holds the lock; tasks are handed to the executors after it is
        // released.
        synchronized(this)
        {
            Queue queue = pending;
            if(queue != null)
            {
                queue.add(event);
                return;
            }
        }
        Map.Entry entry;
        for(Iterator iterator = getSubscribers(event).iterator(); iterator.hasNext(); ((Executor)entry.getValue()).execute(new DispatchTask(entry, event)))
            entry = (Map.Entry)iterator.next();
    }
}
