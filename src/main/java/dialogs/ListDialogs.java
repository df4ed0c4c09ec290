package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.gallalio.android.WebCam.PrefFragment.DialogClickListener;
import com.gallalio.android.WebCamPro.R;

import java.util.ArrayList;

import app.webcam.NamedItem;
import app.webcam.listeners.CommandResponseHandler;

/**
 * List dialogs of the remote camera's media.
 */
public final class ListDialogs {

    // One entry per item (its title); a tap opens the item in a player, "back" returns to the
    // list of kinds.
    public static void showListDialog(Activity activity, ArrayList<NamedItem> items, String title,
                                      CommandResponseHandler handler, DialogInterface.OnClickListener back) {
        final String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).title;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(titles, new DialogClickListener(items, handler))
                .setPositiveButton(android.R.string.cancel, null)
                .setNegativeButton(R.string.back, back)
                .create().show();
    }
}
