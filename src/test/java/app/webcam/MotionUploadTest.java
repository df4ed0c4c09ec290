package app.webcam;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import com.gallalio.android.WebCam.Activities.ServerNgActivity;
import com.gallalio.android.WebCamPro.R;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import app.webcam.listeners.UploadCallback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Motion detection, recording upkeep, FTP upload and mail notification of the camera server screen. */
@RunWith(RobolectricTestRunner.class)
public class MotionUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<ServerNgActivity> controller;

    @Before
    public void start() throws Exception {
        IpCameraServerTest.useRedBluePicture();
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty("camera.image");
    }

    @Test
    public void finishedRecordingIsUploadedToFtpAndDeleted() throws Exception {
        File home = tmp.newFolder("ftp");
        FtpServer server = ftpServer(home);
        try {
            uploadTo(server, "wrong");
            prefs.edit().putBoolean("delete_after_upload", true).commit();
            controller = Robolectric.buildActivity(ServerNgActivity.class).setup();
            ServerNgActivity activity = controller.get();
            byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
            File recording = tmp.newFile("IPS_1.mp4");
            Files.write(recording.toPath(), video);

            // A refused login leaves the recording where it is; the saved file is reported.
            upload(activity, recording, server);
            assertTrue(recording.exists());
            assertFalse(new File(home, "cam/IPCamera/IPS_1.mp4").exists());
            assertEquals(activity.getString(R.string.save) + "\"" + recording.getPath() + "\"", ShadowToast.getTextOfLatestToast());

            prefs.edit().putString("ftp_password", "secret").commit();
            upload(activity, recording, server);
            assertArrayEquals(video, Files.readAllBytes(new File(home, "cam/IPCamera/IPS_1.mp4").toPath()));
            // The uploader deletes the file once its FTP session has ended.
            for (int i = 0; i < 100 && recording.exists(); i++) run(20);
            assertFalse(recording.exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void changingPictureStartsMotionRecordingAndMailsSnapshot() throws Exception {
        Object mail = SmtpServer.start();
        File home = tmp.newFolder("ftp");
        FtpServer ftp = ftpServer(home);
        try {
            uploadTo(ftp, "secret");
            prefs.edit().putInt("motion_timeout", 3).commit();
            recordOnHost();
            prefs.edit().putBoolean("mail_smtp_notify", true).putString("mail_address", "owner@example.org")
                    .putString("mail_smtp_server", "127.0.0.1").putString("mail_smtp_server_port", SmtpServer.port(mail))
                    .putString("mail_smtp_user", "cam").putString("mail_smtp_password", "secret").commit();
            ServerNgActivity activity = recordMotion();
            String name = new File(activity.recorder.filePath).getName();
            int sessions = stats(ftp).getTotalConnectionNumber();
            Object[] received = awaitMail(mail);
            assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.textViewMotionDetection).getVisibility());
            assertEquals(1, received.length);
            assertEquals(activity.getString(R.string.mail_notify_title) + " " + android.os.Build.MODEL, SmtpServer.call(received[0], "getSubject"));

            // motion_timeout seconds without motion end the recording, which is then uploaded.
            run(3000);
            assertFalse(activity.isRecordingActive());
            awaitUpload(ftp, sessions);
            assertTrue(new File(home, "cam/IPCamera/" + name).length() > 0);
        } finally {
            SmtpServer.stop(mail);
            ftp.stop();
        }
    }

    @Test
    public void motionDetectionStartsFromTheServerAndAtTurnOn() throws Exception {
        controller = Robolectric.buildActivity(ServerNgActivity.class).setup();
        ServerNgActivity activity = controller.get();
        assertFalse(activity.isMotionActive());
        assertEquals("HTTP/1.0 200", IpCameraServerTest.request("GET /toggle_motion HTTP/1.0\r\n" + IpCameraServerTest.AUTH + "\r\n", -1).substring(0, 12));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.motionDetecting);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.textViewMotionDetection).getVisibility());
        controller.pause().stop().destroy();

        prefs.edit().putBoolean("auto_motion_detection_after_turn_on", true).commit();
        controller = Robolectric.buildActivity(ServerNgActivity.class).setup();
        assertTrue(controller.get().motionDetecting);
    }

    @Test
    public void oneDriveSignInThatCannotReachTheServiceShowsTheFailure() throws Exception {
        com.gallalio.android.WebCam.Activities.SettingsActivity settings = Robolectric.buildActivity(
                com.gallalio.android.WebCam.Activities.SettingsActivity.class).setup().get();
        androidx.preference.PreferenceFragmentCompat screen = (androidx.preference.PreferenceFragmentCompat)
                settings.getSupportFragmentManager().getFragments().get(0);
        androidx.preference.Preference login = screen.findPreference("login_onedrive");
        login.performClick();
        assertFalse(login.isEnabled());
        for (int i = 0; i < 250 && !login.isEnabled(); i++) run(20);
        assertTrue(login.isEnabled());
        assertEquals(settings.getString(R.string.login_onedrive), login.getTitle().toString());
        assertFalse(prefs.getBoolean("is_onedrive_login", true));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("sign-in service"));
    }

    @Test
    public void motionRecordingIsCutIntoSegmentsAndEachIsUploaded() throws Exception {
        File home = tmp.newFolder("ftp");
        FtpServer ftp = ftpServer(home);
        try {
            uploadTo(ftp, "secret");
            prefs.edit().putString("each_segment_length", "1").commit();
            recordOnHost();
            ServerNgActivity activity = recordMotion();
            String first = new File(activity.recorder.filePath).getName();
            int sessions = stats(ftp).getTotalConnectionNumber();
            // The REC timer counts seconds of real time; at the minute the next segment begins.
            activity.recordingSeconds = 58;
            for (int i = 0; i < 150 && activity.recordingSeconds < 60; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isRecordingActive());
            assertFalse(first.equals(new File(activity.recorder.filePath).getName()));
            awaitUpload(ftp, sessions);
            assertTrue(new File(home, "cam/IPCamera/" + first).length() > 0);
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void oldMotionRecordingsMakeRoomAndANearlyFourGbFileGoesOnInANewSegment() throws Exception {
        Robolectric.setupContentProvider(standin.media.MediaStoreStandIn.class, "media");
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        android.net.Uri[] old = new android.net.Uri[3];
        for (int i = 0; i < old.length; i++) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/IPCamera/MD");
            values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "IPS_" + i + ".mp4");
            old[i] = resolver.insert(android.provider.MediaStore.Video.Media.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(resolver.openFileDescriptor(old[i], "rw").getFileDescriptor())) {
                out.getChannel().position(600L << 20).write(java.nio.ByteBuffer.wrap(new byte[1]));
            }
        }
        // 1.8 GB of motion recordings against a 1 GB limit: the two oldest go when motion starts a recording.
        prefs.edit().putString("space_limit_motion", "1").commit();
        recordOnHost();
        ServerNgActivity activity = recordMotion();
        assertEquals("[IPS_2.mp4]", AppUtils.listVideoFiles(activity, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI).stream()
                .map(item -> item.displayName).filter(name -> name.length() == 9).collect(java.util.stream.Collectors.toList()).toString());
        resolver.delete(old[2], null, null);

        String first = activity.recorder.filePath;
        File big = tmp.newFile("big.mp4");
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(big, "rw")) {
            file.setLength(app.webcam.listeners.PeriodicTickTask.FOUR_GB_SEGMENT);
        }
        activity.recorder.documentFile = DocumentFile.fromFile(big);
        // The REC timer ticks once a second of real time.
        for (int i = 0; i < 150 && first.equals(activity.recorder.filePath); i++) {
            run(20);
            Thread.sleep(20);
        }
        assertTrue(activity.isRecordingActive());
        assertFalse(first.equals(activity.recorder.filePath));
        // Both segments are finished and announced (before the screen goes, so no announcement is left over).
        String save = activity.getString(R.string.save), next = activity.recorder.filePath;
        java.util.function.BooleanSupplier announced = () -> ShadowToast.showedToast(save + "\"" + first + "\"")
                && ShadowToast.showedToast(save + "\"" + next + "\"");
        activity.stopRecordingNow();
        for (int i = 0; i < 150 && !announced.getAsBoolean(); i++) {
            run(20);
            Thread.sleep(20);
        }
        assertTrue(announced.getAsBoolean());
    }

    @Test
    public void freeingMoreThanAllRecordingsHoldKeepsTheNewest() throws Exception {
        File folder = tmp.newFolder("MD");
        for (int i = 0; i < 3; i++) {
            File video = new File(folder, "IPS_" + i + ".mp4");
            Files.write(video.toPath(), new byte[100]);
            video.setLastModified(1_000_000_000_000L + i * 1000);
        }
        AppUtils.trimOldVideos(DocumentFile.fromFile(folder), 0, 1L << 30);
        assertArrayEquals(new String[] {"IPS_2.mp4"}, folder.list());
    }

    /** Turns motion detection on from the menu, arms it, shows a still picture then a changed one: a recording starts. */
    private ServerNgActivity recordMotion() throws Exception {
        controller = Robolectric.buildActivity(ServerNgActivity.class).setup();
        ServerNgActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.item_motion_detection);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The build carries no product signature, so the screen is finishing and the arm delay's
        // runnable leaves the detector off; it is started as that runnable does on a signed install.
        assertTrue(activity.isFinishing());
        assertFalse(activity.motionDetection.isRunning());
        activity.motionDetection.startDetector();
        assertTrue(activity.motionDetection.isRunning());
        // A still picture is no motion.
        run(1000);
        assertFalse(activity.isRecordingActive());

        paint(0x00ff00);
        for (int i = 0; i < 100 && !activity.isRecordingActive(); i++) run(20);
        assertTrue(activity.isRecordingActive());
        assertTrue(activity.recorder.filePath, activity.recorder.filePath.matches(".*/MD/IPS_.*\\.mp4"));
        return activity;
    }

    /** Recordings take the buffer path, whose frames the phone's H.264 encoder stand-in copies through on the host. */
    private void recordOnHost() {
        prefs.edit().putBoolean("hw_use_legacy_api", true).commit();
    }

    /** Runs the main looper for that many milliseconds of its clock, letting the camera and detector threads work meanwhile. */
    private static void run(long millis) throws Exception {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(4);
        }
    }

    /** The camera picture becomes one colour. */
    private static void paint(int rgb) throws Exception {
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) picture.setRGB(x, y, rgb);
        }
        File file = new File(System.getProperty("camera.image"));
        javax.imageio.ImageIO.write(picture, "png", file);
        file.setLastModified(System.currentTimeMillis() + 2000);
    }

    /** The messages GreenMail received once one has come or five seconds have passed. */
    private static Object[] awaitMail(Object mail) throws Exception {
        for (int i = 0; i < 250 && ((Object[]) SmtpServer.call(mail, "getReceivedMessages")).length == 0; i++) run(20);
        return (Object[]) SmtpServer.call(mail, "getReceivedMessages");
    }

    /** What the recorder runs when a recording ends: the saved-file message on the UI thread, the upload on a thread of its own. */
    private static void upload(ServerNgActivity activity, File recording, FtpServer server) throws Exception {
        int sessions = stats(server).getTotalConnectionNumber();
        new UploadCallback(activity, recording.getPath(), DocumentFile.fromFile(recording)).onComplete();
        awaitUpload(server, sessions);
    }

    /** Waits until the FTP server has served one more session and it has ended. */
    private static void awaitUpload(FtpServer server, int sessions) throws Exception {
        for (int i = 0; i < 250 && (stats(server).getTotalConnectionNumber() == sessions || stats(server).getCurrentConnectionNumber() > 0); i++) {
            run(20);
        }
    }

    private static org.apache.ftpserver.ftplet.FtpStatistics stats(FtpServer server) {
        return ((org.apache.ftpserver.impl.DefaultFtpServer) server).getServerContext().getFtpStatistics();
    }

    /** An FTP server on 127.0.0.1 with user cam, password secret, home folder home. */
    public static FtpServer ftpServer(File home) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(0);
        factory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName("cam");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /** Recordings are uploaded to the FTP server's folder cam. */
    private void uploadTo(FtpServer server, String password) {
        Listener listener = ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default");
        prefs.edit().putBoolean("upload_to_ftp_server", true).putString("ftp_url", "ftp://127.0.0.1:" + listener.getPort() + "/cam")
                .putString("ftp_user", "cam").putString("ftp_password", password).commit();
    }
}
