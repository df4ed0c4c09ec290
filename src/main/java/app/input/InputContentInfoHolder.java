/*
 * Adapts the platform InputContentInfo to InputContentInfoInterface by forwarding every call to
 * one held instance, built either from URIs and a description or from an existing object.
 */
package app.input;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoHolder implements InputContentInfoInterface {
    public final InputContentInfo info;

    public InputContentInfoHolder(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.info = new InputContentInfo(contentUri, description, linkUri);
    }

    /**
     * The cast throws ClassCastException unless the argument is an InputContentInfo.
     */
    public InputContentInfoHolder(Object inputContentInfo) {
        this.info = (InputContentInfo)inputContentInfo;
    }

    @Override
    public final ClipDescription getDescription() {
        return this.info.getDescription();
    }

    @Override
    public final Object getInputContentInfo() {
        return this.info;
    }

    @Override
    public final Uri getContentUri() {
        return this.info.getContentUri();
    }

    @Override
    public final void grantPermission() {
        // Asks the system for temporary read access to the content URI.
        this.info.requestPermission();
    }

    @Override
    public final Uri getLinkUri() {
        return this.info.getLinkUri();
    }
}
