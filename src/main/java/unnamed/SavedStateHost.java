package unnamed;

/**
 * A type that provides access to a saved state registry.
 */
public interface SavedStateHost extends SavedStateOwner {
    /**
     * Returns the saved state registry owned by this {@code SavedStateHost}.
     *
     * @return The saved state registry for this {@code SavedStateHost}
     */
    androidx.savedstate.a getSavedStateRegistry();
}
