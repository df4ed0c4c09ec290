package app.webcam.listeners;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;

import app.video.encoder.RecordingCallback;

import java.text.SimpleDateFormat;

/**
 * Called when a recording finishes: announces and scans the file on the UI thread, then uploads it
 * on a new thread.
 */
public final class UploadCallback implements RecordingCallback {
    public final BaseServerActivity activity;
    public final String fileUri;
    public final x0.a_2 item;

    public UploadCallback(BaseServerActivity activity, String fileUri, x0.a_2 item) {
        this.activity = activity;
        this.fileUri = fileUri;
        this.item = item;
    }

    @Override
    public final void onFinished() {
        SimpleDateFormat simpleDateFormat = BaseServerActivity.TIMESTAMP_FORMAT;
        BaseServerActivity baseServerActivity = this.activity;
        String path = this.fileUri;
        x0.a_2 documentFile = this.item;
        baseServerActivity.runOnUiThread(new BackgroundTask(baseServerActivity, path, documentFile, 0));
        // The three-argument constructor selects mode 1, the upload path.
        BackgroundTask backgroundTask = new BackgroundTask(baseServerActivity, path, documentFile);
        new Thread(backgroundTask).start();
    }
}
