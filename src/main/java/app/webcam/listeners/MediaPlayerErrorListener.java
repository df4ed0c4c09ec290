/*
 * Answers any MediaPlayer error in MediaPlayerActivity with a dialog. OK closes the player, and
 * the disable button switches to the alternate player through MediaErrorDialogListener.
 */
package app.webcam.listeners;

import android.app.AlertDialog;
import android.media.MediaPlayer;

import com.gallalio.android.WebCam.Activities.MediaPlayerActivity;
import com.gallalio.android.WebCamPro.R;

public final class MediaPlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final MediaPlayerActivity activity;

    public MediaPlayerErrorListener(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.media_play_error)
                .setPositiveButton(android.R.string.ok, new MediaErrorDialogListener(this, 1))
                .setNegativeButton(R.string.disable_now, new MediaErrorDialogListener(this, 0))
                .create()
                .show();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}
