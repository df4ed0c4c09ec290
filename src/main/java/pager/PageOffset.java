package pager;

/**
 * Mutable pair of a page position and its fractional scroll offset.
 */
public final class PageOffset {
    public int position;
    public float offset;
}
