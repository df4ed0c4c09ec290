/*
 * Opens a list dialog for a choice among three lists. Choosing 0, 1 or 2 opens the matching list,
 * titled by the same entry of labels, with the callback and a PrefFragment listener built with
 * kind 4 around this object. An empty list, or any other index, opens nothing.
 */
package app.webcam;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.ArrayList;

import app.webcam.listeners.CommandResponseHandler;
import dialogs.ListDialogs;

public final class ListChoiceListener
implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String[] labels;
    public final ArrayList firstList;
    public final CommandResponseHandler callback;
    public final ArrayList secondList;
    public final ArrayList thirdList;

    public ListChoiceListener(Activity activity, String[] labels, ArrayList firstList, CommandResponseHandler callback, ArrayList secondList, ArrayList thirdList) {
        this.activity = activity;
        this.labels = labels;
        this.firstList = firstList;
        this.callback = callback;
        this.secondList = secondList;
        this.thirdList = thirdList;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The listener is built on every click, even when no dialog opens.
        com.gallalio.android.WebCam.PrefFragment.DialogClickListener listener = new com.gallalio.android.WebCam.PrefFragment.DialogClickListener(this, 4,this);
        // labels needs an entry at the chosen index. The size check keeps an empty list from
        // opening a dialog.
        if (which == 0 && this.firstList.size() > 0) {
            ListDialogs.showListDialog(activity, this.firstList, this.labels[0],  this.callback, listener);
        } else if (which == 1 && this.secondList.size() > 0) {
            ListDialogs.showListDialog(activity, this.secondList, this.labels[1],  this.callback, listener);
        } else if (which == 2 && this.thirdList.size() > 0) {
            ListDialogs.showListDialog(activity, this.thirdList, this.labels[2],  this.callback, listener);
        }
    }
}
