package unnamed;

/**
 * Receives the answer of a call to the measurement service (null when there was none).
 */
public interface ResultCallback {
    void onResult(byte[] result);
}
