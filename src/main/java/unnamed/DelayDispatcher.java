package unnamed;

/**
 * Marks a dispatcher that a limited dispatcher may use for delayed work.
 */
public interface DelayDispatcher {
}
