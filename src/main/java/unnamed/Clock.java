/*
 * A shared singleton that supplies the wall-clock time and the random wait added to retries.
 */
package unnamed;

import java.util.Random;

/**
 * The wall clock, and the random wait added to retries so that clients do not retry together.
 */
public class Clock {

    private static final Clock INSTANCE = new Clock();
    private final Random random = new Random();

    public static Clock getInstance() {
        return INSTANCE;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** A random wait of 0 to 1000 ms. */
    public double getJitterMillis() {
        // The bound of nextInt is exclusive, so 1001 gives 0 to 1000 inclusive, returned as a
        // double.
        return random.nextInt(1001);
    }
}
