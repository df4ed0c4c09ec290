// Stand-in for emoji2's MetadataRepo.Node (emoji2 is not in this build): a trie over the
// codepoints of the emoji sequences, each end node holding its metadata.
package androidx.emoji2.text;

import android.util.SparseArray;

public class v_2 {
    public final SparseArray<v_2> children;
    public y_2 data;

    public v_2(int capacity) {
        children = new SparseArray<>(capacity);
    }

    /** Puts metadata under its codepoints start..end. */
    public void a(y_2 metadata, int start, int end) {
        int codepoint = metadata.codepointAt(start);
        v_2 node = children.get(codepoint);
        if (node == null) {
            node = new v_2(1);
            children.put(codepoint, node);
        }
        if (end > start) {
            node.a(metadata, start + 1, end);
        } else {
            node.data = metadata;
        }
    }
}
