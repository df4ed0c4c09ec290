/*
 * Copies the prepared video's width and height onto MediaPlayerActivity. Both can be 0 when the
 * source has no video track.
 */
package app.webcam.listeners;

import android.media.MediaPlayer;

import com.gallalio.android.WebCam.Activities.MediaPlayerActivity;

public final class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
    public final MediaPlayerActivity activity;

    public MediaPreparedListener(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        activity.width = mp.getVideoWidth();
        activity.height = mp.getVideoHeight();
    }
}
