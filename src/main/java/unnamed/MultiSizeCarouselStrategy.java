package unnamed;

import android.view.View;

import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.Carousel;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.carousel.KeylineState;

/**
 * Picks counts of large, medium and small items that fit the carousel's main axis.
 */
public final class MultiSizeCarouselStrategy extends CarouselStrategyBase {

  public static final int[] SINGLE_STEP = {1};
  public static final int[] SINGLE_ZERO_STEPS = {1, 0};

  public int keylineCount = 0;

  @Override
  public KeylineState onFirstChildMeasuredWithMargins(Carousel carouselContext, View child) {
    // The item space is the width for a horizontal carousel and the height otherwise.
    float itemSpace = carouselContext.getContainerHeight();
    if (carouselContext.isHorizontal()) {
      itemSpace = carouselContext.getContainerWidth();
    }

    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();

    float childMargin =
        carouselContext.isHorizontal()
            ? layoutParams.leftMargin + layoutParams.rightMargin
            : layoutParams.topMargin + layoutParams.bottomMargin;
    float childSize =
        carouselContext.isHorizontal() ? child.getMeasuredWidth() : child.getMeasuredHeight();
    // smallSizeMin is margin plus the minimum small size, and smallSizeMax is never less than it.
    float smallSizeMin = childMargin + getSmallItemSizeMin();
    float smallSizeMax = Math.max(childMargin + getSmallItemSizeMax(), smallSizeMin);
    float targetLargeSize = Math.min(childSize + childMargin, itemSpace);

    // With child 300, margin 0, minimum small 40 and maximum small 100, this gives clamp(100, 40,
    // 100) = 100. With item space 1000, targetLargeSize is 300 and targetMediumSize is 200.
    float targetSmallSize = MathUtils.clamp(
            (childSize / 3f) + childMargin, smallSizeMin + childMargin, smallSizeMax + childMargin);
    float targetMediumSize = (targetLargeSize + targetSmallSize) / 2f;

    // No small item when the item space cannot hold two of the minimum size.
    int[] smallCounts = SINGLE_STEP;
    if (itemSpace < 2f * smallSizeMin) {
      smallCounts = new int[] {0};
    }
    int[] mediumCounts = SINGLE_ZERO_STEPS;
    if (carouselContext.getCarouselAlignment() == CarouselLayoutManager.ALIGNMENT_CENTER) {
      smallCounts = CarouselStrategyBase.doubleCounts(smallCounts);
      mediumCounts = CarouselStrategyBase.doubleCounts(mediumCounts);
    }

    // Candidate large item counts, from the most that may fit down to the fewest.
    int minLargeCount =
        (int) Math.max(1.0,
            Math.floor((itemSpace
                - CarouselStrategyHelper.maxValue(mediumCounts) * targetMediumSize
                - CarouselStrategyHelper.maxValue(smallCounts) * smallSizeMax) / targetLargeSize));
    // With item space 1000 and targetLargeSize 300, this is ceil(3.33) = 4. Candidates are listed from
    // this value down to minLargeCount.
    int maxLargeCount = (int) Math.ceil(itemSpace / targetLargeSize);
    int largeCountRange = maxLargeCount - minLargeCount + 1;
    int[] largeCounts = new int[largeCountRange];
    for (int i = 0; i < largeCountRange; i++) {
      largeCounts[i] = maxLargeCount - i;
    }

    CarouselArrangement arrangement =
        CarouselArrangement.create(
                itemSpace, targetSmallSize, smallSizeMin, smallSizeMax, smallCounts,
                targetMediumSize, mediumCounts, targetLargeSize, largeCounts);
    // Records the arrangement's item count so shouldRefreshKeylineState can detect when the list
    // size crosses it.
    keylineCount = arrangement.getItemCount();

    // When the list holds fewer items than the arrangement, the arrangement is rebuilt with only
    // the reduced counts.
    if (consumeSteps(arrangement, carouselContext.getItemCount())) {
      arrangement =
          CarouselArrangement.create(
                  itemSpace, targetSmallSize, smallSizeMin, smallSizeMax, new int[] {arrangement.smallCount},
                  targetMediumSize, new int[] {arrangement.mediumCount}, targetLargeSize,
                  new int[] {arrangement.largeCount});
    }

    return CarouselStrategyHelper.createKeylineState(
          child.getContext(),
          childMargin,
          itemSpace,
          arrangement,
          carouselContext.getCarouselAlignment());
  }

  /**
   * Returns whether the item count has crossed the item count of the last calculated arrangement.
   */
  @Override
  public boolean shouldRefreshKeylineState(Carousel carouselContext, int position) {
    // Returns true when position and item count fall on opposite sides of keylineCount. For example,
    // with keylineCount 5, position 2 and item count 6, it returns true.
    return position < keylineCount && carouselContext.getItemCount() >= keylineCount
        || position >= keylineCount && carouselContext.getItemCount() < keylineCount;
  }

  /**
   * Removes one small item, or else one medium item, for each item the arrangement holds beyond the
   * given count. Returns whether any item was removed.
   */
  public boolean consumeSteps(
      CarouselArrangement arrangement, int itemCount) {
    boolean accommodatedMin = false;
    // Changes the arrangement in place. mediumCount never drops below 1. Once no small item remains
    // and mediumCount is at most 1, any remaining excess is left as is.
    for (int i = arrangement.getItemCount() - itemCount; i > 0; i--) {
      if (arrangement.smallCount > 0) {
        accommodatedMin = true;
        arrangement.smallCount--;
      } else if (arrangement.mediumCount > 1) {
        accommodatedMin = true;
        arrangement.mediumCount--;
      }
    }

    return accommodatedMin;
  }
}
