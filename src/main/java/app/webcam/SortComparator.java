/*
 * Orders values by kind. Kind 0 sorts SortableItems newest first, kind 1 sorts Sizes by area
 * largest first, kind 2 sorts Strings longest first, and any other kind sorts byte arrays shorter
 * first, then by the first differing byte.
 */
package app.webcam;

import android.util.Size;


import java.util.Comparator;

public final class SortComparator
implements Comparator {
    public final int kind;

    public SortComparator(int k) { this.kind = k; }

    @Override
    public final int compare(Object lhs, Object rhs) {
        switch (kind) {
            case 0: {
                SortableItem ap0 = (SortableItem)lhs;
                SortableItem ap1 = (SortableItem)rhs;
                // Sort keys are loaded lazily, newest first
                if (ap0.sortKey <= 0L) {
                    ap0.sortKey = ap0.item.lastModified();
                }
                if (ap1.sortKey <= 0L) {
                    ap1.sortKey = ap1.item.lastModified();
                }
                return (ap0.sortKey > ap1.sortKey) ? -1 : ap0.sortKey < ap1.sortKey ? 1 : 0;
            }
            case 1:{
                Size x = (Size) lhs;
                Size y = (Size) rhs;
                // For example, 1920x1080 (2073600) sorts before 1280x720 (921600).
                return Integer.compare(y.getWidth() * y.getHeight(), x.getWidth() * x.getHeight());
            }
            case 2:{
                String l = (String) lhs;
                String r = (String) rhs;
                return r.length() - l.length();
            }
            default:{
                byte[] l = (byte[]) lhs;
                byte[] r = (byte[]) rhs;
                if (l.length == r.length) {
                    for (int i = 0; i < l.length; i++) {
                        byte a = l[i];
                        byte b = r[i];
                        if (a != b) {
                            // Bytes compare as signed values, so 0x80 (-128) sorts before 0x01.
                            // The difference cannot overflow an int.
                            return a - b;
                        }
                    }
                    return 0;
                }
                return l.length - r.length;
            }
        }
    }
}
