package com.gallalio.android.WebCam.push;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.gallalio.android.WebCam.Activities.LivePushListActivity;
import com.gallalio.android.WebCam.LiveUrlEditorView;
import com.gallalio.android.WebCamPro.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LivePushListTest {

    private static JSONArray stored() throws Exception {
        return new JSONArray(RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).getString("pref_tmp_addr_list", "[]"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Filtering runs on the filter's own thread; waits until the shown count is reached. */
    private static void awaitCount(ListView list, int count) throws Exception {
        for (int i = 0; i < 200 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    private static LivePushListActivity start() {
        LivePushListActivity activity = Robolectric.buildActivity(LivePushListActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Fills the open editor and presses its positive button. */
    private static AlertDialog save(String title, String server, String key) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LiveUrlEditorView editor = (LiveUrlEditorView) shadowOf(dialog).getView();
        if (title != null) editor.titleEdit.setText(title);
        if (server != null) editor.serverEdit.setText(server);
        if (key != null) editor.streamKeyEdit.setText(key);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    private static void seed(String... servers) {
        for (String server : servers) {
            com.gallalio.android.WebCam.Activities.LivePushListActivity.addAddress(RuntimeEnvironment.getApplication(),
                    item(server));
        }
    }

    private static app.webcam.listeners.LivePushItem item(String server) {
        app.webcam.listeners.LivePushItem item = new app.webcam.listeners.LivePushItem();
        item.title = "";
        item.rtmpServer = server;
        item.rtmpStreamKey = "";
        item.srtModeKey = "caller";
        return item;
    }

    @Test
    public void fabAddsTargetThatSurvivesRestart() throws Exception {
        LivePushListActivity activity = start();
        activity.findViewById(R.id.floating_action_add).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LiveUrlEditorView editor = (LiveUrlEditorView) shadowOf(dialog).getView();
        // SRT options only for srt: URLs
        editor.serverEdit.setText("srt://127.0.0.1:9000");
        assertTrue(editor.moreOptionsBox.isEnabled());
        editor.serverEdit.setText("rtmp://127.0.0.1/live");
        assertFalse(editor.moreOptionsBox.isEnabled());
        save("Studio", null, "cam1");
        assertFalse(dialog.isShowing());
        JSONArray list = stored();
        assertEquals(1, list.length());
        assertEquals("rtmp://127.0.0.1/live/cam1", list.getJSONObject(0).getString("rtmp_url"));

        LivePushListActivity again = start();
        ListView rows = again.findViewById(android.R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Studio", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void invalidUrlIsRefusedAndDuplicateNotAddedTwice() throws Exception {
        LivePushListActivity activity = start();
        activity.findViewById(R.id.floating_action_add).performClick();
        idle();
        AlertDialog dialog = save("Bad", "http://127.0.0.1/live", "");
        LiveUrlEditorView editor = (LiveUrlEditorView) shadowOf(dialog).getView();
        assertTrue(editor.serverEdit.hasFocus());
        assertEquals(0, stored().length());
        // An empty URL is refused too, and Cancel still closes the editor.
        save("Bad", "", "");
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, stored().length());

        seed("rtmp://127.0.0.1/live/a");
        seed("rtmp://127.0.0.1/live/a");
        assertEquals(1, stored().length());
        assertEquals("RTMP - 127.0.0.1", stored().getJSONObject(0).getString("title"));
    }

    /** Long-presses the row and picks the item of the context menu dialog. */
    private static void longPress(ListView rows, int position, int itemId) {
        rows.getChildAt(position).performLongClick();
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) menu).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        idle();
    }

    @Test
    public void longPressEditsDuplicatesAndDeletes() throws Exception {
        seed("rtmp://127.0.0.1/live/a", "rtmp://127.0.0.1/live/b");
        LivePushListActivity activity = start();
        ListView rows = activity.findViewById(android.R.id.list);
        // newest first: b, a
        longPress(rows, 1, R.id.item_edit);
        save("Edited", "rtmp://127.0.0.1/live/c", null);
        assertEquals("rtmp://127.0.0.1/live/c", stored().getJSONObject(1).getString("rtmp_url"));
        assertEquals("Edited", stored().getJSONObject(1).getString("title"));

        longPress(rows, 0, R.id.item_dup);
        save(null, null, "copy");
        assertEquals(3, stored().length());
        assertEquals("rtmp://127.0.0.1/live/b/copy", stored().getJSONObject(0).getString("rtmp_url"));

        longPress(rows, 2, R.id.item_del);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, stored().length());
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("rtmp://127.0.0.1/live/b", stored().getJSONObject(1).getString("rtmp_url"));
    }

    @Test
    public void searchFiltersAndEditDeleteActOnTouchedEntry() throws Exception {
        seed("rtmp://127.0.0.1/live/one", "rtmp://127.0.0.1/live/two", "srt://127.0.0.1:9000");
        LivePushListActivity activity = start();
        ListView rows = activity.findViewById(android.R.id.list);
        activity.searchView.setIconified(false);
        activity.searchView.setQuery("two", false);
        awaitCount(rows, 1);
        View touched = rows.getAdapter().getView(0, null, rows);
        activity.onContextItemSelected(menuItem(R.id.item_edit, touched, 0));
        save("Two", null, "key");
        assertEquals("rtmp://127.0.0.1/live/two/key", stored().getJSONObject(1).getString("rtmp_url"));

        activity.searchView.setQuery("srt", false);
        awaitCount(rows, 1);
        activity.onContextItemSelected(menuItem(R.id.item_del, touched, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        JSONArray left = stored();
        assertEquals(2, left.length());
        assertEquals("rtmp://127.0.0.1/live/two/key", left.getJSONObject(0).getString("rtmp_url"));
        assertEquals("rtmp://127.0.0.1/live/one", left.getJSONObject(1).getString("rtmp_url"));
        awaitCount(rows, 0);

        activity.searchView.setQuery("", false);
        awaitCount(rows, 2);
    }

    private static RoboMenuItem menuItem(int id, View view, int position) {
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(view, position, position);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Test
    public void rowTapTogglesTargetInPushUrls() {
        seed("rtmp://127.0.0.1/live/a");
        LivePushListActivity activity = start();
        ListView rows = activity.findViewById(android.R.id.list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(java.util.Collections.singleton("rtmp://127.0.0.1/live/a"), PreferenceManager
                .getDefaultSharedPreferences(activity).getStringSet("live_push_urls", null));
        assertTrue(((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.checkBtn)).isChecked());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("live_push_urls", null).isEmpty());
        assertFalse(((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.checkBtn)).isChecked());
    }

    @Test
    public void scanButtonSendsBarMakerScannerAndFillsFocusedField() {
        LivePushListActivity activity = start();
        activity.findViewById(R.id.floating_action_add).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LiveUrlEditorView editor = (LiveUrlEditorView) shadowOf(dialog).getView();
        editor.serverEdit.requestFocus();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // No app handles the action: the code's own prompt asks to install the scanner.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(activity.getString(R.string.require_barmaker),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With the scanner app there, the intent leaves and its result fills the focused field.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("BarMaker.Scanner", sent.getAction());
        shadowOf(activity).receiveResult(sent, android.app.Activity.RESULT_OK,
                new Intent().putExtra(Intent.EXTRA_TEXT, "rtmp://127.0.0.1/scanned"));
        assertEquals("rtmp://127.0.0.1/scanned", editor.serverEdit.getText().toString());
    }
}
