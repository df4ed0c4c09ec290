package pager;

import android.database.DataSetObserver;

import androidx.viewpager.widget.PagerTitleStrip;

public final class PagerTitleStripObserver extends DataSetObserver implements PageChangeListener {
    public final PagerTitleStrip strip;

    public PagerTitleStripObserver(PagerTitleStrip strip) {
        this.strip = strip;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset) {
        // Once a swipe passes halfway, the next page is reported. For example, position 2 at
        // offset 0.6 is passed on as 3.
        if (offset > 0.5f)
            position++;
        strip.d(offset, position, false);
    }

    @Override
    public final void onChanged() {
        PagerTitleStrip strip = this.strip;
        strip.a.getClass();
        int childCount = 0;
        strip.c(childCount);
        float offset = strip.f;
        // Written as !(offset >= 0) so that NaN, as well as negative values, falls back to 0.
        if (!(offset >= 0))
            offset = 0.0f;
        strip.a.getClass();
        strip.d(offset, childCount, true);
    }
}
