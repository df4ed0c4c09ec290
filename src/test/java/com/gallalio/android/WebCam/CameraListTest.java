package com.gallalio.android.WebCam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.gallalio.android.WebCam.Activities.LiveVideoActivity;
import com.gallalio.android.WebCam.Activities.OnvifScannerActivity;
import com.gallalio.android.WebCam.Activities.ServerActivity;
import com.gallalio.android.WebCam.Activities.ServerNgActivity;
import com.gallalio.android.WebCam.Activities.VideoActivity;
import com.gallalio.android.WebCam.Activities.WebCamActivity;
import com.gallalio.android.WebCamPro.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera list (behind the licence check, which refuses once the looper runs): add, edit,
 * delete, search, open, own camera, QR scan and the ONVIF entry points.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {

    private static final String[] PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void saved(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putString("pref_stream_list", json).commit();
    }

    private static JSONArray stored() throws Exception {
        return new JSONArray(RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).getString("pref_stream_list", "[]"));
    }

    private static WebCamActivity start() {
        return Robolectric.buildActivity(WebCamActivity.class).setup().get();
    }

    private static WebCamActivity startWithThree() {
        saved("[{\"title\":\"Door\",\"url\":\"http://127.0.0.1:8081/video\",\"user\":\"admin\",\"passwd\":\"pw\",\"onvif\":\"\"},"
                + "{\"title\":\"Garden\",\"url\":\"rtsp://127.0.0.1:8554/live\",\"user\":\"\",\"passwd\":\"\",\"onvif\":\"\"},"
                + "{\"title\":\"Garage\",\"url\":\"rtmp://127.0.0.1/live/garage\",\"user\":\"\",\"passwd\":\"\",\"onvif\":\"\"}]");
        return start();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static EditText field(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The long-press menu of a visible row. */
    private static AlertDialog longPress(ListView list, int position) {
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        idle();
        return dialog();
    }

    private static void choose(AlertDialog menu, int position) {
        menu.getListView().performItemClick(null, position, position);
        idle();
    }

    /**
     * A context menu item as the list's long-press menu hands it over, at a visible position (no
     * menu opens on a long press while the search box is open).
     */
    private static RoboMenuItem contextItem(int itemId, int position) {
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    private static void search(WebCamActivity activity, String query, int expected) throws Exception {
        activity.optionsMenu.findItem(R.id.item_search).expandActionView();
        activity.searchView.setQuery(query, false);
        ListView list = activity.findViewById(android.R.id.list);
        // The filter runs on its own thread and publishes on the main looper.
        for (int i = 0; i < 200 && list.getAdapter().getCount() != expected; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void addCameraSavesItAndKeepsItAfterRestart() throws Exception {
        WebCamActivity activity = start();
        activity.findViewById(R.id.buttonAdd).performClick();
        AlertDialog dialog = dialog();
        field(dialog, R.id.editTextUrl).setText("http://127.0.0.1:8081/video");
        field(dialog, R.id.editTextUser).setText("admin");
        field(dialog, R.id.editTextPasswd).setText("secret");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        JSONObject entry = stored().getJSONObject(0);
        assertEquals("HTTP - 127.0.0.1:8081", entry.getString("title"));
        assertEquals("admin", entry.getString("user"));
        assertEquals("secret", entry.getString("passwd"));
        assertEquals(1, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());

        WebCamActivity again = start();
        ListView list = again.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("HTTP - 127.0.0.1:8081", again.streamAdapter.getEntry(0).title);

        // A host name that URI cannot parse still names the camera.
        again.findViewById(R.id.buttonAdd).performClick();
        AlertDialog second = dialog();
        field(second, R.id.editTextUrl).setText("http://my_cam:8081/video");
        click(second, DialogInterface.BUTTON_POSITIVE);
        assertTrue(stored().toString(), stored().toString().contains("\"title\":\"HTTP - my_cam:8081\""));
    }

    @Test
    public void badUrlIsRefusedAndTheDialogStays() throws Exception {
        WebCamActivity activity = start();
        activity.findViewById(R.id.buttonAdd).performClick();
        AlertDialog dialog = dialog();
        for (String bad : new String[] { "http://bad host/video", "127.0.0.1:8081", "rtsp:nohost", "" }) {
            field(dialog, R.id.editTextUrl).setText(bad);
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            assertTrue(bad, dialog.getWindow().getDecorView().isAttachedToWindow());
            assertEquals(bad, 0, stored().length());
        }
        field(dialog, R.id.editTextUrl).setText("rtsp://127.0.0.1:8554/live");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, stored().length());
        assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());
    }

    @Test
    public void editAndDeleteFromTheLongPressMenu() throws Exception {
        WebCamActivity activity = startWithThree();
        ListView list = activity.findViewById(android.R.id.list);
        // A long press shows the menu titled with the entry; ONVIF options only for an ONVIF entry.
        AlertDialog menu = longPress(list, 1);
        assertEquals("Garden", shadowOf(menu).getTitle().toString());
        assertEquals(2, menu.getListView().getAdapter().getCount());
        choose(menu, 0);
        AlertDialog dialog = dialog();
        assertEquals("Garden", field(dialog, R.id.editTextTitle).getText().toString());
        assertEquals("rtsp://127.0.0.1:8554/live", field(dialog, R.id.editTextUrl).getText().toString());
        field(dialog, R.id.editTextTitle).setText("Back garden");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, stored().length());
        assertEquals("Back garden", stored().getJSONObject(1).getString("title"));
        assertEquals("Back garden", activity.streamAdapter.getEntry(1).title);

        choose(longPress(list, 0), 1);
        AlertDialog ask = dialog();
        assertEquals(activity.getString(R.string.del_prompt, "Door"), shadowOf(ask).getMessage().toString());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, stored().length());
        assertEquals("Back garden", stored().getJSONObject(0).getString("title"));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void searchFiltersByTitleAndUrlAndEditDeleteActOnTheTouchedEntry() throws Exception {
        WebCamActivity activity = startWithThree();
        ListView list = activity.findViewById(android.R.id.list);
        search(activity, "rtmp", 1);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Garage", activity.streamAdapter.getEntry(0).title);
        search(activity, "GAR", 2);
        assertEquals(2, list.getAdapter().getCount());

        // Visible row 1 is "Garage", the third stored entry: edit and delete act on it.
        assertTrue(activity.onContextItemSelected(contextItem(R.id.item_edit, 1)));
        AlertDialog edit = dialog();
        assertEquals("Garage", field(edit, R.id.editTextTitle).getText().toString());
        field(edit, R.id.editTextTitle).setText("Garage door");
        click(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Garage door", stored().getJSONObject(2).getString("title"));
        assertEquals("Garden", stored().getJSONObject(1).getString("title"));
        assertEquals(2, list.getAdapter().getCount());

        assertTrue(activity.onContextItemSelected(contextItem(R.id.item_del, 1)));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        JSONArray left = stored();
        assertEquals(2, left.length());
        assertEquals("Door", left.getJSONObject(0).getString("title"));
        assertEquals("Garden", left.getJSONObject(1).getString("title"));
        search(activity, "GAR", 1);
        assertEquals("Garden", activity.streamAdapter.getEntry(0).title);
    }

    @Test
    public void tapOpensTheViewerForTheScheme() {
        WebCamActivity activity = startWithThree();
        ListView list = activity.findViewById(android.R.id.list);
        ShadowActivity shadow = shadowOf(activity);

        list.performItemClick(null, 0, 0);
        Intent http = shadow.getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), http.getComponent().getClassName());
        assertEquals("Door", http.getStringExtra("title"));
        assertEquals("http://127.0.0.1:8081/video", http.getStringExtra("url"));
        assertEquals("admin", http.getStringExtra("user"));
        assertEquals("pw", http.getStringExtra("passwd"));

        list.performItemClick(null, 1, 1);
        Intent rtsp = shadow.getNextStartedActivity();
        assertEquals(LiveVideoActivity.class.getName(), rtsp.getComponent().getClassName());
        assertEquals("rtsp://127.0.0.1:8554/live", rtsp.getStringExtra("url"));
        list.performItemClick(null, 2, 2);
        assertEquals(LiveVideoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraButtonAsksPermissionsThenStartsTheServerOfTheChosenApi() {
        WebCamActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.buttonCamera).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        shadow.clearNextStartedActivities();

        // Denied: the base activity's prompt; granted: the Camera2 server.
        activity.onRequestPermissionsResult(200, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_denied), shadowOf(dialog()).getMessage().toString());
        assertNull(shadow.getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(200, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(ServerNgActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("camera_api", "1").commit();
        activity.findViewById(R.id.buttonCamera).performClick();
        assertEquals(ServerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootStartStartsTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Intent boot = new Intent(RuntimeEnvironment.getApplication(), WebCamActivity.class).putExtra("_from_boot_receiver", true);
        WebCamActivity booted = Robolectric.buildActivity(WebCamActivity.class, boot).setup().get();
        assertEquals(ServerNgActivity.class.getName(), shadowOf(booted).getNextStartedActivity().getComponent().getClassName());

        // Already open: the receiver's intent arrives through onNewIntent.
        ActivityController<WebCamActivity> open = Robolectric.buildActivity(WebCamActivity.class).setup();
        assertNull(shadowOf(open.get()).getNextStartedActivity());
        open.newIntent(boot);
        assertEquals(ServerNgActivity.class.getName(), shadowOf(open.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanButtonAndScanResults() throws Exception {
        WebCamActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // No scanner app: the code's own prompt.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.buttonScan).performClick();
        assertEquals(activity.getString(R.string.require_barmaker), shadowOf(dialog()).getMessage().toString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // A scanned share code opens the stream dialog filled in.
        activity.findViewById(R.id.buttonScan).performClick();
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals("BarMaker.Scanner", scan.intent.getAction());
        assertEquals(1, scan.requestCode);
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT,
                "{\"title\":\"Shared\",\"url\":\"http://127.0.0.1:8081/video\",\"user\":\"u\",\"password\":\"p\"}"));
        AlertDialog dialog = dialog();
        assertEquals("Shared", field(dialog, R.id.editTextTitle).getText().toString());
        assertEquals("http://127.0.0.1:8081/video", field(dialog, R.id.editTextUrl).getText().toString());
        assertEquals("p", field(dialog, R.id.editTextPasswd).getText().toString());

        // The dialog's scan button fills the box that has the focus.
        EditText user = field(dialog, R.id.editTextUser);
        user.requestFocus();
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.qr_input_box_prompt), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult input = shadow.getNextStartedActivityForResult();
        assertEquals(3, input.requestCode);
        shadow.receiveResult(input.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, "viewer"));
        assertEquals("viewer", user.getText().toString());
        assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("viewer", stored().getJSONObject(0).getString("user"));
    }

    @Test
    public void onvifButtonOpensLoginAndTheScannerFillsHostAndPort() {
        WebCamActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.buttonOnvif).performClick();
        AlertDialog login = dialog();
        assertEquals("", field(login, R.id.editTextHost).getText().toString());
        click(login, DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult scanner = shadow.getNextStartedActivityForResult();
        assertEquals(OnvifScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals(2, scanner.requestCode);

        shadow.receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("name", "cam")
                .putExtra("url", "http://127.0.0.1:8899/onvif/device_service"));
        AlertDialog filled = dialog();
        assertEquals("127.0.0.1", field(filled, R.id.editTextHost).getText().toString());
        assertEquals("8899", field(filled, R.id.editTextPort).getText().toString());
    }
}
