package app.webcam;

import android.net.Uri;

/**
 * One MediaStore row of a saved snapshot or recording under DCIM/IPCamera.
 */
public final class MediaStoreItem {
    public final Uri uri;
    public final String displayName;
    public final String relativePath;
    public final long size;

    public MediaStoreItem(Uri uri, String displayName, String relativePath, long size) {
        this.uri = uri;
        this.displayName = displayName;
        this.relativePath = relativePath;
        this.size = size;
    }
}
