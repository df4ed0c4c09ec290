/*
 * When the player reaches the end of the media, shows the playback-complete toast and finishes the
 * LiveVideoActivity.
 */
package app.webcam.listeners;

import android.app.Activity;
import android.widget.Toast;

import com.gallalio.android.WebCam.Activities.LiveVideoActivity;
import com.gallalio.android.WebCamPro.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class LiveVideoCompletionListener implements IMediaPlayer.OnCompletionListener {
    public final LiveVideoActivity activity;

    public LiveVideoCompletionListener(LiveVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(IMediaPlayer mp) {
        Activity activity = this.activity;
        // The toast is shown before finish and stays on screen for its full duration after the
        // activity closes.
        Toast.makeText(activity, R.string.playback_complete, Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
