/*
 * Adapts LiveVideoActivity to the video size the player reports: the renderer holder, the zoomable
 * view and the dual view are resized or zoomed to it, and the waiting view is hidden.
 */
package app.webcam.listeners;

import android.view.View;

import com.gallalio.android.WebCam.Activities.LiveVideoActivity;
import com.gallalio.android.WebCamPro.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class LiveVideoSizeListener implements IMediaPlayer.OnVideoSizeChangedListener {
    public final LiveVideoActivity activity;

    public LiveVideoSizeListener(LiveVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        LiveVideoActivity activity = this.activity;
        // Without a renderer holder nothing changes, so the waiting view stays shown.
        if (activity.rendererHolder == null) return;

        // The sample aspect ratio is ignored; e.g. 1280 x 720 gives about 1.778.
        final double aspectRatio = (float) width / height;
        activity.rendererHolder.resize(width, height);

        if (activity.zoomableView != null) {
            activity.zoomableView.setAspectRatio(aspectRatio, false);
        }
        if (activity.dualView != null) {
            activity.dualView.resizeRenderer(width, height);
            activity.dualView.setZoom(aspectRatio);
        }
        activity.findViewById(R.id.viewWait).setVisibility(View.GONE);
        activity.invalidateOptionsMenu();
    }
}
