/*
 * Wraps a Valuable as a Kotlin Flow by implementing collect as a lambda that emits one value.
 */
package unnamed;

import kotlinx.coroutines.flow.Flow;

/**
 * Flows built from value holders.
 */
public final class FlowUtil {

    private FlowUtil() {
    }

    /** A flow that emits the holder's value, read when the flow is collected. */
    public static Flow create(Valuable valuable) {
        return (collector, continuation) -> collector.emit(valuable.getValue(), continuation);
    }
}
