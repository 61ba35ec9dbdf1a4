/*
 * Static holder of the shared fallback DelayDispatcher.
 */
package unnamed;

/**
 * The dispatchers used when none is given.
 */
public final class DefaultDispatchers {

    /**
     * DelayDispatcher declares no methods, so an empty anonymous class is enough; all callers
     * share this one instance.
     */
    private static final DelayDispatcher DEFAULT_DELAY = new DelayDispatcher() {
    };

    private DefaultDispatchers() {
    }

    /** The delay dispatcher used by dispatchers whose underlying dispatcher is none. */
    public static DelayDispatcher getDefaultDelay() {
        return DEFAULT_DELAY;
    }
}
