/*
 * Abstract base over Material's CarouselStrategy that adds one static array helper and implements
 * none of the strategy itself.
 */
package unnamed;

import com.google.android.material.carousel.CarouselStrategy;

/**
 * Material's carousel strategy with the count helper its subclasses use; Material keeps its own
 * copy of that helper package-private.
 */
public abstract class CarouselStrategyBase extends CarouselStrategy {

    /**
     * Returns the counts doubled, for a centre-aligned carousel that places the same items on both
     * sides of the large ones.
     */
    public static int[] doubleCounts(int[] counts) {
        // A new array is returned and the input is left as it was; {1, 2} gives {2, 4}, and an
        // empty array gives an empty one.
        int[] doubled = new int[counts.length];
        for (int i = 0; i < counts.length; i++) {
            doubled[i] = counts[i] * 2;
        }
        return doubled;
    }
}
