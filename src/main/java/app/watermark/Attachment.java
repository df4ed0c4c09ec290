/*
 * Presents the data behind a content URI as an activation DataSource under a caller-supplied
 * display name. Each read opens a fresh stream through the context's content resolver. Writing is
 * refused.
 */
package app.watermark;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public final class Attachment implements DataSource {
    public final Context context;
    public final String displayName;
    public final Uri uri;

    public Attachment(Context context, Uri uri, String displayName) {
        this.context = context;
        this.uri = uri;
        this.displayName = displayName;
    }

    @Override
    public final String getContentType() {
        // The type is fixed and is never checked against the actual data.
        return "image/jpeg";
    }

    @Override
    public final InputStream getInputStream() throws FileNotFoundException {
        // Each call opens a new stream that the caller must close. It throws FileNotFoundException
        // when the resolver cannot open the URI.
        return context.getContentResolver().openInputStream(uri);
    }

    @Override
    public final String getName() {
        return displayName;
    }

    /**
     * The attachment is read-only.
     */
    @Override
    public final OutputStream getOutputStream() throws IOException {
        throw new IOException("read-only");
    }
}
