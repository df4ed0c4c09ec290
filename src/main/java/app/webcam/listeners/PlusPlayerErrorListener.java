package app.webcam.listeners;

import android.widget.Toast;

import com.gallalio.android.WebCam.Activities.MediaPlayerPlusActivity;
import com.gallalio.android.WebCamPro.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Any player error shows the codes in a toast and closes the activity.
 */
public final class PlusPlayerErrorListener implements IMediaPlayer.OnErrorListener {
    public final MediaPlayerPlusActivity activity;

    public PlusPlayerErrorListener(MediaPlayerPlusActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onError(IMediaPlayer mp, int what, int extra) {
        String str = activity.getString(R.string.network_lost) + " " + what + "/" + extra;
        Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
        activity.finish();
        // Returning true marks the error as handled by this listener.
        return true;
    }
}
