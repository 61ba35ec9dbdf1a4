package unnamed;

import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

/**
 * A type that provides access to a saved state registry.
 */
public interface SavedStateHost extends SavedStateRegistryOwner {
    /**
     * Returns the saved state registry owned by this {@code SavedStateHost}.
     *
     * @return The saved state registry for this {@code SavedStateHost}
     */
    SavedStateRegistry getSavedStateRegistry();
}
