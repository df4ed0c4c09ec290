/*
 * Navigation item view that chooses its layout and default margin resources from mode. Mode 0
 * gives the bottom navigation resources and any other value the rail resources. Only mode 1
 * changes how the view is measured.
 */
package app.ui.nav;

import android.content.Context;

import com.google.android.material.navigation.NavigationBarItemView;
import com.gallalio.android.WebCamPro.R;

public final class NavItemView extends NavigationBarItemView {

    // 0 selects the bottom navigation item, any other value the navigation rail item
    public final int mode;

    public NavItemView(Context context, int mode) {
        super(context);
        this.mode = mode;
    }

    @Override
    public final int getItemDefaultMarginResId() {
        // Only 0 takes the bottom navigation margin; every other value falls to the default
        // branch.
        return switch (mode) {
            default -> R.dimen.mtrl_navigation_rail_icon_margin;
            case 0 -> R.dimen.design_bottom_navigation_margin;
        };
    }

    @Override
    public final int getItemLayoutResId() {
        return switch (mode) {
            default -> R.layout.mtrl_navigation_rail_item;
            case 0 -> R.layout.design_bottom_navigation_item;
        };
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (mode) {
            // For mode 1 with an unspecified height spec, the height grows to at least the size
            // carried in the spec. The measured width and its state are kept as they are. Other
            // modes, including non-zero values other than 1, keep the parent's measurement
            // unchanged.
            case 1:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                if (heightMode == MeasureSpec.UNSPECIFIED) {
                    final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
                    final int height = Math.max(getMeasuredHeight(), maxHeight);
                    setMeasuredDimension(getMeasuredWidthAndState(), height);
                }
                break;
            default:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                break;
        }
    }
}
