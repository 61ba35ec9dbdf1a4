package unnamed;

import androidx.fragment.app.FragmentManager;

/**
 * The fragment manager a host creates for its fragments (androidx keeps its own implementation
 * class package-private).
 */
public class HostStoreImpl extends FragmentManager {
}
