/*
 * When the player reports the end of playback, the media controller held in the activity's
 * mediaController field is shown.
 */
package app.webcam.listeners;

import com.gallalio.android.WebCam.Activities.MediaPlayerPlusActivity;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class PlusPlayerCompletionListener implements IMediaPlayer.OnCompletionListener {
    public final MediaPlayerPlusActivity activity;

    public PlusPlayerCompletionListener(MediaPlayerPlusActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(IMediaPlayer mediaPlayer) {
        activity.mediaController.show();
    }
}
