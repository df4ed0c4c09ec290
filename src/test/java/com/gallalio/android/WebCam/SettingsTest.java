package com.gallalio.android.WebCam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallalio.android.WebCam.Activities.ServerNgActivity;
import com.gallalio.android.WebCam.Activities.SettingsActivity;
import com.gallalio.android.WebCam.Activities.VideoOverlayActivity;
import com.gallalio.android.WebCam.Activities.WebCamActivity;
import com.gallalio.android.WebCam.PrefFragment.EncoderFragment;
import com.gallalio.android.WebCam.PrefFragment.FTPFragment;
import com.gallalio.android.WebCam.PrefFragment.MailFragment;
import com.gallalio.android.WebCam.PrefFragment.PicturePickerPreference;
import com.gallalio.android.common.about.AboutActivity;
import com.gallalio.android.WebCamPro.R;

import app.webcam.SmtpServer;

import org.apache.ftpserver.FtpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.webcam.listeners.ActivityDialogClickListener;
import app.webcam.listeners.ServerDialogClickListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void opensFromCameraListAndServerScreenAndScrollsToKey() {
        WebCamActivity list = Robolectric.buildActivity(WebCamActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.item_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        ServerNgActivity server = Robolectric.buildActivity(ServerNgActivity.class).get();
        new ServerDialogClickListener(server, 3).onClick(null, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(server).getNextStartedActivity().getComponent().getClassName());
        new ActivityDialogClickListener(server, 2).onClick(null, 0);
        Intent toKey = shadowOf(server).getNextStartedActivity();
        assertEquals("rtmp_addr_mgr", toKey.getStringExtra("_extra_scroll_to_key"));

        // Opened plainly the screen starts at the top; with the extra the address manager is in view.
        assertFalse(shown(screen(open(new Intent())), "rtmp_addr_mgr"));
        PreferenceFragmentCompat main = screen(open(toKey));
        assertTrue(shown(main, "rtmp_addr_mgr"));
        assertTrue(((LinearLayoutManager) main.getListView().getLayoutManager()).findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void editsValuesWithTheCodesValidatorsAndSummaries() {
        SettingsActivity activity = open(new Intent());
        PreferenceFragmentCompat main = screen(activity);

        edit(main, "Port", "70000");
        assertEquals(activity.getString(R.string.invalid_value), ShadowToast.getTextOfLatestToast());
        assertEquals("8081", prefs.getString("Port", null));
        edit(main, "Port", "9090");
        assertEquals("9090", prefs.getString("Port", null));
        assertEquals("9090", main.findPreference("Port").getSummary().toString());

        edit(main, "hostname", "My Phone");
        assertEquals("My Phone => my-phone.local", main.findPreference("hostname").getSummary().toString());
        edit(main, "PageTitle", "Door");
        assertEquals("Door", main.findPreference("PageTitle").getSummary().toString());
        edit(main, "each_segment_length", "x");
        assertEquals("0", prefs.getString("each_segment_length", null));

        pick(main, "multi_cam_overlay", 9);
        assertFalse(main.findPreference("pip_size").isEnabled());
        assertFalse(main.findPreference("pip_padding").isEnabled());
        pick(main, "multi_cam_overlay", 2);
        assertTrue(main.findPreference("pip_size").isEnabled());
        pick(main, "mp4_format", 1);
        assertEquals("HEVC", main.findPreference("mp4_format").getSummary().toString());
        assertEquals("1", prefs.getString("mp4_format", null));

        // Start on boot needs the overlay permission: Cancel leaves it off, OK leads to its system
        // settings page.
        main.findPreference("Start_on_boot").performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prefs.getBoolean("Start_on_boot", false));
        main.findPreference("Start_on_boot").performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.require_alert_permission), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent permission = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        assertEquals("package:" + activity.getPackageName(), permission.getDataString());
    }

    @Test
    public void saveFolderIsPickedGrantedAndShownReadably() {
        standin.storage.ExternalStorageStandIn.register();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Cam").mkdirs());
        SettingsActivity activity = open(new Intent());
        PreferenceFragmentCompat main = screen(activity);
        main.findPreference("save_to_sdcard").performClick();
        main.findPreference("sdcard_path").performClick();
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:DCIM/Cam");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        assertEquals(tree.toString(), prefs.getString("sdcard_path_uri", null));
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Cam",
                main.findPreference("sdcard_path").getSummary().toString());
        // Reopened, the settings find the folder again.
        assertEquals(main.findPreference("sdcard_path").getSummary().toString(),
                screen(open(new Intent())).findPreference("sdcard_path").getSummary().toString());
    }

    @Test
    public void subScreensOpenFromTheirEntries() {
        SettingsActivity activity = open(new Intent());
        screen(activity).findPreference("encoder_settings").performClick();
        idle();
        PreferenceFragmentCompat encoder = screen(activity);
        assertTrue(encoder instanceof EncoderFragment);
        assertEquals("2", encoder.findPreference("server_bitrate").getSummary().toString());
        encoder.findPreference("custom_server_bitrate").performClick();
        edit(encoder, "server_bitrate", "0");
        assertEquals(activity.getString(R.string.invalid_value), ShadowToast.getTextOfLatestToast());
        edit(encoder, "server_bitrate", "4.5");
        assertEquals("4.5", prefs.getString("server_bitrate", null));

        assertTrue(activity.onSupportNavigateUp());
        screen(activity).findPreference("ftp_settings").performClick();
        idle();
        PreferenceFragmentCompat ftp = screen(activity);
        assertTrue(ftp instanceof FTPFragment);
        // The FTP address dialog's Scan button asks the scanner app; its text becomes the address.
        ftp.findPreference("ftp_url").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent scan = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("BarMaker.Scanner", scan.getAction());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, "ftp://127.0.0.1/cam"));
        assertEquals("ftp://127.0.0.1/cam", prefs.getString("ftp_url", null));
        assertEquals("ftp://127.0.0.1/cam", ftp.findPreference("ftp_url").getSummary().toString());
        activity.onSupportNavigateUp();
        screen(activity).findPreference("mail_settings").performClick();
        idle();
        assertTrue(screen(activity) instanceof MailFragment);
        activity.onSupportNavigateUp();
        screen(activity).findPreference("video_overlay").performClick();
        assertEquals(VideoOverlayActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ftpAddressDialogKeepsItsTextWhenTheScreenTurns() {
        org.robolectric.android.controller.ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        screen(screen.get()).findPreference("ftp_settings").performClick();
        idle();
        screen(screen.get()).findPreference("ftp_url").performClick();
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) before.findViewById(android.R.id.edit)).setText("ftp://10.0.0.2/");
        screen.recreate();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        assertEquals("ftp://10.0.0.2/", ((EditText) dialog.findViewById(android.R.id.edit)).getText().toString());
    }

    @Test
    public void ftpVerifyReachesLocalServerAndShowsReplyCode() throws Exception {
        File home = tmp.newFolder("ftp");
        FtpServer server = app.webcam.MotionUploadTest.ftpServer(home);
        try {
            prefs.edit().putString("ftp_url", "ftp://127.0.0.1:" + ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort() + "/cam")
                    .putString("ftp_user", "cam").putString("ftp_password", "secret").commit();
            SettingsActivity activity = open(new Intent());
            screen(activity).findPreference("ftp_settings").performClick();
            idle();
            PreferenceFragmentCompat ftp = screen(activity);
            ftp.findPreference("verify_ftp_server").performClick();
            assertEquals(activity.getString(R.string.ftp_server_ok), resultMessage());
            assertTrue(new File(home, "cam/USBCamera").isDirectory());

            edit(ftp, "ftp_password", "wrong");
            ftp.findPreference("verify_ftp_server").performClick();
            assertEquals(activity.getString(R.string.ftp_server_error) + " 530", resultMessage());
        } finally {
            server.stop();
        }
    }

    @Test
    public void testMailReachesLocalServer() throws Exception {
        Object mail = SmtpServer.start();
        try {
            prefs.edit().putString("mail_address", "owner@example.org").putString("mail_smtp_server", "127.0.0.1")
                    .putString("mail_smtp_server_port", SmtpServer.port(mail))
                    .putString("mail_smtp_user", "cam").putString("mail_smtp_password", "secret").commit();
            SettingsActivity activity = open(new Intent());
            screen(activity).findPreference("mail_settings").performClick();
            idle();
            screen(activity).findPreference("verify_smtp_settings").performClick();
            assertEquals(activity.getString(R.string.mail_sending_ok), resultMessage());
            Object[] received = (Object[]) SmtpServer.call(mail, "getReceivedMessages");
            assertEquals(1, received.length);
            assertEquals(activity.getString(R.string.mail_notify_title) + " " + Build.MODEL, SmtpServer.call(received[0], "getSubject"));
        } finally {
            SmtpServer.stop(mail);
        }
    }

    @Test
    public void videoOverlayChecksDateFormatAndPicksFontGpsAndWatermark() throws Exception {
        VideoOverlayActivity activity = Robolectric.buildActivity(VideoOverlayActivity.class).setup().get();
        PreferenceFragmentCompat overlay = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertEquals("yyyy-MM-dd E HH:mm:ss", overlay.findPreference("custom_dt_format").getSummary().toString());
        edit(overlay, "custom_dt_format", "yyyy-qq");
        assertEquals(activity.getString(R.string.invalid_date_format), ShadowToast.getTextOfLatestToast());
        assertEquals("yyyy-MM-dd E HH:mm:ss", prefs.getString("custom_dt_format", null));
        edit(overlay, "custom_dt_format", "HH:mm");
        assertEquals("HH:mm", overlay.findPreference("custom_dt_format").getSummary().toString());
        assertEquals("#FFFFFFFF", overlay.findPreference("text_color").getSummary().toString());

        overlay.findPreference("text_font").performClick();
        ListView fonts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        fonts.performItemClick(null, 3, 3);
        idle();
        assertEquals("serif", prefs.getString("text_font", null));
        assertEquals("serif", overlay.findPreference("text_font").getSummary().toString());

        // GPS on asks for the location permission; a denial turns it off again with a toast.
        overlay.findPreference("display_gps_location").performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(((TwoStatePreference) overlay.findPreference("display_gps_location")).isChecked());
        assertEquals(activity.getString(R.string.gps_disable_by_permission), ShadowToast.getTextOfLatestToast());

        // The watermark picture is picked (request 5) and copied to the app's watermark file.
        File picture = tmp.newFile("logo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        overlay.findPreference("watermark_picker").performClick();
        Intent image = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, image.getAction());
        shadowOf(activity).receiveResult(image, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(picture.length(), PicturePickerPreference.getWatermarkFile(activity).length());
    }

    @Test
    public void aboutOpensAboutActivityWithItsExtrasAndButtons() {
        SettingsActivity activity = open(new Intent());
        screen(activity).findPreference("app_about").performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals(activity.getString(R.string.app_name), ((TextView) screen.findViewById(R.id.textView_app)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.textView_ver)).getText().toString().contains("1.0"));
        screen.findViewById(R.id.button_sina).performClick();
        assertEquals("market://details?id=" + screen.getPackageName(), shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.button_no).performClick();
        assertTrue(screen.isFinishing());
    }

    private static SettingsActivity open(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static PreferenceFragmentCompat screen(SettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private static boolean shown(PreferenceFragmentCompat fragment, String key) {
        idle();
        RecyclerView list = fragment.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        return list.findViewHolderForAdapterPosition(position) != null;
    }

    /** Opens the preference's dialog, types the text and presses OK, as a user does. */
    private static void edit(PreferenceFragmentCompat fragment, String key, String text) {
        Dialog dialog = openDialog(fragment, key);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** Opens the list preference's dialog and taps the entry at index. */
    private static void pick(PreferenceFragmentCompat fragment, String key, int index) {
        ListView entries = ((androidx.appcompat.app.AlertDialog) openDialog(fragment, key)).getListView();
        entries.performItemClick(null, index, index);
        idle();
    }

    private static Dialog openDialog(PreferenceFragmentCompat fragment, String key) {
        fragment.findPreference(key).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return dialog.getDialog();
    }

    /** Runs the main looper until the background check has shown its result dialog. */
    private static String resultMessage() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == progress; i++) {
            Thread.sleep(50);
            idle();
        }
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
