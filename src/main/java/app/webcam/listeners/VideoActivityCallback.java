/*
 * Encoder callback for VideoActivity that carries the saved DocumentFile and a message; on
 * completion, the UI thread scans the file and toasts the message through UiActionRunnable.
 */
package app.webcam.listeners;

import com.gallalio.android.WebCam.Activities.VideoActivity;

import app.video.encoder.EncoderCallback;

public final class VideoActivityCallback implements EncoderCallback {
    public final int kind;
    public final VideoActivity activity;
    public final androidx.documentfile.provider.DocumentFile item;
    public final String message;

    public VideoActivityCallback(VideoActivity activity, androidx.documentfile.provider.DocumentFile item, String message, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
        this.message = message;
    }

    @Override
    public final void onComplete() {
        switch (kind) {
            case 0: {
                // Kind 0 maps to runnable kind 0 and any other kind to 1, and both do the same
                // work; runOnUiThread runs the task at once if already on the UI thread and
                // otherwise posts it.
                UiActionRunnable task = new UiActionRunnable(0, this);
                activity.runOnUiThread(task);
                break;
            }
            default: {
                UiActionRunnable task = new UiActionRunnable(1, this);
                activity.runOnUiThread(task);
                break;
            }
        }
    }
}
