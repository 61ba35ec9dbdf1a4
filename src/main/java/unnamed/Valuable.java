package unnamed;

import kotlinx.coroutines.flow.Flow;

/**
 * Something holding a value that can also be read as a flow.
 */
public interface Valuable {
    Object getValue();

    Flow toFlow();
}
