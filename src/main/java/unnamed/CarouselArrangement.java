/*
 * Finds a way to split a carousel's available length among small, medium and large items. create
 * tries every count combination and keeps the cheapest; fit builds one candidate by clamping the
 * small size and then solving for the large size; sizeLarge does that solving. When the medium
 * target does not lie between the small and large sizes, it falls back to making the medium size
 * their mean. Cost is the distance of the large size from its target, plus a heavy penalty for
 * layouts that cannot work.
 */
package unnamed;

/**
 * Counts and sizes of the large, medium and small items that fill a carousel's item space.
 */
public final class CarouselArrangement {

    public int smallCount;
    public int mediumCount;
    public int largeCount;
    public float smallSize;
    public float mediumSize;
    public float largeSize;
    /** How far the large size is from its target; the lowest wins. */
    public float cost;

    public int getItemCount() {
        return smallCount + mediumCount + largeCount;
    }

    /**
     * Tries every combination of the given counts, earlier counts first, and returns the one whose
     * large items come nearest their target size while the items fill the space exactly.
     */
    public static CarouselArrangement create(float availableSpace, float targetSmallSize, float smallSizeMin,
            float smallSizeMax, int[] smallCounts, float targetMediumSize, int[] mediumCounts,
            float targetLargeSize, int[] largeCounts) {
        CarouselArrangement best = null;
        for (int largeCount : largeCounts) {
            for (int mediumCount : mediumCounts) {
                for (int smallCount : smallCounts) {
                    CarouselArrangement candidate = fit(availableSpace, targetSmallSize, smallSizeMin, smallSizeMax,
                            smallCount, targetMediumSize, mediumCount, targetLargeSize, largeCount);
                    // Strict less-than keeps the first of equal candidates, so earlier entries
                    // win, large counts first, then medium, then small; an empty array in any of
                    // the three leaves best null.
                    if (best == null || candidate.cost < best.cost) {
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    private static CarouselArrangement fit(float space, float targetSmall, float smallMin, float smallMax,
            int smallCount, float targetMedium, int mediumCount, float targetLarge, int largeCount) {
        CarouselArrangement a = new CarouselArrangement();
        a.smallCount = smallCount;
        a.mediumCount = mediumCount;
        // At least one large item, so sizeLarge never divides by zero; a 0 in largeCounts is sized
        // as one large item.
        a.largeCount = Math.max(largeCount, 1);
        // The small size is clamped into [smallMin, smallMax]; with no small items it is 0 and
        // takes no space.
        a.smallSize = smallCount > 0 ? Math.min(Math.max(targetSmall, smallMin), smallMax) : 0f;
        a.mediumSize = targetMedium;
        a.sizeLarge(space);
        // This is an exact float comparison, so any remainder at all triggers the second pass.
        if (smallCount > 0 && a.largeSize != targetLarge) {
            // Moves the small size within its bounds to bring the large size to its target.
            float wanted = (space - a.largeCount * targetLarge - mediumCount * a.mediumSize) / smallCount;
            a.smallSize = Math.min(Math.max(wanted, smallMin), smallMax);
            a.mediumSize = targetMedium;
            a.sizeLarge(space);
        }
        a.cost = Math.abs(a.largeSize - targetLarge);
        if (a.largeSize <= 0f || (smallCount > 0 && a.largeSize < a.smallSize)) {
            // Adding ten times the space makes such a layout lose to any candidate whose large
            // size is closer than that to its target; for space 100 the penalty is 1000.
            a.cost += space * 10f;
        }
        return a;
    }

    /** Gives the large items the space left; a medium item outside (small, large) takes their mean. */
    private void sizeLarge(float space) {
        float rest = space - smallCount * smallSize;
        // This subtracts the small and medium items, e.g. space 100, two smalls of 10, one medium
        // of 50 and one large: rest 80 and a large size of 30.
        largeSize = (rest - mediumCount * mediumSize) / largeCount;
        if (mediumCount > 0 && (mediumSize <= smallSize || mediumSize >= largeSize)) {
            // Solves smallCount*S + mediumCount*(L+S)/2 + largeCount*L = space for L, so the items
            // still fill the space exactly. Continuing the example, the medium size 50 is at least
            // 30, so L = (80 - 5) / 1.5 = 50, the medium size becomes 30, and 20 + 30 + 50 = 100.
            largeSize = (rest - mediumCount * smallSize / 2f) / (largeCount + mediumCount / 2f);
            mediumSize = (largeSize + smallSize) / 2f;
        }
    }
}
