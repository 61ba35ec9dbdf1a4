/*
 * load wraps System.loadLibrary, which throws UnsatisfiedLinkError if the library is missing; init
 * only logs the name.
 */
package unnamed;

import android.content.Context;

/**
 * Loads the native libraries.
 */
public class NativeLibraryLoader {
    public static void load(String name) {
        System.loadLibrary(name);
    }

    public static void init(Context context, String name) {
        Logger.d("AnySupport", String.format("[Main] native library initialized <%s>", name));
    }
}
