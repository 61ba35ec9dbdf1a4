package unnamed;

import android.content.Context;

/**
 * Loads the native libraries and keeps what they need from the app (the application context).
 */
public class NativeLibraryLoader {
    private static Context appContext;

    public static void load(String name) {
        System.loadLibrary(name);
    }

    public static void init(Context context, String name) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Logger.d("AnySupport", String.format("[Main] native library initialized <%s>", name));
    }

    public static Context getContext() {
        return appContext;
    }
}
