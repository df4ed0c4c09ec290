/*
 * Writes one camera frame as a JPEG snapshot. The constructor picks the destination and opens its
 * output stream. When activity.storageUri does not exist, the destination is either a uri from
 * AppUtils.createImageUri under scoped storage or a file in the legacy save directory. Otherwise
 * it is a new document in the chosen tree. saveFrame then encodes an I420 buffer, writes and
 * closes the stream, adds EXIF with GpsLocationListener's last fix, optionally posts a
 * notification, and asks the media scanner to index the image.
 */
package app.webcam.listeners;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import app.onvif.StringUtils;
import androidx.documentfile.provider.DocumentFile;

import app.watermark.Attachment;
import app.webcam.AppUtils;
import com.gallalio.android.LibJpeg.Decoder;
import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.Activities.SettingsActivity;
import com.gallalio.android.WebCamPro.R;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

import util.MessageUtils;

public final class ImageSaver {
    public final Uri uri;
    public final BaseServerActivity activity;
    /**
     * When true, saveFrame posts a NotificationTask for the saved image.
     */
    public final boolean mediaScan;
    /**
     * filePath is what saveFrame uses for EXIF below Android N, and fileName is the name given to
     * the notification.
     */
    public final String filePath, fileName;
    public OutputStream outputStream;

    public ImageSaver(BaseServerActivity activity, String timestamp, boolean showNotificationIfSuccess) {
        this.activity = activity;
        mediaScan = showNotificationIfSuccess;
        Uri uri = activity.storageUri;
        if (!AppUtils.uriExists(activity, uri)) {
            String fn = StringUtils.concat3("IPC_", timestamp, ".jpg");
            fileName = fn;
            if (AppUtils.requiresScopedStorage(activity)) {
                this.uri = AppUtils.createImageUri(activity, fn);
                // With timestamp 123 the name is IPC_123.jpg, and filePath is the relative path
                // DCIM/IPCamera/IPC_123.jpg.
                filePath = StringUtils.concat2("DCIM/IPCamera/", fn);
            } else {
                String path = SettingsActivity.ensureSaveDirectory();
                filePath = path + "/" + fn;
                this.uri = Uri.fromFile(new File(filePath));
            }
        } else {
            String prefix = StringUtils.concat2("IPC_", timestamp);
            fileName = StringUtils.concat2(prefix, ".jpg");
            DocumentFile dd = DocumentFile.fromTreeUri(activity, uri);
            // The display name has no extension, since the MIME type is passed separately.
            // createFile can return null, which leaves this.uri and outputStream null.
            DocumentFile it = dd.createFile("image/jpeg", prefix);
            Uri fileUri = null;
            if (it != null)
                fileUri = it.getUri();
            this.uri = fileUri;
            String dirPath = androidx.window.layout.a_2.b(activity, uri);
            filePath = dirPath + "/" + fileName;
        }
        uri = this.uri;
        if (uri != null) {
            try {
                // If opening fails, outputStream stays null, and saveFrame's write then throws and
                // shows that the snapshot could not be saved.
                outputStream = activity.getContentResolver().openOutputStream(uri, "rw");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void saveFrame(ByteBuffer buffer, int width, int height) {
        final BaseServerActivity act = activity;
        GpsLocationListener locationListener = act.locationListener;
        buffer.position(0);
        // This leaves two bytes per pixel of output room, at quality 100. For example, 1280x720
        // gives 1843200 bytes, above the 1382400-byte I420 input.
        ByteBuffer jpegBuf = ByteBuffer.allocateDirect(width * height * 2);
        int len = Decoder.nativeI420ToJpeg(buffer, jpegBuf, width, height, 100);
        try {
            // A length of zero or less means encoding produced nothing, and the finally block
            // still closes the stream.
            if (len <= 0)
                return;
            WritableByteChannel outChannel = Channels.newChannel(outputStream);
            jpegBuf.position(0);
            // The limit is set at len so that only the encoded bytes are written, not the rest of
            // the buffer.
            jpegBuf.limit(len);
            outChannel.write(jpegBuf);
            outputStream.flush();
            outputStream.close();
            Uri uri = this.uri;
            // From Android N, EXIF is written through the uri, and earlier releases use filePath.
            // A null lastLocation is passed on as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (uri != null) {
                    Location location = locationListener.lastLocation;
                    AppUtils.writeExifToUri(act, uri, location);
                }
            } else {
                Location location = locationListener.lastLocation;
                AppUtils.writeExifToFile(filePath, location);
            }
            if (mediaScan && uri != null) {
                final Attachment target = new Attachment(act.getApplicationContext(), uri, this.fileName);
                new NotificationTask(act).execute(target);
            }
            if (uri != null) {
                // This asks the system media scanner to index the new image.
                act.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
            }
            act.runOnUiThread(new androidx.activity.i_2(22, this));
        } catch (Exception e) {
            // Any failure in writing, EXIF or broadcasting ends here with a short error toast, and
            // the steps after the failing one are skipped.
            MessageUtils.show(Toast.LENGTH_SHORT, act, act.getString(R.string.snapshot_error));
        } finally {
            // The stream is closed here too, for a frame that encoded to nothing or a write that
            // failed. Clearing it, even on failure, makes each saver single-use.
            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception e) {
            }
            outputStream = null;
        }
    }
}
