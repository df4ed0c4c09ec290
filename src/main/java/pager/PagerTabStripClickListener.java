package pager;

import android.view.View;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

/**
 * Click handler for a tab strip. The type value selects a branch, and each branch makes the same
 * call on the strip's pager with false.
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
                ViewPager viewPager = strip.a;
                // getClass() here makes a null pager fail with a NullPointerException before the
                // call is made.
                viewPager.getClass();
                viewPager.k(false);
                break;
            }
            default: {
                ViewPager viewPager = strip.a;
                viewPager.getClass();
                viewPager.k(false);
                break;
            }
        }
    }
}
