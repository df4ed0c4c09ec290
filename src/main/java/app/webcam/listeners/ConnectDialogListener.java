/*
 * Toggles publishing for the stream picked in a dialog. The item at the clicked index is turned
 * into a URL; a URL already in the selected list stops its publisher, and any other valid URL
 * starts one.
 */
package app.webcam.listeners;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Toast;

import app.webcam.AppUtils;
import util.MessageUtils;
import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCamPro.R;

import java.util.ArrayList;

public final class ConnectDialogListener implements DialogInterface.OnClickListener {

    public final BaseServerActivity activity;
    public final ArrayList items;
    public final ArrayList selected;
    public final CheckBox checkBox;

    public ConnectDialogListener(BaseServerActivity activity, ArrayList items, ArrayList selected, CheckBox checkBox) {
        this.activity = activity;
        this.items = items;
        this.selected = selected;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int index) {
        final String url = AppUtils.buildStreamUrl((LivePushItem) items.get(index));
        // Items whose built URL is not a stream URL are ignored, leaving everything unchanged.
        if (!AppUtils.isStreamUrl(url)) return;
        if (selected.contains(url)) {
            activity.stopPublisher(url);
        } else {
            // The checkbox is set checked and disabled, and a short connecting toast is shown,
            // before the publisher starts.
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
            MessageUtils.show(Toast.LENGTH_SHORT, activity, activity.getString(R.string.connecting));
            activity.startRtmpPublisher(url);
        }
    }
}
