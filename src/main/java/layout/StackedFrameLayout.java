package layout;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class StackedFrameLayout extends FrameLayout {

    public boolean measureAtMost;
    public int spacing;

    public StackedFrameLayout(Context context) {
        super(context);
    }

    /**
     * FrameLayout places the children first. Their tops are then rewritten so that each child
     * starts below the previous one's bottom margin. Left and right are kept.
     */
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int childCount = getChildCount();
        int top = spacing;

        // Children are stacked one below the other, starting at the spacing offset.
        for (int index = 0; index < childCount; ++index) {
            View child = getChildAt(index);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // A child never moves above its own FrameLayout top or above the running top. For
            // example, with spacing 8 the first child starts at 8 or lower, plus its top margin.
            top = Math.max(top, child.getTop());
            int left = child.getLeft();
            top += lp.topMargin;
            int right = child.getRight();
            int height = child.getMeasuredHeight();
            child.layout(left, top, right, top + height);
            top += child.getMeasuredHeight() + lp.bottomMargin;
        }

    }

    /**
     * At least one child is required. With none, child is null and reading its layout params
     * throws.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childCount = getChildCount();
        View child = getChildAt(0);
        int firstHeight = 0;
        int size = MeasureSpec.getSize(heightMeasureSpec);
        if (childCount > 1) {
            View firstChild = getChildAt(0);
            measureChild(firstChild, widthMeasureSpec, heightMeasureSpec);
            LayoutParams lp = (LayoutParams) firstChild.getLayoutParams();
            firstHeight = lp.topMargin + firstChild.getMeasuredHeight() + lp.bottomMargin;
            // Example: size 500, a first child 100 tall with margins of 10 and 10, and spacing 8
            // give 500 - 120 - 8 = 372.
            int remaining = size - firstHeight - spacing;

            // The second child gets at most the height left below the first one.
            child = getChildAt(1);
            // When measureAtMost is true, the second child keeps the parent's original height spec
            // instead of the AT_MOST cap.
            if (!measureAtMost) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(remaining, MeasureSpec.AT_MOST);
            }
        }

        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        measureChild(child, widthMeasureSpec, heightMeasureSpec);
        int childHeight = child.getMeasuredHeight();
        // Height never drops below the spec size and grows when the stacked content is taller.
        // Spacing is added even with a single child.
        size = Math.max(size, lp.bottomMargin + childHeight + lp.topMargin + (firstHeight + spacing));
        setMeasuredDimension(getMeasuredWidth(), size);
    }
}
