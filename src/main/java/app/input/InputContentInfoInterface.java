/*
 * Abstracts committed input content: its URIs, description, read-permission request and underlying
 * platform object.
 */
package app.input;

import android.content.ClipDescription;
import android.net.Uri;

public interface InputContentInfoInterface {
    ClipDescription getDescription();

    Object getInputContentInfo();

    Uri getContentUri();

    void grantPermission();

    Uri getLinkUri();
}
