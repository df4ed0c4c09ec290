package pager;

import android.view.View;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

/**
 * Click handler for a tab strip: type 0 moves the strip's pager one page back, any other type one
 * page forward.
 */
public final class PagerTabStripClickListener implements View.OnClickListener {
    public final PagerTabStrip strip;
    public final int type;

    public PagerTabStripClickListener(PagerTabStrip strip, int type) {
        this.type = type;
        this.strip = strip;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0: {
                // The strip sits inside its pager; type 0 (the left side) goes one page back.
                ViewPager viewPager = (ViewPager) strip.getParent();
                // getClass() here makes a null pager fail with a NullPointerException before the
                // call is made.
                viewPager.getClass();
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                break;
            }
            default: {
                ViewPager viewPager = (ViewPager) strip.getParent();
                viewPager.getClass();
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                break;
            }
        }
    }
}
