package app.webcam;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.gallalio.android.WebCam.Activities.ServerActivity;
import com.gallalio.android.WebCam.Activities.WebCamActivity;
import com.gallalio.android.WebCamPro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.net.Socket;
import java.time.Duration;

import static app.webcam.IpCameraServerTest.AUTH;
import static app.webcam.IpCameraServerTest.assertRedBlue;
import static app.webcam.IpCameraServerTest.exchange;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Camera API 1 server screen, with Robolectric's Camera fed by the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {
    private ActivityController<ServerActivity> controller;

    @Before
    public void start() throws Exception {
        IpCameraServerTest.useRedBluePicture();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("camera_api", "1").commit();
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        System.clearProperty("camera.image");
    }

    @Test
    public void cameraApi1OpensServerActivityThatServesTheCamera() throws Exception {
        WebCamActivity list = Robolectric.buildActivity(WebCamActivity.class).setup().get();
        list.findViewById(R.id.buttonCamera).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(ServerActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(ServerActivity.class, started).setup();
        byte[] reply = exchange("GET /snapshot.jpg HTTP/1.0\r\n" + AUTH + "\r\n", -1);
        String text = new String(reply, "ISO-8859-1");
        assertTrue(text, text.startsWith("HTTP/1.0 200 OK") && text.contains("Content-Type: image/jpeg"));
        int body = text.indexOf("\r\n\r\n") + 4;
        BufferedImage image = assertRedBlue(java.util.Arrays.copyOfRange(reply, body, reply.length));
        assertEquals(640, image.getWidth());
    }

    @Test
    public void sizeAndFrameRateChosenThenSwitchAndFlash() throws Exception {
        controller = Robolectric.buildActivity(ServerActivity.class).setup();
        ServerActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.item_image_size);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1280x720", sizes.getListView().getAdapter().getItem(0));
        shadowOf(sizes).clickOnItem(0);
        assertEquals(1280, ((Camera) activity.cameraHolder.camera).getParameters().getPreviewSize().width);
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(activity).clickMenuItem(R.id.item_framerate);
        AlertDialog rates = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("15 FPS Max", rates.getListView().getAdapter().getItem(0));
        shadowOf(rates).clickOnItem(0);
        int[] fps = new int[2];
        ((Camera) activity.cameraHolder.camera).getParameters().getPreviewFpsRange(fps);
        assertArrayEquals(new int[] {15000, 15000}, fps);
        assertEquals(15000, activity.preferences.getInt("server_last_camera_fps_upper", 0));
        shadowOf(Looper.getMainLooper()).idle();

        try (Socket video = new Socket("127.0.0.1", 8081)) {
            video.getOutputStream().write(("GET /video HTTP/1.0\r\n" + AUTH + "\r\n").getBytes());
            for (int i = 0; i < 100 && !activity.cameraHolder.isActive(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            assertEquals(1280, activity.cameraWidth);
            shadowOf(activity).clickMenuItem(R.id.item_flash_on_off);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFlashOn());
            shadowOf(activity).clickMenuItem(R.id.item_switch_webcam);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, activity.cameraId);
            assertEquals(1, shadowOf((Camera) activity.cameraHolder.camera).getLastOpenedCameraId());
        }
        controller.pause().stop();
        assertEquals(1280, activity.preferences.getInt("server_last_camera_width", 0));
        assertEquals(1, activity.preferences.getInt("server_last_camera_id", 0));
        controller.destroy();
        controller = null;
    }
}
