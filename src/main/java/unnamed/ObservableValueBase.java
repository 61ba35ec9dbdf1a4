/*
 * Exposes a Kotlin zero-argument property reference as a Valuable. getValue reads the property
 * through get(), and toFlow passes this object to FlowUtil.create to obtain a Flow.
 */
package unnamed;

import kotlin.jvm.internal.PropertyReference0;
import kotlinx.coroutines.flow.Flow;

abstract public class ObservableValueBase extends PropertyReference0 implements Valuable {

    /**
     * All constructor arguments are passed unchanged to PropertyReference0.
     */
    public ObservableValueBase(Object receiver, Class owner, String name, String signature,
            int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    public Object getValue() { return get(); };

    @Override
    public Flow toFlow() {
        return FlowUtil.create(this);
    }
}
