/*
 * Shows the wait view when the player reports that buffering has started and hides it when
 * buffering ends; every other info code is ignored.
 */
package app.webcam.listeners;

import android.view.View;

import com.gallalio.android.WebCam.Activities.LiveVideoActivity;
import com.gallalio.android.WebCamPro.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class LiveInfoListener implements IMediaPlayer.OnInfoListener {

    public final LiveVideoActivity activity;

    public LiveInfoListener(LiveVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
        if (i == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
            activity.findViewById(R.id.viewWait).setVisibility(View.VISIBLE);
        } else if (i == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
            activity.findViewById(R.id.viewWait).setVisibility(View.GONE);
        }
        // Returns false for every code, including the two it acts on.
        return false;
    }

}
