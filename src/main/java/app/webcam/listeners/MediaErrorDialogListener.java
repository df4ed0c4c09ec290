/*
 * Handles the two buttons of MediaPlayerErrorListener's dialog. The value given at construction
 * picks the branch, not the clicked-button argument. Value 0 turns off the use_videoview
 * preference and reopens the same stream, with its title and credentials, in
 * MediaPlayerPlusActivity. Any other value just closes the player.
 */
package app.webcam.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gallalio.android.WebCam.Activities.MediaPlayerPlusActivity;

public final class MediaErrorDialogListener implements DialogInterface.OnClickListener {
    public final int which;
    public final MediaPlayerErrorListener parent;

    public MediaErrorDialogListener(MediaPlayerErrorListener parent, int which) {
        this.which = which;
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int his) {
        switch(which) {
            case 0:
                MediaPlayerErrorListener parent = this.parent;
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(parent.activity);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("use_videoview", false);
                // commit writes synchronously, so the preference is stored before the new activity
                // is started.
                editor.commit();
                Intent it = new Intent(parent.activity, MediaPlayerPlusActivity.class);
                it.putExtra("title", parent.activity.title);
                it.putExtra("url", parent.activity.url);
                it.putExtra("user", parent.activity.user);
                it.putExtra("passwd", parent.activity.password);
                parent.activity.startActivity(it);
                // Finishing after startActivity replaces the player instead of leaving it under
                // the new one.
                parent.activity.finish();
                break;
            default:
                this.parent.activity.finish();
                break;
        }
    }
}
