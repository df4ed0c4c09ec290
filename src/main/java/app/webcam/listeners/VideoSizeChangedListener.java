/*
 * Reacts to a change in the decoded video size: the texture view takes the new width-to-height
 * ratio, the waiting view is hidden and the options menu is rebuilt.
 */
package app.webcam.listeners;

import android.view.View;

import com.gallalio.android.WebCam.Activities.MediaPlayerPlusActivity;
import com.gallalio.android.WebCamPro.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class VideoSizeChangedListener implements IMediaPlayer.OnVideoSizeChangedListener {
    public final MediaPlayerPlusActivity activity;

    public VideoSizeChangedListener(MediaPlayerPlusActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onVideoSizeChanged(IMediaPlayer mediaPlayer, int width, int height, int sarNum, int sarDen) {
        MediaPlayerPlusActivity a = activity;
        // Only width and height are used; sarNum and sarDen are not applied, so pixels are taken
        // as square.
        a.textureView.setAspectRatio((float) width / height, false);
        a.findViewById(R.id.viewWait).setVisibility(View.GONE);
        // Makes the system run onPrepareOptionsMenu again before the menu is next shown.
        a.invalidateOptionsMenu();
    }
}
