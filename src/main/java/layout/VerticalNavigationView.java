package layout;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.ui.nav.NavItemView;

import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.navigation.NavigationBarMenuView;

/**
 * Navigation view that stacks its items vertically. In onLayout, the itemSpacing gaps shrink to
 * fit the measured height.
 */
public final class VerticalNavigationView extends NavigationBarMenuView {

    public final FrameLayout.LayoutParams defaultLayoutParams;
    public int itemSpacing;
    public int itemHeightLimit;

    public VerticalNavigationView(Context context) {
        super(context);
        itemSpacing = 0;
        // -1 means no explicit limit. Item heights are then capped by the width spec's size.
        itemHeightLimit = -1;
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        defaultLayoutParams = new FrameLayout.LayoutParams(-1, -2);
        // 49 is Gravity.TOP | Gravity.CENTER_HORIZONTAL (48 | 1).
        defaultLayoutParams.gravity = 49;
        setLayoutParams(defaultLayoutParams);

    }

    @Override
    public final NavigationBarItemView createNavigationBarItemView(Context context) {
        return new NavItemView(context, 1);
    }

    /**
     * Returns the total content height. Non-item children are measured first and reduce
     * availableHeight. Items share the rest, and itemSpacing is added between visible children.
     * selectedChild must already be measured and is not measured again.
     */
    public final int measureVerticalChildren(int widthMeasureSpec, int availableHeight, int itemCount, View selectedChild) {
        int sizeSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.UNSPECIFIED);
        int childCount = getChildCount();
        int totalHeight = 0;

        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            if (!(child instanceof NavigationBarItemView)) {
                child.measure(widthMeasureSpec, sizeSpec);
                // 8 is View.GONE, so gone children take no height.
                int measuredHeight = child.getVisibility() != 8 ? child.getMeasuredHeight() : 0;
                availableHeight -= measuredHeight;
                totalHeight += measuredHeight;
            }
        }

        // Clamped so that non-item children taller than the space cannot produce a negative item
        // height.
        int remaining = Math.max(availableHeight, 0);
        int childSpec;
        int limitSize;
        if (selectedChild == null) {
            // Example: 400 left for 5 items gives 80 each, capped by the limit. The max with 1
            // avoids division by zero when itemCount is 0.
            int itemHeight = remaining / Math.max(1, itemCount);
            limitSize = itemHeightLimit;
            if (limitSize == -1) {
                limitSize = MeasureSpec.getSize(widthMeasureSpec);
            }

            childSpec = MeasureSpec.makeMeasureSpec(Math.min(limitSize, itemHeight), MeasureSpec.UNSPECIFIED);
        } else {
            // The other items take the height of the already measured selected item.
            childSpec = MeasureSpec.makeMeasureSpec(selectedChild.getMeasuredHeight(), MeasureSpec.UNSPECIFIED);
        }

        int visibleCount = 0;

        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            // Only VISIBLE children count toward gaps, while INVISIBLE children still add height,
            // so they add no spacing.
            if (child.getVisibility() == View.VISIBLE) {
                visibleCount++;
            }

            if (child instanceof NavigationBarItemView && child != selectedChild) {
                child.measure(widthMeasureSpec, childSpec);
                totalHeight += child.getVisibility() != 8 ? child.getMeasuredHeight() : 0;
            }
        }

        int gapCount = 0;
        if (visibleCount >= 1) {
            gapCount = visibleCount - 1;
        }

        // Example: 3 visible children, spacing 12 and content 240 give 264.
        return itemSpacing * gapCount + totalHeight;
    }

    /**
     * Children fill the full width from the top. The gap shrinks when the measured height cannot
     * fit the full spacing, and it is never negative. For example, height 300 with 280 of content
     * and 3 visible children gives min(10, itemSpacing).
     */
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        int width = right - left;
        int visibleCount = 0;
        int totalHeight = 0;

        for (int index = 0; index < childCount; ++index) {
            View child = getChildAt(index);
            if (child.getVisibility() != 8) {
                totalHeight += child.getMeasuredHeight();
                visibleCount++;
            }
        }

        int gap;
        if (visibleCount <= 1) {
            gap = 0;
        } else {
            gap = Math.min((getMeasuredHeight() - totalHeight) / (visibleCount - 1), itemSpacing);
            gap = Math.max(0, gap);
        }

        int y = 0;

        for (int index = 0; index < childCount; ++index) {
            View child = getChildAt(index);
            if (child.getVisibility() != 8) {
                int height = child.getMeasuredHeight();
                child.layout(0, y, width, y + height);
                y += height + gap;
            }
        }

    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(heightMeasureSpec);
        int itemCount = getMenu().getVisibleItems().size();
        View child;
        int childHeight = 0;
        // The selected item is measured separately only when there is more than one item and the
        // inherited check passes.
        if (itemCount > 1 && isShifting(getLabelVisibilityMode(), itemCount)) {
            // The selected item is measured first; the rest share what is left.
            child = getChildAt(getSelectedItemPosition());
            int selectedHeight;
            if (child != null) {
                // The selected item's cap divides the full height by all items, before the rest is
                // reduced.
                int itemHeight = size / Math.max(1, itemCount);
                int limit = itemHeightLimit;
                int limitSize = limit;
                if (limit == -1) {
                    limitSize = MeasureSpec.getSize(widthMeasureSpec);
                }

                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.min(limitSize, itemHeight), MeasureSpec.UNSPECIFIED));
                selectedHeight = child.getVisibility() != 8 ? child.getMeasuredHeight() : 0;
                size -= selectedHeight;
                // The others then share the remaining height among one fewer item. If no child
                // exists at that index, they share the full height with the original count.
                --itemCount;
            } else {
                selectedHeight = 0;
            }

            childHeight = selectedHeight + measureVerticalChildren(widthMeasureSpec, size, itemCount, child);
        } else {
            childHeight = measureVerticalChildren(widthMeasureSpec, size, itemCount, (View)null);
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // resolveSizeAndState keeps the content height within the parent's constraint and adds no
        // child state bits.
        setMeasuredDimension(width, View.resolveSizeAndState(childHeight, heightMeasureSpec, 0));
    }

}
