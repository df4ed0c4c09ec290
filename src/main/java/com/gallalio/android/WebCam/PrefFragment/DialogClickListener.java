/*
 * Turns a button or list click in any of the app's dialogs into one action. The int kind chooses
 * the branch of onClick that runs, and arg0 and arg1 hold the objects that branch casts them to,
 * so the constructor arguments must match the kind. Kinds 7 and 6 work as a chain: the kind 7
 * listener builds an "add" dialog whose positive button gets a kind 6 listener with the kind 7
 * listener as its arg0. Kind 6 then reads the activity and the list adapter back through that
 * listener's own arg0 and arg1.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.Preference;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.Activities.BaseVideoActivity;
import com.gallalio.android.WebCam.Activities.LivePushListActivity;
import com.gallalio.android.WebCam.Activities.MediaPlayerActivity;
import com.gallalio.android.WebCam.Activities.MediaPlayerPlusActivity;
import com.gallalio.android.WebCam.Activities.WebCamActivity;
import com.gallalio.android.WebCam.LiveUrlEditorView;
import com.gallalio.android.WebCamPro.R;

import app.webcam.AppUtils;
import app.webcam.DialogDismissListener;
import app.webcam.IpCameraServer;
import app.webcam.ListChoiceListener;
import app.webcam.NamedItem;

import app.webcam.listeners.ChannelAdapter;
import app.webcam.listeners.CommandResponseHandler;
import app.webcam.listeners.LivePushItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Untyped on purpose: what arg0 and arg1 hold depends only on kind, and a mismatch shows up as
     * a ClassCastException when the dialog is clicked.
     */
    public final Object arg0;
    public final Object arg1;
    public final int kind;

    public DialogClickListener(Object arg0, int kind, Object arg1) {
        this.kind = kind;
        this.arg0 = arg0;
        this.arg1 = arg1;
    }

    /**
     * Fixes kind 5: arg1 is the list of NamedItem entries shown in the dialog, and arg0 is the
     * handler whose activity starts playback.
     */
    public DialogClickListener(ArrayList arg1, CommandResponseHandler arg0) {
        this.kind = 5;
        this.arg1 = arg1;
        this.arg0 = arg0;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // For list dialogs (kinds 2 and 5), which is the index of the tapped item; for button
        // dialogs it is the button id.
        switch (kind) {
            case 0:
                // The watermark preview is refreshed only when the file was really deleted; if
                // deletion fails, nothing changes.
                if (((File) arg1).delete()) {
                    ((PicturePickerPreference) arg0).updateWatermarkImage();
                }
                return;
            case 1:
                String value = ((EditText) arg1).getText().toString();
                ((QrInputPreference) arg0).applyValue(value);
                return;
            case 2:
                Preference fontPref = ((VideoOverlayFragment) arg0).findPreference("text_font");
                // which indexes FONTS directly, so the dialog's items must be listed in FONTS
                // order.
                String fontName = VideoOverlayFragment.FONTS[which];
                fontPref.setSummary(fontName);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences((Context) arg1).edit();
                editor.putString("text_font", fontName);
                // commit writes synchronously, so the font is stored before the click returns.
                editor.commit();
                return;
            case 3:
                ((IpCameraServer) arg0).showConnectedClientsDialog((Context) arg1);
                return;
            case 4:
                ListChoiceListener choiceListener = (ListChoiceListener) arg0;
                new AlertDialog.Builder(choiceListener.activity).setTitle(R.string.remote_media)
                        .setPositiveButton(android.R.string.cancel, null)
                        .setItems(choiceListener.labels, (ListChoiceListener) arg1).create().show();
                return;
            case 5:
                // The item is looked up before the handler null check; with a null handler the
                // click does nothing else.
                NamedItem namedItem = (NamedItem) ((java.util.ArrayList) arg1).get(which);
                CommandResponseHandler handler = (CommandResponseHandler) arg0;
                if (handler != null) {
                    BaseVideoActivity activity = handler.activity;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    // .mkv always goes to the plus player, and .mp4 goes there only when
                    // use_videoview is off (it defaults to on); other URLs use
                    // MediaPlayerActivity. For example, "a.mp4" with use_videoview unset takes the
                    // first branch.
                    if (!namedItem.subtitle.endsWith(".mkv") && (!namedItem.subtitle.endsWith(".mp4") || prefs.getBoolean("use_videoview", true))) {
                        Intent intent2 = new Intent(activity, MediaPlayerActivity.class);
                        intent2.putExtra("title", namedItem.title);
                        intent2.putExtra("url", namedItem.subtitle);
                        // The "user" extra comes from namedItem.url and "passwd" from
                        // namedItem.extra; both player branches fill the extras the same way.
                        intent2.putExtra("user", namedItem.url);
                        intent2.putExtra("passwd", namedItem.extra);
                        activity.startActivity(intent2);
                    } else {
                        Intent intent3 = new Intent(activity, MediaPlayerPlusActivity.class);
                        intent3.putExtra("title", namedItem.title);
                        intent3.putExtra("url", namedItem.subtitle);
                        intent3.putExtra("user", namedItem.url);
                        intent3.putExtra("passwd", namedItem.extra);
                        activity.startActivity(intent3);
                        // Closing a current MediaPlayerActivity makes the plus player replace it
                        // instead of stacking on top of it.
                        if (activity instanceof MediaPlayerActivity) {
                            activity.finish();
                        }
                    }
                }
                return;
            case 6:
                DialogClickListener dialogClickListener = (DialogClickListener) arg0;
                LiveUrlEditorView editorView = (LiveUrlEditorView) arg1;
                // A null config from buildConfig means nothing is added; only a non-null item is
                // stored, and then the adapter is refreshed.
                LivePushItem item = editorView.buildConfig();
                if (item != null) {
                    AppUtils.setDialogShowing(dialogInterface, true);
                    // This relies on the kind 7 listener having been built with the activity as
                    // arg0 and the ChannelAdapter as arg1.
                    LivePushListActivity.addAddress((BaseServerActivity) dialogClickListener.arg0, item);
                    ((ChannelAdapter) dialogClickListener.arg1).notifyDataSetChanged();
                } else {
                    AppUtils.setDialogShowing(dialogInterface, false);
                }
                return;
            case 7:
                BaseServerActivity activity2 = (BaseServerActivity) arg0;
                LiveUrlEditorView editorView2 = new LiveUrlEditorView(activity2);
                new AlertDialog.Builder(activity2).setTitle(R.string.add).setView(editorView2).setCancelable(false)
                        .setPositiveButton(R.string.add, new DialogClickListener(this, 6, editorView2))
                        .setNegativeButton(android.R.string.cancel, new DialogDismissListener(1))
                        .setNeutralButton(R.string.manage, new androidx.preference.g_2(9, this)).create().show();
                return;
            case 8:
                LivePushListActivity livePushListActivity = (LivePushListActivity) arg0;
                AppUtils.setDialogShowing(dialogInterface, false);
                View focused = ((LiveUrlEditorView) arg1).rootView;
                // The loop walks down focused children to the leaf view. getFocusedChild returns
                // null when nothing is focused, which ends the loop and leads to the "select input
                // box" toast.
                while (focused instanceof ViewGroup) {
                    focused = ((ViewGroup) focused).getFocusedChild();
                }
                if (focused instanceof EditText) {
                    // The weak reference lets the scan result find the field later without keeping
                    // the view alive. Request code 1 keeps this scan apart from kind 11's code 3.
                    livePushListActivity.scanTargetRef = new WeakReference<EditText>((EditText) focused);
                    Toast.makeText(livePushListActivity, R.string.qr_input_box_prompt, Toast.LENGTH_LONG).show();
                    try {
                        livePushListActivity.startActivityForResult(new Intent("BarMaker.Scanner"), 1);
                        return;
                    } catch (Exception e2) {
                        AppUtils.showRequireBarmakerDialog(livePushListActivity);
                        return;
                    }
                }
                Toast.makeText(livePushListActivity, R.string.select_input_box_first, Toast.LENGTH_SHORT).show();
                return;
            case 9:
                ((WebCamActivity) arg0).startActivity((Intent) arg1);
                return;
            case 10:
                WebCamActivity webCamActivity = (WebCamActivity) arg0;
                int position = ((AdapterView.AdapterContextMenuInfo) arg1).position;
                // The row is removed by copying every other entry. For example, position 1 of
                // [a,b,c] gives [a,c], which is then saved, shown and pushed to the adapter. If a
                // JSONException occurs, nothing is saved.
                org.json.JSONArray jSONArray = webCamActivity.loadStreams();
                try {
                    org.json.JSONArray newArray = new org.json.JSONArray();
                    int i3 = 0;
                    while (i3 < jSONArray.length()) {
                        if (i3 != position) {
                            newArray.put(jSONArray.get(i3));
                        }
                        i3++;
                    }
                    webCamActivity.saveStreams(newArray);
                    webCamActivity.showStreams(newArray);
                    webCamActivity.streamAdapter.notifyDataSetChanged();
                } catch (JSONException e3) {
                }
                return;
            case 11:
                AppUtils.setDialogShowing(dialogInterface, false);
                View view = (View) arg1;
                WebCamActivity webCamActivity2 = (WebCamActivity) arg0;
                // The original root view is kept before the loop below moves view down to its
                // focused descendant.
                webCamActivity2.pendingViewRef = new WeakReference<View>(view);
                while (view instanceof ViewGroup) {
                    view = ((ViewGroup) view).getFocusedChild();
                }
                if (view instanceof EditText) {
                    webCamActivity2.pendingDialogRef = new WeakReference<EditText>((EditText) view);
                    Toast.makeText(webCamActivity2, R.string.qr_input_box_prompt, Toast.LENGTH_LONG).show();
                    try {
                        webCamActivity2.startActivityForResult(new Intent("BarMaker.Scanner"), 3);
                        return;
                    } catch (Exception e4) {
                        AppUtils.showRequireBarmakerDialog(webCamActivity2);
                        return;
                    }
                }
                Toast.makeText(webCamActivity2, R.string.select_input_box_first, Toast.LENGTH_SHORT).show();
                return;
            // Any kind not listed above lands here. It cancels the challenge's handler first and
            // then reports 2001 with an empty Intent to the host's delegate.
            default:
                app.http.AuthChallenge authDialog = (app.http.AuthChallenge) arg1;
                authDialog.authHandler.cancel();
                PrefDelegateHost host = (PrefDelegateHost) arg0;
                logging.AdalLogger.log("c", "Sending intent to cancel authentication activity");
                ((j4.e) host.delegate).a(2001, new Intent());
                return;
        }
    }
}
