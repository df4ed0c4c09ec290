/*
 * Wraps an input connection, without mutation, so that committed rich content is first offered to
 * a callback; the wrapped connection only receives the commit when the callback returns false.
 */
package app.input;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class ContentCommitConnection extends InputConnectionWrapper {
    public final com.google.android.material.button.a_2 callback;

    public ContentCommitConnection(InputConnection connection, com.google.android.material.button.a_2 callback) {
        super(connection, false);
        this.callback = callback;
    }

    @Override
    public final boolean commitContent(InputContentInfo info, int flags, Bundle opts) {
        ViewHelper viewHelper = null;
        // InputContentInfo exists only from API 25, so on older devices, or when info is null, the
        // callback receives null.
        if (info != null && Build.VERSION.SDK_INT >= 25)
            viewHelper = new ViewHelper(new InputContentInfoHolder(info));
        return this.callback.a(viewHelper, flags, opts) || super.commitContent(info, flags, opts);
    }
}
