package pager;

/**
 * Callbacks for pager scrolling: state changes, and the position with its fractional offset.
 */
public interface PageChangeListener {
    public void onPageScrollStateChanged(int state);
    public void onPageScrolled(int position, float offset);
}
