/*
 * Tracks consecutive failed responses and the earliest time another attempt may run.
 * recordResponse resets the count on a success code (2xx, 401 or 404). Any other code raises the
 * count and sets nextAttemptTime from computeBackoffDelay. Callers check isBackoffExpired before
 * retrying, and the instance's synchronized methods guard both fields.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public class RetryBackoff {
    public static final long MAX_RETRYABLE_BACKOFF_MILLIS = TimeUnit.MINUTES.toMillis(30);
    public static final long NON_RETRYABLE_BACKOFF_MILLIS = TimeUnit.HOURS.toMillis(24);
    public final Clock clock = Clock.getInstance();
    public int failureCount;
    public long nextAttemptTime;

    public synchronized boolean isBackoffExpired() {
        // With no recorded failures there is no wait; otherwise the clock must be strictly past
        // nextAttemptTime.
        return this.failureCount == 0 || this.clock.currentTimeMillis() > this.nextAttemptTime;
    }

    public synchronized void recordResponse(int statusCode) {
        if (isSuccessStatus(statusCode)) {
            resetFailures();
            return;
        }
        // The count rises before the delay is computed, so the first failure already uses 2^1.
        this.failureCount++;
        long delay = computeBackoffDelay(statusCode);
        this.nextAttemptTime = this.clock.currentTimeMillis() + delay;
    }

    public static boolean isSuccessStatus(int statusCode) {
        return (statusCode >= 200 && statusCode < 300) || statusCode == 401 || statusCode == 404;
    }

    public static boolean isRetryableStatus(int statusCode) {
        return statusCode == 429 || (statusCode >= 500 && statusCode < 600);
    }

    /**
     * Codes 429 and 5xx wait 2^failureCount ms plus the clock's jitter, capped at 30 minutes;
     * other codes wait 24 hours. Example: a third failure in a row with 503 gives 8 ms plus
     * jitter.
     */
    public final synchronized long computeBackoffDelay(int statusCode) {
        if (!isRetryableStatus(statusCode)) {
            return NON_RETRYABLE_BACKOFF_MILLIS;
        }
        // Exponential growth plus the clock's jitter, capped for retryable errors
        return (long) Math.min(Math.pow(2.0d, this.failureCount) + this.clock.getJitterMillis(), MAX_RETRYABLE_BACKOFF_MILLIS);
    }

    public final synchronized void resetFailures() {
        this.failureCount = 0;
    }
}
