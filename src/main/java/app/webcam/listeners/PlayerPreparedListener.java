/*
 * Once the player is prepared, sizes the renderer and any zoomable or dual view to the video,
 * attaches the renderer's surface and starts playback. Without a renderer holder nothing happens
 * and the player is not started.
 */
package app.webcam.listeners;

import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.WebCam.Activities.LiveVideoActivity;
import com.gallalio.android.WebCam.DualTextureView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class PlayerPreparedListener implements IMediaPlayer.OnPreparedListener {

    public final LiveVideoActivity activity;

    public PlayerPreparedListener(LiveVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        if (activity.rendererHolder == null) return;
        final int vWidth = iMediaPlayer.getVideoWidth();
        final int vHeight = iMediaPlayer.getVideoHeight();
        // Float division, so 1920x1080 gives about 1.778; a zero height yields infinity or NaN
        // rather than an exception.
        final double aspectRatio = ((float) vWidth / vHeight);
        activity.rendererHolder.resize(vWidth, vHeight);
        final ZoomableTextureView zoomableView = activity.zoomableView;
        if (zoomableView != null)
            zoomableView.setAspectRatio(aspectRatio, false);
        final DualTextureView dualView = activity.dualView;
        if (dualView != null) {
            dualView.resizeRenderer(vWidth, vHeight);
            activity.dualView.setZoom(aspectRatio);
        }
        // The surface is attached only after resizing, and playback starts only after that.
        iMediaPlayer.setSurface(activity.rendererHolder.getSurface());
        iMediaPlayer.start();
    }
}
