/*
 * Static forwarders to android.util.Log: d and debug both log at debug level, i at info, log at
 * verbose and error at error; nothing is filtered here.
 */
package unnamed;

import android.util.Log;

/**
 * The app's log calls, one tag and message each, onto android.util.Log.
 */
public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
