// Stand-in for the phone's MediaStore provider (authority "media"): images and videos as files in a temporary folder, their rows in memory.
package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();
    private File folder;

    @Override
    public boolean onCreate() {
        try {
            folder = File.createTempFile("mediastore", "");
            return folder.delete() && folder.mkdirs();
        } catch (IOException e) {
            return false;
        }
    }

    private static String kind(Uri uri) {
        return uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
    }

    private ContentValues row(Uri uri) {
        for (ContentValues row : rows) {
            if (row.getAsLong(MediaStore.MediaColumns._ID) == ContentUris.parseId(uri)) {
                return row;
            }
        }
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = rows.size() + 1;
        row.put(MediaStore.MediaColumns._ID, id);
        row.put("kind", kind(uri));
        row.put("file", new File(folder, id + "_" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        rows.add(row);
        // Robolectric's resolver opens streams from its own registry, not from the provider.
        File file = new File(row.getAsString("file"));
        Uri external = Uri.parse(uri.toString().replace("/external_primary/", "/external/"));
        for (Uri item : new Uri[] {ContentUris.withAppendedId(uri, id), ContentUris.withAppendedId(external, id)}) {
            ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
            resolver.registerInputStreamSupplier(item, () -> (java.io.InputStream) open(file, false));
            resolver.registerOutputStreamSupplier(item, () -> (java.io.OutputStream) open(file, true));
        }
        return ContentUris.withAppendedId(uri, id);
    }

    private static java.io.Closeable open(File file, boolean write) {
        try {
            return write ? new FileOutputStream(file) : new FileInputStream(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // The app asks for "relative_path like ?"; newest first.
        String like = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0].replace("%", ".*") : ".*";
        for (int i = rows.size() - 1; i >= 0; i--) {
            ContentValues row = rows.get(i);
            File file = new File(row.getAsString("file"));
            if (!row.getAsString("kind").equals(kind(uri)) || !String.valueOf(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)).matches(like)) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                values[c] = projection[c].equals(MediaStore.MediaColumns.SIZE) ? Long.valueOf(file.length())
                        : projection[c].equals(MediaStore.MediaColumns.DATE_MODIFIED) ? Long.valueOf(file.lastModified() / 1000)
                        : row.get(projection[c]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = row(uri);
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(row.getAsString("file")), ParcelFileDescriptor.parseMode(mode.contains("w") ? mode : "r"));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) {
            return 0;
        }
        rows.remove(row);
        new File(row.getAsString("file")).delete();
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
