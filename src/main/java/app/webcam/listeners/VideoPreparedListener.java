/*
 * Once the player is prepared, sizes the texture view to the video, attaches its surface and
 * starts playback.
 */
package app.webcam.listeners;

import android.view.Surface;

import com.gallalio.android.WebCam.Activities.MediaPlayerPlusActivity;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class VideoPreparedListener implements IMediaPlayer.OnPreparedListener {
    public final MediaPlayerPlusActivity activity;

    public VideoPreparedListener(MediaPlayerPlusActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPrepared(IMediaPlayer mediaPlayer) {
        MediaPlayerPlusActivity a = activity;
        Surface s = a.textureView.getSurface();
        // Float division of width by height, e.g. 1280x720 gives about 1.78; a height of 0 yields
        // Infinity or NaN rather than an exception.
        a.textureView.setAspectRatio((float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight(), false);
        // The surface is attached before start so playback has a target from its first frame.
        mediaPlayer.setSurface(s);
        mediaPlayer.start();
    }
}
