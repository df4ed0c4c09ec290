package app.onvif;

import java.util.ArrayList;

/**
 * Shared working lists and counters; they start empty and zero, and callers change them in place.
 */
public final class ParseBuffers {
    public final ArrayList items = new ArrayList();
    public final ArrayList extras = new ArrayList();
    public final ArrayList pending = new ArrayList();
    public final ArrayList children = new ArrayList();
    public final ArrayList entries = new ArrayList();
    public int count;
    public int depth;
    public int maxDepth;
    public int total;
    public int startIndex;
    public int endIndex;
}
