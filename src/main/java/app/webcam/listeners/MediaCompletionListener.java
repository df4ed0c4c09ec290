/*
 * Brings the player activity's media controller back on screen when playback reaches the end.
 */
package app.webcam.listeners;

import android.media.MediaPlayer;

import com.gallalio.android.WebCam.Activities.MediaPlayerActivity;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MediaPlayerActivity activity;

    public MediaCompletionListener(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        activity.mediaController.show();
    }
}
