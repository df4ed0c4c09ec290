/*
 * Runs when the encoder finishes a recording: it announces and media-scans the file on the UI
 * thread and starts the uploads on a new thread.
 */
package app.webcam.listeners;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;

import app.video.encoder.EncoderCallback;

public final class UploadCallback implements EncoderCallback {
    public final BaseServerActivity activity;
    public final String fileUri;
    public final androidx.documentfile.provider.DocumentFile item;

    public UploadCallback(BaseServerActivity activity, String fileUri, androidx.documentfile.provider.DocumentFile item) {
        this.activity = activity;
        this.fileUri = fileUri;
        this.item = item;
    }

    @Override
    public final void onComplete() {
        BaseServerActivity baseServerActivity = this.activity;
        String path = this.fileUri;
        androidx.documentfile.provider.DocumentFile documentFile = this.item;
        // Both tasks get the same path and file, and nothing orders the UI task against the upload
        // thread.
        baseServerActivity.runOnUiThread(new BackgroundTask(baseServerActivity, path, documentFile, 0));
        BackgroundTask backgroundTask = new BackgroundTask(baseServerActivity, path, documentFile);
        new Thread(backgroundTask).start();
    }
}
