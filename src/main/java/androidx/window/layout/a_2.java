package androidx.window.layout;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Storage path helper: turns a picked folder (tree) or document URI into a readable path, e.g.
 * "primary:DCIM/IPCamera" becomes "/storage/emulated/0/DCIM/IPCamera" and "1234-ABCD:Video"
 * becomes "/storage/1234-ABCD/Video".
 */
public final class a_2 {
    public static String b(Context context, Uri uri) {
        if (uri == null) return "";
        try {
            final String docId = DocumentsContract.isDocumentUri(context, uri)
                    ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
            final int colon = docId.indexOf(':');
            final String volume = colon < 0 ? docId : docId.substring(0, colon);
            final String path = colon < 0 ? "" : docId.substring(colon + 1);
            final String root = "primary".equalsIgnoreCase(volume)
                    ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + volume;
            return path.isEmpty() ? root : root + "/" + path;
        } catch (Exception e) {
            // Not a storage-provider URI: the URI itself is the best readable form.
            return uri.toString();
        }
    }
}
