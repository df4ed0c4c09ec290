package androidx.viewpager2.widget;

import androidx.documentfile.provider.DocumentFile;

import java.util.Comparator;

/**
 * Comparator shared by several owners; kind 4 orders recordings oldest first, the order in which
 * trimOldVideos deletes them.
 */
public final class a_2 implements Comparator<DocumentFile> {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(DocumentFile lhs, DocumentFile rhs) {
        return Long.compare(lhs.lastModified(), rhs.lastModified());
    }
}
