/*
 * Keeps a measurement client's link to its remote service, a pair of level loggers and a callback
 * forwarder, all owned by one instance. The static helpers take that instance as an argument:
 * getRemoteService reads the current binding, onServiceCallSucceeded stamps the time, and
 * releaseService stamps it and then clears the binding. Both service fields are public, so other
 * code may read or replace them directly. The logger and forwarder are made once per instance and
 * handed out by their getters, never replaced.
 */
package unnamed;

import android.util.Log;

/**
 * The app's measurement client: the measurement service it is bound to, if any, its log and the
 * callbacks that receive the service's answers.
 */
public class AppMeasurement {

    public static final String TAG = "AppMeasurement";

    /** The bound service, or null while none is bound. */
    public RemoteService remoteService;
    /** When a call to the service last succeeded (0 before any). */
    public long lastServiceCallMillis;
    private final MeasurementLogger logger = new MeasurementLogger();
    private final ResultDelivery callbacks = new ResultDelivery();

    public AppMeasurement(RemoteService remoteService) {
        this.remoteService = remoteService;
    }

    public static RemoteService getRemoteService(AppMeasurement measurement) {
        return measurement.remoteService;
    }

    public static void onServiceCallSucceeded(AppMeasurement measurement) {
        // Wall-clock milliseconds from System.currentTimeMillis, so the value can jump if the
        // device clock is changed.
        measurement.lastServiceCallMillis = System.currentTimeMillis();
    }

    /** Records the finished call and lets the service go: the next task finds none bound. */
    public static void releaseService(AppMeasurement measurement) {
        onServiceCallSucceeded(measurement);
        // The timestamp is taken before the binding is cleared, so a released client still records
        // when its last call finished.
        measurement.remoteService = null;
    }

    public MeasurementLogger getLogger() {
        return logger;
    }

    public ResultDelivery getCallbacks() {
        return callbacks;
    }

    public static class MeasurementLogger {
        /**
         * Each priority gets one logger, built with the instance and reused for every message at
         * that level.
         */
        private final LevelLogger warning = new LevelLogger(Log.WARN);
        private final LevelLogger error = new LevelLogger(Log.ERROR);

        public LevelLogger warning() {
            return warning;
        }

        public LevelLogger error() {
            return error;
        }
    }

    /** Writes to the Android log at one priority. */
    public static class LevelLogger {
        private final int priority;

        LevelLogger(int priority) {
            this.priority = priority;
        }

        public void log(String message) {
            // Log.println writes at the stored priority under the shared TAG, so warnings and
            // errors can be told apart only by priority.
            Log.println(priority, TAG, message);
        }

        public void log(String message, Object arg) {
            // The argument is joined by string concatenation after a colon and a space:
            // log("failed", 3) writes "failed: 3", and a null argument prints as "null".
            Log.println(priority, TAG, message + ": " + arg);
        }
    }

    public static class ResultDelivery {
        /** Hands the service's answer (null when there was none) to the callback, if any. */
        public void deliver(ResultCallback callback, byte[] result) {
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }
}
