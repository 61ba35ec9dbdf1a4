/*
 * Turns a CarouselArrangement into a Material KeylineState by laying keylines end to end along one
 * axis. createKeylineState first works out the mask of each item size against the large size. It
 * then moves a running position through addRange for each group in order (small, medium, large,
 * medium, small), with an anchor on each side. addRange returns the position after its group, so
 * each call must take the previous call's result. maxValue is a separate small helper that finds
 * the largest of a set of counts.
 */
package unnamed;

import android.content.Context;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.carousel.CarouselStrategy;
import com.google.android.material.carousel.KeylineState;

/**
 * Builds Material keyline states from an arrangement (Material's own helper is package-private).
 */
public final class CarouselStrategyHelper {

    private CarouselStrategyHelper() {
    }

    /**
     * Returns Integer.MIN_VALUE for an empty array; for {2, 5, 3} it returns 5.
     */
    public static int maxValue(int[] counts) {
        int max = Integer.MIN_VALUE;
        for (int count : counts) {
            max = Math.max(max, count);
        }
        return max;
    }

    /**
     * Returns the keylines of the arrangement: the large (focal) items at the start, or in the
     * middle when alignment is ALIGNMENT_CENTER, then medium and small ones, with an anchor just outside
     * each end.
     */
    public static KeylineState createKeylineState(Context context, float childMargin, float availableSpace,
            CarouselArrangement arrangement, int alignment) {
        float large = arrangement.largeSize;
        // The anchor is the Material gone size plus the margin, but never larger than the large
        // item.
        float anchorSize = Math.min(context.getResources().getDimension(
                com.google.android.material.R.dimen.m3_carousel_gone_size) + childMargin, large);
        float anchorMask = CarouselStrategy.getChildMaskPercentage(anchorSize, large, childMargin);
        float mediumMask = CarouselStrategy.getChildMaskPercentage(arrangement.mediumSize, large, childMargin);
        float smallMask = CarouselStrategy.getChildMaskPercentage(arrangement.smallSize, large, childMargin);
        boolean center = alignment == CarouselLayoutManager.ALIGNMENT_CENTER;
        // With centre alignment the small and medium items are split around the large ones, with
        // the odd one going after: smallCount 3 puts 1 before and 2 after. With start alignment
        // all of them go after.
        int smallBefore = center ? arrangement.smallCount / 2 : 0;
        int mediumBefore = center ? arrangement.mediumCount / 2 : 0;

        KeylineState.Builder builder = new KeylineState.Builder(large, (int) availableSpace);
        builder.addAnchorKeyline(-anchorSize / 2f, anchorMask, anchorSize);
        // pos is the start edge of the next range; the first anchor is centred half its size
        // before 0, just outside the start.
        float pos = 0f;
        // Example with small 40, medium 100, large 200, counts 3/1/1, centred: one small at 20
        // (pos 40), no medium before, large at 140 (pos 240), medium at 290 (pos 340), then two
        // small from 360 (pos 420).
        pos = addRange(builder, pos, smallMask, arrangement.smallSize, smallBefore, false);
        pos = addRange(builder, pos, mediumMask, arrangement.mediumSize, mediumBefore, false);
        // The large range is the only focal one and has no mask (0).
        pos = addRange(builder, pos, 0f, large, arrangement.largeCount, true);
        pos = addRange(builder, pos, mediumMask, arrangement.mediumSize, arrangement.mediumCount - mediumBefore, false);
        pos = addRange(builder, pos, smallMask, arrangement.smallSize, arrangement.smallCount - smallBefore, false);
        // The end anchor is centred half its size past the last item, so it lies just outside the
        // end.
        builder.addAnchorKeyline(pos + anchorSize / 2f, anchorMask, anchorSize);
        return builder.build();
    }

    private static float addRange(KeylineState.Builder builder, float pos, float mask, float size, int count,
            boolean focal) {
        // An empty group adds no keyline and leaves the position unchanged, so a count of 0 is
        // skipped.
        if (count <= 0) {
            return pos;
        }
        // Places the first keyline at the centre of the range's first item and gives the builder
        // the count for the rest.
        builder.addKeylineRange(pos + size / 2f, mask, size, count, focal);
        // Moves past all items of the range: from 340 with size 40 and count 2 the next position
        // is 420.
        return pos + size * count;
    }
}
