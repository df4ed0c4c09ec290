package com.gallalio.android.WebCam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.gallalio.android.WebCam.Activities.OnvifScannerActivity;
import com.gallalio.android.WebCam.Activities.WebCamActivity;
import com.gallalio.android.WebCamPro.R;

import java.util.function.BooleanSupplier;

import onvif.device.OnvifCamera;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ONVIF against the stand-in camera on 127.0.0.1: log in and add its stream, scan the network
 * (WS-Discovery on loopback), read and write the encoder options.
 */
@RunWith(RobolectricTestRunner.class)
public class OnvifTest {

    private OnvifCamera camera;

    @Before
    public void startCamera() throws Exception {
        camera = new OnvifCamera();
        camera.start(0);
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    /** Runs the main looper until the condition holds (the requests run on a background thread). */
    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void set(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    /** The ONVIF button, the login dialog filled in and OK; returns the dialog the answer opens. */
    private AlertDialog login(WebCamActivity activity, String passwd) throws Exception {
        activity.findViewById(R.id.buttonOnvif).performClick();
        AlertDialog login = dialog();
        set(login, R.id.editTextHost, "127.0.0.1");
        set(login, R.id.editTextPort, Integer.toString(camera.getPort()));
        set(login, R.id.editTextUser, "admin");
        set(login, R.id.editTextPasswd, passwd);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.retrieving_onvif_camera), ShadowToast.getTextOfLatestToast());
        await(() -> ShadowDialog.getLatestDialog() != login);
        return dialog();
    }

    @Test
    public void loginAddsTheCameraStream() throws Exception {
        WebCamActivity activity = Robolectric.buildActivity(WebCamActivity.class).setup().get();
        AlertDialog stream = login(activity, "admin");
        assertEquals("ONVIF - 127.0.0.1 MainStream", text(stream, R.id.editTextTitle));
        assertEquals("rtsp://127.0.0.1:8554/live", text(stream, R.id.editTextUrl));
        assertEquals("admin", text(stream, R.id.editTextPasswd));
        stream.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject entry = new JSONArray(activity.getSharedPreferences("pref", 0).getString("pref_stream_list", "[]")).getJSONObject(0);
        assertEquals("rtsp://127.0.0.1:8554/live", entry.getString("url"));
        assertEquals("127.0.0.1:" + camera.getPort(), entry.getString("onvif"));
        assertEquals(1, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void wrongPasswordAndNoMediaServiceShowTheError() throws Exception {
        WebCamActivity activity = Robolectric.buildActivity(WebCamActivity.class).setup().get();
        AlertDialog error = login(activity, "wrong");
        String message = shadowOf(error).getMessage().toString();
        assertTrue(message, message.startsWith(activity.getString(R.string.onvif_error, "HTTP 400")));
        assertTrue(message, message.contains("not authorized"));
        // Edit reopens the login filled in, to correct the password.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = dialog();
        assertEquals("127.0.0.1", text(again, R.id.editTextHost));
        assertEquals(Integer.toString(camera.getPort()), text(again, R.id.editTextPort));
        assertEquals("wrong", text(again, R.id.editTextPasswd));

        camera.mediaService = false;
        assertEquals(activity.getString(R.string.onvif_error, "no media service"),
                shadowOf(login(activity, "admin")).getMessage().toString());
    }

    @Test
    public void scanListsTheCameraAndATapReturnsIt() throws Exception {
        camera.startDiscovery();
        ActivityController<OnvifScannerActivity> controller = Robolectric.buildActivity(OnvifScannerActivity.class).setup();
        OnvifScannerActivity scanner = controller.get();
        try {
            ListView list = scanner.findViewById(android.R.id.list);
            await(() -> list.getAdapter().getCount() == 1);
            list.performItemClick(null, 0, 0);
            assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
            Intent result = shadowOf(scanner).getResultIntent();
            assertEquals("StandInCamera", result.getStringExtra("name"));
            assertEquals(camera.getDeviceServiceUrl(), result.getStringExtra("url"));
            assertTrue(scanner.isFinishing());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void encoderOptionsAreReadAndWritten() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putString("pref_stream_list",
                "[{\"title\":\"Cam\",\"url\":\"rtsp://127.0.0.1:8554/live\",\"user\":\"admin\",\"passwd\":\"admin\",\"onvif\":\"127.0.0.1:"
                        + camera.getPort() + "\"}]").commit();
        WebCamActivity activity = Robolectric.buildActivity(WebCamActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = dialog();
        assertEquals(3, menu.getListView().getAdapter().getCount());
        menu.getListView().performItemClick(null, 2, 2);
        await(() -> ShadowDialog.getLatestDialog() != menu);

        AlertDialog options = dialog();
        android.view.ViewParent parent = options.findViewById(R.id.sp_encoder).getParent();
        while (!(parent instanceof OnvifOptionsView)) parent = parent.getParent();
        OnvifOptionsView view = (OnvifOptionsView) parent;
        assertEquals("H264", view.encoderSpinner.getSelectedItem());
        assertEquals("1280 x 720", view.resolutionSpinner.getSelectedItem().toString());
        assertEquals("Main", view.profileSpinner.getSelectedItem());
        assertEquals(25, view.framerateSpinner.getSelectedItem());
        assertEquals("2048", view.bitrateEdit.getText().toString());

        view.resolutionSpinner.setSelection(2);
        view.framerateSpinner.setSelection(14);
        view.bitrateEdit.setText("4096");
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.getString(R.string.onvif_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1920, camera.width);
        assertEquals(1080, camera.height);
        assertEquals(15, camera.frameRate);
        assertEquals(4096, camera.bitrate);
        assertEquals("H264", camera.encoding);
    }
}
