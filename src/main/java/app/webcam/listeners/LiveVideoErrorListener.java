/*
 * Handles playback errors of the ijk player in LiveVideoActivity. One specific extra code opens a
 * login dialog with user and password fields, whose OK, Cancel and back actions go to
 * DialogClickListener, g_2 and DialogCancelListener. Any other error shows a toast and closes the
 * activity.
 */
package app.webcam.listeners;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.webcam.DialogClickListener;
import com.gallalio.android.WebCam.Activities.LiveVideoActivity;
import com.gallalio.android.WebCamPro.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class LiveVideoErrorListener implements IMediaPlayer.OnErrorListener {
    public final LiveVideoActivity activity;

    public LiveVideoErrorListener(LiveVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onError(IMediaPlayer mp, int what, int extra) {
        final LiveVideoActivity act = activity;
        // The code is matched as a raw value, and every other code takes the toast path.
        if (extra == -825242872) {
            LayoutInflater factory = LayoutInflater.from(act);
            View view = factory.inflate(R.layout.dialog_login, null);
            EditText euser = view.findViewById(R.id.editTextUser);
            EditText epasswd = view.findViewById(R.id.editTextPasswd);
            AlertDialog dlg = new AlertDialog.Builder(act)
                    .setTitle(R.string.login)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener(act, euser, epasswd, 2))
                    .setNegativeButton(android.R.string.cancel, new androidx.preference.g_2(11, act))
                    .setOnCancelListener(new DialogCancelListener(0, act))
                    .create();
            dlg.show();
        } else {
            // The toast shows the raw what/extra codes after the message.
            String str = act.getString(R.string.network_lost) + " " + what + "/" + extra;
            Toast.makeText(act, str, Toast.LENGTH_LONG).show();
            act.finish();
        }
        // Returning true marks the error as handled in both branches. In the login branch the
        // activity stays open while the dialog is up.
        return true;
    }
}
