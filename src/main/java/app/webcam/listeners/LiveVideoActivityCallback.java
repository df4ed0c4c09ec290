/*
 * Encoder callback for LiveVideoActivity that carries the saved DocumentFile and a message; on
 * completion it posts an i_2 task built from itself to the UI thread.
 */
package app.webcam.listeners;

import androidx.activity.i_2;

import com.gallalio.android.WebCam.Activities.LiveVideoActivity;

import app.video.encoder.EncoderCallback;

public final class LiveVideoActivityCallback implements EncoderCallback {
    public final int kind;
    public final LiveVideoActivity activity;
    public final androidx.documentfile.provider.DocumentFile item;
    public final String message;

    public LiveVideoActivityCallback(LiveVideoActivity activity, androidx.documentfile.provider.DocumentFile item, String message, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
        this.message = message;
    }

    @Override
    public final void onComplete() {
        switch (kind) {
            case 0: {
                // Kind 0 builds the task with code 25 and any other kind with 26; the task is
                // given this callback, so item and message reach it.
                i_2 task = new i_2(25, this);
                activity.runOnUiThread(task);
                break;
            }
            default: {
                i_2 task = new i_2(26, this);
                activity.runOnUiThread(task);
                break;
            }
        }
    }
}
