package app.webcam;

import android.Manifest;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.gallalio.android.WebCam.Activities.ServerNgActivity;
import com.gallalio.android.WebCamPro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import standin.media.MediaStoreStandIn;
import standin.storage.ExternalStorageStandIn;

import javax.imageio.ImageIO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server's remote control, snapshot, archive, talk-back and audio endpoints, over real sockets. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    static final int PORT = 18085;
    static final String AUTH = "Authorization: Basic YWRtaW46YWRtaW4=\r\n";
    private ActivityController<ServerNgActivity> controller;

    @Before
    public void start() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("Port", "" + PORT).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ExternalStorageStandIn.register();
        controller = Robolectric.buildActivity(ServerNgActivity.class).setup();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    @Test
    public void remoteControlEndpoints() throws Exception {
        ServerNgActivity activity = controller.get();
        assertEquals("0", body(get("/get_motion_status")));
        assertTrue(body(get("/size")).contains("<strong>640x480</strong>"));
        assertEquals("", body(get("/size0")));
        assertTrue(body(get("/size")).contains("<strong>1280x720</strong>"));
        assertEquals(activity.getString(R.string.send_cmd_failed), body(get("/sizex")));
        idle(300);
        assertEquals("", body(get("/light")));
        assertEquals("", body(get("/camswitch")));
        assertEquals("", body(get("/toggle_motion")));
        idle(100);
        assertEquals("-1", body(get("/get_motion_status")));
        assertEquals(activity.getString(R.string.not_available_when_motion_detection_on), body(get("/light")));
        // One client may steer the camera; with two viewers connected each command is refused.
        try (Socket one = video(); Socket two = video()) {
            for (String path : new String[] {"/light", "/camswitch", "/size1"}) {
                assertEquals(activity.getString(R.string.more_than_one_client), body(get(path)));
            }
        }
    }

    @Test
    public void screenButtonsShowClientsUrlsAndQrCode() throws Exception {
        ServerNgActivity activity = controller.get();
        try (Socket viewer = new Socket("127.0.0.1", PORT)) {
            viewer.getOutputStream().write(("GET /video HTTP/1.0\r\n" + AUTH + "User-Agent: viewer/2\r\n\r\n").getBytes());
            viewer.getInputStream().read(new byte[64]);
            idle(100);
            assertEquals(activity.getString(R.string.client, 1), ((TextView) activity.findViewById(R.id.textViewClient)).getText().toString());
            activity.findViewById(R.id.buttonClient).performClick();
            AlertDialog clients = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(clients.isShowing());
            shadowOf(clients).clickOnItem(0);
            idle(100);
            assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog()), texts(ShadowAlertDialog.getLatestAlertDialog()).contains("viewer/2"));
        }
        activity.findViewById(R.id.buttonConnect).performClick();
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(":" + PORT));
        activity.findViewById(R.id.buttonQRCode).performClick();
        AlertDialog urls = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(urls).getItems()[0]).contains("http://"));
        shadowOf(urls).clickOnItem(0);
        idle(100);
        ImageView qr = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imageQR);
        assertTrue(qr.getDrawable() != null);
    }

    private static String texts(AlertDialog dialog) {
        StringBuilder all = new StringBuilder();
        android.widget.ListView list = dialog.getListView();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            all.append(list.getAdapter().getItem(i));
        }
        return all.toString();
    }

    @Test
    public void rotationAcrossAxesIsRefusedWhileClientsAreConnected() throws Exception {
        ServerNgActivity activity = controller.get();
        try (Socket viewer = video()) {
            idle(100);
            assertTrue(shadowOf(activity).clickMenuItem(R.id.item_rotate_90));
            assertEquals(activity.getString(R.string.client_connected_cannot_control), ShadowToast.getTextOfLatestToast());
            assertEquals(android.view.Surface.ROTATION_0, activity.cameraRotation);
            assertTrue(shadowOf(activity).clickMenuItem(R.id.item_rotate_180));
            assertEquals(android.view.Surface.ROTATION_180, activity.cameraRotation);
            assertTrue(body(get("/serverinfo")).contains("MJPEG"));
        }
        for (int i = 0; i < 50 && activity.server.hasClients(); i++) {
            idle(20);
        }
        assertTrue(shadowOf(activity).clickMenuItem(R.id.item_rotate_270));
        assertEquals(android.view.Surface.ROTATION_270, activity.cameraRotation);
    }

    @Test
    public void snapshotToStorageAndArchives() throws Exception {
        // The page's snapshot button is pressed while its viewer keeps the camera running.
        Socket viewer = video();
        String reply = body(get("/getsnapshot"));
        String name = reply.substring(reply.indexOf("IPC_"));
        assertEquals(controller.get().getString(R.string.snapshot) + " " + name, reply);
        assertTrue(name, name.matches("IPC_[-0-9.]+\\.jpg"));
        byte[] jpeg = new byte[0];
        for (int i = 0; i < 50 && (jpeg.length < 2 || jpeg[0] != (byte) 0xff || jpeg[1] != (byte) 0xd8); i++) {
            idle(40);
            byte[] file = exchange("GET /get/" + name + " HTTP/1.0\r\n" + AUTH + "\r\n", -1);
            String head = new String(file, StandardCharsets.ISO_8859_1);
            assertTrue(head, head.startsWith("HTTP/1.0 200 OK") && head.contains("Content-Type: image/jpeg"));
            jpeg = Arrays.copyOfRange(file, head.indexOf("\r\n\r\n") + 4, file.length);
        }
        assertEquals(640, ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth());
        viewer.close();
        assertTrue(body(get("/getarchives")).contains("<a href=\"/get/" + name + "\""));
        String range = request("GET /get/" + name + " HTTP/1.0\r\n" + AUTH + "Range: bytes=2-11\r\n\r\n");
        assertTrue(range, range.startsWith("HTTP/1.0 206 Partial Content") && range.contains("Content-Range:bytes 2-11/" + jpeg.length + "\r\n"));
        assertEquals(new String(jpeg, 2, 10, StandardCharsets.ISO_8859_1), body(range));
        // An end past the file ends at its last byte.
        String open = request("GET /get/" + name + " HTTP/1.0\r\n" + AUTH + "Range: bytes=2-99999999\r\n\r\n");
        assertTrue(open, open.contains("Content-Range:bytes 2-" + (jpeg.length - 1) + "/" + jpeg.length + "\r\n"));
        assertEquals(new String(jpeg, 2, jpeg.length - 2, StandardCharsets.ISO_8859_1), body(open));
        String page = get("/media/IPS_1.mp4");
        assertTrue(page, page.contains("Content-Type: text/html") && page.contains("src=\"/get/IPS_1.mp4\"") && !page.contains("%%"));
    }

    @Test
    public void snapshotIntoTheChosenFolderIsServed() throws Exception {
        // The folder picked in the settings, stored and granted as the picker's result handler does;
        // the server screen takes it up when it comes back to the front.
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Cam");
        assertTrue(folder.mkdirs());
        android.net.Uri tree = android.provider.DocumentsContract.buildTreeDocumentUri(ExternalStorageStandIn.AUTHORITY, "primary:DCIM/Cam");
        controller.get().getContentResolver().takePersistableUriPermission(tree, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("save_to_sdcard", true).putString("sdcard_path_uri", tree.toString()).commit();
        controller.pause().stop().start().resume();
        try (Socket viewer = video()) {
            String reply = body(get("/getsnapshot"));
            File saved = new File(folder, reply.substring(reply.indexOf("IPC_")));
            byte[] jpeg = new byte[0];
            for (int i = 0; i < 50 && (jpeg.length < 2 || jpeg[jpeg.length - 1] != (byte) 0xd9); i++) {
                idle(40);
                jpeg = saved.exists() ? java.nio.file.Files.readAllBytes(saved.toPath()) : jpeg;
            }
            assertEquals(640, ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth());
            assertEquals(new String(jpeg, StandardCharsets.ISO_8859_1), body(get("/get/" + saved.getName())));
            assertTrue(body(get("/getarchives")).contains("<a href=\"/get/" + saved.getName() + "\""));
        }
    }

    @Test
    public void snapshotLocationSouthAndWestKeepsItsPosition() throws Exception {
        File jpeg = File.createTempFile("snapshot", ".jpg");
        jpeg.deleteOnExit();
        ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        android.location.Location location = new android.location.Location("gps");
        location.setLatitude(-33.5);
        location.setLongitude(-70.25);
        AppUtils.writeExifToFile(jpeg.getPath(), location);
        float[] latLong = new float[2];
        assertTrue(new android.media.ExifInterface(jpeg.getPath()).getLatLong(latLong));
        assertEquals(-33.5, latLong[0], 1e-4);
        assertEquals(-70.25, latLong[1], 1e-4);
    }

    @Test
    public void talkBackIsSavedAnsweredPlayedAndDeleted() throws Exception {
        File cache = controller.get().getCacheDir();
        String put = "PUT /put_voice HTTP/1.0\r\n" + AUTH + "Content-Type: audio/m4a\r\nContent-Length: ";
        assertEquals("", request(put + "100\r\n\r\n" + new String(new byte[100], StandardCharsets.ISO_8859_1)));
        assertEquals(0, cache.list((dir, name) -> name.endsWith(".m4a")).length);
        assertEquals("OK", body(request(put + "600\r\n\r\n" + new String(new byte[600], StandardCharsets.ISO_8859_1))));
        File[] saved = cache.listFiles((dir, name) -> name.endsWith(".m4a"));
        assertEquals(600, saved[0].length());
        for (int i = 0; i < 100 && saved[0].exists(); i++) {
            idle(20);
        }
        assertFalse(saved[0].exists());
    }

    @Test
    public void audioOutIsOggOpus() throws Exception {
        String reply = new String(exchange("GET /audio.opus HTTP/1.0\r\n" + AUTH + "\r\n", 2000), StandardCharsets.ISO_8859_1);
        assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK") && reply.contains("Content-Type:application/ogg\r\n"));
        assertTrue(reply, body(reply).startsWith("OggS") && reply.contains("OpusHead") && reply.contains("OpusTags"));
    }

    @Test
    public void recordingLeavesMp4AndAnnouncesItWhenFinished() throws Exception {
        // The buffer path, whose frames the phone's H.264 encoder stand-in copies through on the host.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hw_use_legacy_api", true).commit();
        ServerNgActivity activity = controller.get();
        try (Socket viewer = video()) {
            // The camera is running once the viewer receives pictures.
            viewer.setSoTimeout(20);
            for (int got = 0; got < 20000; ) {
                idle(20);
                try {
                    got += viewer.getInputStream().read(new byte[65536]);
                } catch (SocketTimeoutException e) {
                    // nothing yet
                }
            }
            activity.startRecording();
            assertTrue(activity.isRecordingActive());
            String path = activity.recorder.filePath;
            assertTrue(path, path.matches("DCIM/IPCamera/MD/IPS_[-0-9.]+\\.mp4"));
            android.net.Uri uri = activity.recorder.documentFile.getUri();
            idle(500);
            activity.stopRecordingNow();
            String saved = activity.getString(R.string.save) + "\"" + path + "\"";
            for (int i = 0; i < 100 && !saved.equals(ShadowToast.getTextOfLatestToast()); i++) {
                idle(20);
            }
            assertEquals(saved, ShadowToast.getTextOfLatestToast());
            // Robolectric's muxer writes the encoded samples as they come: at least one 640x480 frame.
            assertTrue(activity.getContentResolver().openFileDescriptor(uri, "r").getStatSize() >= 640 * 480 * 3 / 2);
        }
    }

    @Test
    public void optionsMenuItems() throws Exception {
        ServerNgActivity activity = controller.get();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean fit = activity.fitView;
        select(activity, R.id.item_fit_view);
        assertEquals(!fit, activity.fitView);

        select(activity, R.id.item_framerate);
        AlertDialog rates = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(rates).getItems();
        assertTrue(Arrays.toString(items), String.valueOf(items[0]).endsWith("FPS") || String.valueOf(items[0]).endsWith("FPS Max"));
        shadowOf(rates).clickOnItem(0);
        assertFalse(rates.isShowing());
        assertTrue(prefs.getInt("server_last_camera2_fps_upper", 0) > 0);

        // A new size is refused while a viewer is connected, and taken once it has gone.
        try (Socket viewer = video()) {
            idle(100);
            select(activity, R.id.item_image_size);
            AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(sizes).clickOnItem(Arrays.asList(shadowOf(sizes).getItems()).indexOf("1280x720"));
            assertEquals(activity.getString(R.string.client_connected_cannot_control), ShadowToast.getTextOfLatestToast());
            // The running camera's torch goes on and off.
            select(activity, R.id.item_flash_on_off);
            idle(100);
            assertTrue(activity.isFlashOn());
            select(activity, R.id.item_flash_on_off);
            idle(100);
            assertFalse(activity.isFlashOn());
        }
        for (int i = 0; i < 50 && activity.server.hasClients(); i++) {
            idle(20);
        }
        select(activity, R.id.item_image_size);
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sizes).clickOnItem(Arrays.asList(shadowOf(sizes).getItems()).indexOf("1280x720"));
        assertEquals(1280, activity.cameraWidth);

        String camera = activity.camera2Key;
        select(activity, R.id.item_switch_webcam);
        AlertDialog cameras = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.cameraList.size(), shadowOf(cameras).getItems().length);
        shadowOf(cameras).clickOnItem(activity.cameraList.size() - 1);
        idle(100);
        assertEquals(activity.cameraList.get(activity.cameraList.size() - 1).toString(), activity.camera2Key);
        assertFalse(camera.equals(activity.camera2Key));

        // The chosen microphone becomes the preferred input and is kept for the next start.
        android.media.AudioDeviceInfo usb = org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder().setType(android.media.AudioDeviceInfo.TYPE_USB_DEVICE).build();
        shadowOf(activity.getSystemService(android.media.AudioManager.class)).setInputDevices(java.util.Collections.singletonList(usb));
        select(activity, R.id.item_audio_in_routing);
        AlertDialog inputs = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, shadowOf(inputs).getItems().length);
        shadowOf(inputs).clickOnItem(1);
        assertEquals(usb, activity.preferredAudioDevice);
        assertEquals(android.media.AudioDeviceInfo.TYPE_USB_DEVICE, prefs.getInt("last_audio_input_device_type", 0));

        select(activity, R.id.item_enter_pip);
        assertTrue(activity.isInPictureInPictureMode());
        // The overlay screen's result 1 reloads the OSD settings.
        select(activity, R.id.item_video_overlay);
        org.robolectric.shadows.ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(com.gallalio.android.WebCam.Activities.VideoOverlayActivity.class.getName(), overlay.intent.getComponent().getClassName());
        assertEquals(1, overlay.requestCode);
        prefs.edit().putString("text_custom", "Gate 3").commit();
        shadowOf(activity).receiveResult(overlay.intent, android.app.Activity.RESULT_OK, null);
        assertEquals("Gate 3", activity.customText);
    }

    @Test
    public void osdTextIsRedrawnAtMostOnceASecond() throws Exception {
        ServerNgActivity activity = controller.get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("text_custom", "OSD TEXT").commit();
        activity.loadPreferences();
        try (Socket viewer = video()) {
            long drawn = 0;
            int draws = 0;
            for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; idle(20)) {
                long time = activity.lastOverlayTime;
                assertTrue(time == drawn || drawn == 0 || time - drawn >= 1000);
                draws += time != drawn ? 1 : 0;
                drawn = time;
            }
            assertTrue(draws >= 2);
            // The text's bitmap, which the frames are blended with, is cut to whole multiples of 4.
            assertTrue(activity.overlayBitmap.getWidth() > 0 && activity.overlayBitmap.getWidth() % 4 == 0);
        }
    }

    @Test
    public void watermarkTurnedUprightByItsExifStillFitsItsShareOfTheFrame() throws Exception {
        ServerNgActivity activity = controller.get();
        // A 400x200 JPEG whose EXIF orientation (6) turns it a quarter, to 200x400.
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(400, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] image = jpeg.toByteArray();
        byte[] exif = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(
                com.gallalio.android.WebCam.PrefFragment.PicturePickerPreference.getWatermarkFile(activity))) {
            out.write(exif);
            out.write(image, 2, image.length - 2);
        }
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("watermark_overlay", true).commit();
        activity.loadPreferences();
        // The watermark takes at most 36 % of the frame's width and of its height.
        android.util.Size frame = activity.getPreviewSize();
        assertTrue(activity.textRenderer.overlayWidth > 0 && activity.textRenderer.overlayWidth <= frame.getWidth() * 36 / 100);
        assertTrue(activity.textRenderer.overlayHeight > 0 && activity.textRenderer.overlayHeight <= frame.getHeight() * 36 / 100);
    }

    /** Picks an item of the screen's own options menu, as shown. */
    private static void select(ServerNgActivity activity, int id) {
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        android.view.MenuItem item = menu.findItem(id);
        assertTrue(item.isVisible() && item.isEnabled());
        assertTrue(activity.onOptionsItemSelected(item));
    }

    private static Socket video() throws Exception {
        Socket socket = new Socket("127.0.0.1", PORT);
        socket.getOutputStream().write(("GET /video HTTP/1.0\r\n" + AUTH + "\r\n").getBytes());
        socket.getInputStream().read(new byte[64]);
        return socket;
    }

    static String body(String reply) {
        return reply.substring(reply.indexOf("\r\n\r\n") + 4);
    }

    static String get(String path) throws Exception {
        return request("GET " + path + " HTTP/1.0\r\n" + AUTH + "\r\n");
    }

    static String request(String request) throws Exception {
        return new String(exchange(request, -1), StandardCharsets.ISO_8859_1);
    }

    static void idle(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static byte[] exchange(String request, int bytes) throws Exception {
        return IpCameraServerTest.exchange(PORT, request, bytes);
    }
}
