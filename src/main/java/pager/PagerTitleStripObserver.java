package pager;

import android.database.DataSetObserver;

import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.PagerTitleStripAccess;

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
        PagerTitleStripAccess.updateTextPositions(strip, offset, position, false);
    }

    @Override
    public final void onChanged() {
        PagerTitleStrip strip = this.strip;
        // The titles are rebuilt around the pager's current page.
        int currentItem = PagerTitleStripAccess.getPager(strip).getCurrentItem();
        PagerTitleStripAccess.updateText(strip, currentItem);
        float offset = PagerTitleStripAccess.getLastKnownOffset(strip);
        // Written as !(offset >= 0) so that NaN, as well as negative values, falls back to 0.
        if (!(offset >= 0))
            offset = 0.0f;
        PagerTitleStripAccess.updateTextPositions(strip, offset, currentItem, true);
    }
}
