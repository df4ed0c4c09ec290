package androidx.viewpager.widget;

/**
 * Reaches the package-level text update members of a PagerTitleStrip for pager.PagerTitleStripObserver.
 */
public final class PagerTitleStripAccess {
    public static ViewPager getPager(PagerTitleStrip strip) {
        return strip.mPager;
    }

    public static float getLastKnownOffset(PagerTitleStrip strip) {
        return strip.mLastKnownPositionOffset;
    }

    public static void updateText(PagerTitleStrip strip, int currentItem) {
        strip.updateText(currentItem, strip.mPager.getAdapter());
    }

    public static void updateTextPositions(PagerTitleStrip strip, float offset, int position, boolean force) {
        strip.updateTextPositions(position, offset, force);
    }
}
