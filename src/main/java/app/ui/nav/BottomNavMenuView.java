/*
 * Measures and lays out a horizontal row of navigation items, replacing the parent menu view's own
 * sizing. onMeasure gives each visible child a width in one of three ways. In shifting mode the
 * selected item is enlarged and the rest share what is left. Otherwise the row is split evenly.
 * When itemGravity is non-zero, items wrap their content but are held to a minimum width. onLayout
 * then places the children edge to edge at those measured widths, starting from the right when the
 * layout is right-to-left. Items are created as NavItemView in mode 0.
 */
package app.ui.nav;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.navigation.NavigationBarMenuView;
import com.gallalio.android.WebCamPro.R;

import java.util.ArrayList;

public final class BottomNavMenuView extends NavigationBarMenuView {

    public final int maxItemWidth;
    public final int minItemWidth;

    public final int maxActiveItemWidth;
    public final int minActiveItemWidth;

    /**
     * One boxed width per child, in child order, with 0 for gone children. It is cleared and
     * refilled on every measure pass. It is a raw list, so reads cast back to Integer.
     */
    public final ArrayList itemWidths = new ArrayList<>();

    /**
     * Takes effect only when isShifting also holds for the current label mode and item count. Then
     * the selected item gets its own, larger width.
     */
    public boolean shifting;

    /**
     * 0 spreads the items over the row (with the shifting layout when it applies); any other
     * value centres items of a minimum width.
     */
    public int itemGravity = 0;

    public BottomNavMenuView(Context context) {
        super(context);
        // The row wraps its content and is centred inside a FrameLayout parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);

        // The width limits are read once, in pixels, from dimension resources. All later measuring
        // uses them.
        final Resources res = getResources();
        maxItemWidth = res.getDimensionPixelSize(R.dimen.design_bottom_navigation_item_max_width);
        minItemWidth = res.getDimensionPixelSize(R.dimen.design_bottom_navigation_item_min_width);
        maxActiveItemWidth = res.getDimensionPixelSize(R.dimen.design_bottom_navigation_active_item_max_width);
        minActiveItemWidth = res.getDimensionPixelSize(R.dimen.design_bottom_navigation_active_item_min_width);
    }

    @Override
    public final NavigationBarItemView createNavigationBarItemView(Context context) {
        // Mode 0 makes each item use the bottom navigation layout and margin resources.
        return new NavItemView(context, 0);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();
        final int width = right - left;
        final int height = bottom - top;
        int used = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // Gone children are skipped without advancing the offset, so the visible items pack
            // with no gaps.
            if (child.getVisibility() == 8) continue;
            // In right-to-left layout the first child sits at the right edge. Example: width 300,
            // offset 0, child 100 wide gives bounds 200 to 300.
            if (getLayoutDirection() == 1) {
                final int start = width - used;
                child.layout(start - child.getMeasuredWidth(), 0, start, height);
            } else {
                final int start = used;
                child.layout(start, 0, start + child.getMeasuredWidth(), height);
            }
            used += child.getMeasuredWidth();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int maxAvailable = MeasureSpec.getSize(widthMeasureSpec);
        final int visibleItems = getMenu().getVisibleItems().size();
        final int count = getChildCount();
        final ArrayList widths = this.itemWidths;
        widths.clear();
        // Every child may use up to the parent's height, whatever height mode the parent passed.
        final int setMode = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
        int maxHeight = 0;
        int maxWidth = 0;
        if (this.itemGravity == 0) {
            boolean maxed = isShifting(getLabelVisibilityMode(), visibleItems);
            int maxActiveWidth = this.maxActiveItemWidth;
            if (maxed && this.shifting) {
                // This assumes the selected position indexes an existing child.
                final View activeItem = getChildAt(getSelectedItemPosition());
                int activeItemWidth = this.minActiveItemWidth;
                if (activeItem.getVisibility() != 8) {
                    activeItem.measure(
                            MeasureSpec.makeMeasureSpec(maxActiveWidth, MeasureSpec.AT_MOST), setMode);
                    activeItemWidth = Math.max(activeItemWidth, activeItem.getMeasuredWidth());
                }
                // Counts the other items. visibleItems comes from the menu, while the loops below
                // walk the child views.
                final int cur = visibleItems - (activeItem.getVisibility() != 8 ? 1 : 0);
                // The active width is capped so each other item keeps at least minItemWidth.
                // Example: 400 px available, 3 others, minimum 56, measured 120, cap 168. This
                // gives min(232, 120) = 120.
                final int activeWidth = Math.min(maxAvailable - minItemWidth * cur, Math.min(activeItemWidth, maxActiveWidth));
                final int remaining = maxAvailable - activeWidth;
                // Continuing the example, 280 px remain for 3 items, so each gets min(93,
                // maxItemWidth).
                final int curWidth = Math.min(remaining / ((cur == 0) ? 1 : cur), maxItemWidth);
                // Pixels lost to integer division go one each to the earliest visible children,
                // the selected one included. In the example 280 - 279 = 1 spare pixel.
                int extra = remaining - cur * curWidth;
                for (int i = 0; i < count; i++) {
                    int spaceWidth;
                    if (getChildAt(i).getVisibility() != 8) {
                        if (i == getSelectedItemPosition()) {
                            spaceWidth = activeWidth;
                        } else {
                            spaceWidth = curWidth;
                        }
                        if (extra > 0) {
                            ++spaceWidth;
                            --extra;
                        }
                    } else {
                        spaceWidth = 0;
                    }
                    widths.add(spaceWidth);
                }
            } else {
                // Example: 1000 px over 3 items gives 333, then the first visible item gets the
                // one leftover pixel. If the cap cuts the width to 168, extra becomes 496, so
                // every visible item gets 169.
                final int width = Math.min(maxAvailable / ((visibleItems == 0) ? 1 : visibleItems), maxActiveWidth);
                int extra = maxAvailable - visibleItems * width;
                for (int i = 0; i < count; i++) {
                    int spaceWidth;
                    if (getChildAt(i).getVisibility() != 8) {
                        if (extra > 0) {
                            spaceWidth = width + 1;
                            --extra;
                        } else {
                            spaceWidth = width;
                        }
                    } else {
                        spaceWidth = 0;
                    }
                    widths.add(spaceWidth);
                }
            }
            for (int i = 0; i < count; i++) {
                final View item = getChildAt(i);
                if (item.getVisibility() != 8) {
                    // Each child is forced to exactly its planned width. That width is copied into
                    // its layout params for later passes.
                    item.measure(MeasureSpec.makeMeasureSpec((Integer) widths.get(i), MeasureSpec.EXACTLY), setMode);
                    item.getLayoutParams().width = item.getMeasuredWidth();
                    maxWidth += item.getMeasuredWidth();
                    maxHeight = Math.max(maxHeight, item.getMeasuredHeight());
                }
            }
        } else {
            // Guards the divisions below against an empty menu.
            final int itemCount = (visibleItems == 0) ? 1 : visibleItems;
            // The minimum is a fraction of the row, (n + 3) / 10 capped at 0.9, split over n
            // items. Example: 4 items in 1000 px gives 0.7 × 1000 / 4 = 175.
            final int minWidth = Math.round(Math.min((itemCount + 3) / 10f, 0.9f) * maxAvailable / itemCount);
            final int evenShare = Math.round(maxAvailable / (float) itemCount);
            for (int i = 0; i < count; i++) {
                final View item = getChildAt(i);
                if (item.getVisibility() != 8) {
                    // Each item first measures up to an even share, 250 in the example. It is
                    // measured again at exactly the minimum if it came out narrower.
                    item.measure(MeasureSpec.makeMeasureSpec(evenShare, MeasureSpec.AT_MOST), setMode);
                    if (item.getMeasuredWidth() < minWidth) {
                        item.measure(MeasureSpec.makeMeasureSpec(minWidth, MeasureSpec.EXACTLY), setMode);
                    }
                    maxWidth += item.getMeasuredWidth();
                    maxHeight = Math.max(maxHeight, item.getMeasuredHeight());
                }
            }
        }
        // The row is as wide as its visible items combined, and at least its suggested minimum
        // height.
        setMeasuredDimension(maxWidth, Math.max(maxHeight, getSuggestedMinimumHeight()));
    }
}
