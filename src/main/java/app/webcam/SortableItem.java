/*
 * Wraps each DocumentFile with a cached modification time. The time starts at -1, so the
 * comparator loads it on first use. sortItems returns new wrappers ordered newest first and leaves
 * the input array in its order.
 */
package app.webcam;

import java.util.Arrays;

import androidx.documentfile.provider.DocumentFile;

public final class SortableItem {
    public final DocumentFile item;
    public long sortKey;

    public SortableItem(DocumentFile item) {
        this.item = item;
        this.sortKey = -1;
    }

    public static SortableItem[] sortItems(DocumentFile[] files) {
        SortableItem[] wrapped = new  SortableItem[files.length];
        for (int i = 0; i < files.length; i++) {
            wrapped[i] = new  SortableItem(files[i]);
        }
        Arrays.sort(wrapped, new  SortComparator(0));
        return wrapped;
    }

}
