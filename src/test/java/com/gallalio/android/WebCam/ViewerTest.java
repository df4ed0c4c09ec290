package com.gallalio.android.WebCam;

import android.content.Intent;
import android.os.Looper;

import com.gallalio.android.OggOpus.Codec;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.WebCam.Activities.LiveVideoActivity;
import com.gallalio.android.WebCam.Activities.MediaPlayerActivity;
import com.gallalio.android.WebCam.Activities.MediaPlayerPlusActivity;
import com.gallalio.android.WebCam.Activities.VideoActivity;
import com.gallalio.android.WebCamPro.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The viewer screens against a small camera server on 127.0.0.1 that this test runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {

    /** Answers each request with what reply(path, request) writes; stopped after each test. */
    static class Camera extends Thread {
        final ServerSocket socket;
        final List<String> requests = new CopyOnWriteArrayList<>();
        final List<Socket> open = new CopyOnWriteArrayList<>();
        Camera() throws Exception {
            socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
            setDaemon(true);
            start();
        }
        String url(String path) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }
        @Override
        public void run() {
            while (!socket.isClosed()) {
                try {
                    final Socket s = socket.accept();
                    open.add(s);
                    new Thread(() -> serve(s)).start();
                } catch (Exception e) {
                    return;
                }
            }
        }
        void serve(Socket s) {
            try {
                InputStream in = s.getInputStream();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                    int b = in.read();
                    if (b < 0) return;
                    head.write(b);
                }
                String request = head.toString("ISO-8859-1");
                requests.add(request);
                reply(request.split(" ")[1], request, s.getOutputStream(), in);
                s.close();
            } catch (Exception ignored) {
            }
        }
        void reply(String path, String request, OutputStream out, InputStream in) throws Exception {
            out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
        }
        void close() throws Exception {
            socket.close();
            for (Socket s : open) s.close();
        }
    }

    Camera camera;

    @After
    public void stopCamera() throws Exception {
        if (camera != null) camera.close();
    }

    static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static void mjpeg(OutputStream out, byte[] frame, int count) throws Exception {
        out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=--BoundaryString\r\n\r\n".getBytes());
        for (int i = 0; i < count; i++) {
            out.write(("--BoundaryString\r\nContent-type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes());
            out.write(frame);
            out.write("\r\n".getBytes());
            out.flush();
            Thread.sleep(40);
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static Intent viewer(Class<?> cls, String url, String user, String passwd) {
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls)
                .putExtra("title", "cam").putExtra("url", url).putExtra("user", user).putExtra("passwd", passwd);
    }

    /** The screen cls viewing url with that login, created, started and resumed. */
    static <T extends android.app.Activity> T open(Class<T> cls, String url, String user, String passwd) {
        return Robolectric.buildActivity(cls, viewer(cls, url, user, passwd)).setup().get();
    }

    /** A camera that serves frame as MJPEG at /video. */
    static Camera mjpegCamera(byte[] frame) throws Exception {
        return new Camera() {
            @Override
            void reply(String path, String request, OutputStream out, InputStream in) throws Exception {
                if (path.equals("/video")) mjpeg(out, frame, 200);
                else super.reply(path, request, out, in);
            }
        };
    }

    @Test
    public void mjpegFramesShowSizeAndFps() throws Exception {
        camera = mjpegCamera(jpeg(64, 48));
        VideoActivity activity = open(VideoActivity.class, camera.url("/video"), "", "");
        waitFor(() -> activity.fpsTextView.getText().toString().contains("FPS"));
        assertEquals(64, activity.streamState.width);
        assertEquals(48, activity.streamState.height);
        assertTrue(activity.fpsTextView.getText().toString().matches("64x48 \\d+FPS MJPEG"));
    }

    static void text(OutputStream out, String type, String body) throws Exception {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.getBytes().length + "\r\n\r\n" + body).getBytes());
    }

    static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void unauthorizedAsksLoginOkRetriesCancelFinishes() throws Exception {
        final byte[] frame = jpeg(64, 48);
        camera = new Camera() {
            @Override
            void reply(String path, String request, OutputStream out, InputStream in) throws Exception {
                // admin:secret
                if (path.equals("/video") && request.contains("Authorization: Basic YWRtaW46c2VjcmV0")) mjpeg(out, frame, 200);
                else if (path.equals("/video")) out.write("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"cam\"\r\n\r\n".getBytes());
                else super.reply(path, request, out, in);
            }
        };
        VideoActivity activity = open(VideoActivity.class, camera.url("/video"), "admin", "wrong");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog login = latestDialog();
        assertEquals(activity.getString(R.string.login), shadowOf(login).getTitle().toString());
        ((EditText) login.findViewById(R.id.editTextUser)).setText("admin");
        ((EditText) login.findViewById(R.id.editTextPasswd)).setText("secret");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.streamState.width == 64);
        assertFalse(activity.isFinishing());

        ShadowDialog.reset();
        VideoActivity refused = open(VideoActivity.class, camera.url("/video"), "", "");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());
    }

    @Test
    public void unansweredStreamShowsANetworkError() throws Exception {
        camera = new Camera();
        VideoActivity activity = open(VideoActivity.class, camera.url("/video"), "", "");
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nonMultipartReplyOpensLiveVideoWithTheSameExtras() throws Exception {
        camera = new Camera() {
            @Override
            void reply(String path, String request, OutputStream out, InputStream in) throws Exception {
                text(out, "video/x-flv", "FLV");
            }
        };
        VideoActivity activity = open(VideoActivity.class, camera.url("/live.flv"), "admin", "pw");
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(camera.url("/live.flv"), next.getStringExtra("url"));
        assertEquals("cam", next.getStringExtra("title"));
        assertEquals("admin", next.getStringExtra("user"));
        assertEquals("pw", next.getStringExtra("passwd"));
    }

    @Test
    public void firstFrameAfterThePartHeadersIsShown() throws Exception {
        final byte[] first = jpeg(32, 24);
        camera = new Camera() {
            @Override
            void reply(String path, String request, OutputStream out, InputStream in) throws Exception {
                if (path.equals("/typelast")) {
                    // The part's type line is its last header.
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=--BoundaryString\r\n\r\n".getBytes());
                    out.write(("--BoundaryString\r\nContent-Length: " + first.length + "\r\nContent-type: image/jpeg\r\n\r\n").getBytes());
                    out.write(first);
                    out.write("\r\n".getBytes());
                } else if (!path.equals("/video")) {
                    super.reply(path, request, out, in);
                    return;
                } else {
                    // One whole frame, then a part that never ends: only the first frame can be shown.
                    mjpeg(out, first, 1);
                }
                out.write("--BoundaryString\r\nContent-type: image/jpeg\r\n\r\n".getBytes());
                out.write(new byte[8192]);
                out.flush();
                Thread.sleep(3000);
            }
        };
        VideoActivity activity = open(VideoActivity.class, camera.url("/video"), "", "");
        waitFor(() -> activity.streamState.width != 0);
        assertEquals(32, activity.streamState.width);
        assertEquals(24, activity.streamState.height);
        VideoActivity typeLast = open(VideoActivity.class, camera.url("/typelast"), "", "");
        waitFor(() -> typeLast.streamState.width != 0);
        assertEquals(32, typeLast.streamState.width);
    }

    static MotionEvent touch(int action, int[] ids, float... xs) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, ids, coords, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomedPanFollowsTheFingerLeftWhenTheFirstLifts() {
        android.widget.FrameLayout parent = new android.widget.FrameLayout(org.robolectric.RuntimeEnvironment.getApplication());
        ZoomableTextureView view = new ZoomableTextureView(parent.getContext(), null);
        parent.addView(view);
        parent.measure(android.view.View.MeasureSpec.makeMeasureSpec(400, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(300, android.view.View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 300);
        view.currentScale = 2f;
        view.setAspectRatio(4 / 3.0, false);
        int[] both = {0, 1};
        view.handleTouch(touch(MotionEvent.ACTION_DOWN, new int[] {0}, 100));
        view.handleTouch(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), both, 100, 300));
        view.handleTouch(touch(MotionEvent.ACTION_MOVE, both, 110, 310));
        view.handleTouch(touch(MotionEvent.ACTION_POINTER_UP, both, 110, 310));
        // The second finger, now alone, moves 10 px more.
        view.handleTouch(touch(MotionEvent.ACTION_MOVE, new int[] {1}, 320));
        assertEquals(20f, view.translateX, 0f);
        // A slow drag's sub-pixel moves add up.
        view.handleTouch(touch(MotionEvent.ACTION_MOVE, new int[] {1}, 320.5f));
        view.handleTouch(touch(MotionEvent.ACTION_MOVE, new int[] {1}, 321f));
        assertEquals(21f, view.translateX, 0f);
    }

    @Test
    public void opusAudioPlaysAndItsUrlKeepsADefaultPort() throws Exception {
        final byte[] frame = jpeg(64, 48);
        camera = new Camera() {
            @Override
            void reply(String path, String request, OutputStream out, InputStream in) throws Exception {
                if (path.equals("/video")) {
                    mjpeg(out, frame, 200);
                } else if (path.equals("/audio.opus")) {
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: application/ogg\r\n\r\n".getBytes());
                    Codec codec = new Codec();
                    codec.init(1, 8000);
                    out.write(codec.getHeader().array());
                    for (int i = 0; i < 100; i++) {
                        out.write(codec.encode(java.nio.ByteBuffer.allocate(1600), 1600).array());
                        out.flush();
                        Thread.sleep(50);
                    }
                } else super.reply(path, request, out, in);
            }
        };
        VideoActivity activity = open(VideoActivity.class, camera.url("/video"), "", "");
        waitFor(activity::isAudioReady);
        assertEquals(8000, activity.streamTasks.playerThread.audioTrack.getSampleRate());

        // Without a port in the camera URL, the audio goes to the scheme's default port.
        VideoActivity noPort = open(VideoActivity.class, "http://127.0.0.1/video", "", "");
        waitFor(() -> noPort.streamTasks.connectTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals("http://127.0.0.1:80/audio.opus", noPort.streamTasks.connectTask.url);
    }

    @Test
    public void remoteCommandsFromTheOptionsMenu() throws Exception {
        final byte[] frame = jpeg(64, 48);
        camera = new Camera() {
            @Override
            void reply(String path, String request, OutputStream out, InputStream in) throws Exception {
                if (path.equals("/video")) mjpeg(out, frame, 200);
                else if (path.equals("/size")) text(out, "text/html", "<a href=\"/size0\" data-sel=\"yes\">640x480</a><a href=\"/size1\">320x240</a>");
                else if (path.equals("/get_motion_status")) text(out, "text/plain", "0");
                else if (path.equals("/toggle_motion")) text(out, "text/plain", "motion on");
                else if (path.equals("/light")) text(out, "text/plain", "light on");
                else if (path.equals("/camswitch") || path.startsWith("/size")) text(out, "text/plain", "");
                else if (path.equals("/getarchives")) text(out, "text/plain", "<ul><li><a href=\"/get/IPC_1.jpg\">IPC_1.jpg</a></li><li><a href=\"/media/IPS_1.mp4\">IPS_1.mp4</a></li></ul>");
                else super.reply(path, request, out, in);
            }
        };
        VideoActivity activity = open(VideoActivity.class, camera.url("/video"), "", "");
        waitFor(() -> activity.streamState.width == 64);

        shadowOf(activity).clickMenuItem(R.id.item_image_size);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView sizes = latestDialog().getListView();
        assertEquals(2, sizes.getCount());
        assertEquals("320x240", sizes.getItemAtPosition(1));
        shadowOf(sizes).performItemClick(1);
        waitFor(() -> camera.requests.stream().anyMatch(r -> r.startsWith("GET /size1 ")));

        ShadowDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.item_motion_detection);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "motion on".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(activity).clickMenuItem(R.id.item_light);
        waitFor(() -> "light on".equals(ShadowToast.getTextOfLatestToast()));

        // An empty reply to the switch starts the stream again.
        int connections = (int) camera.requests.stream().filter(r -> r.startsWith("GET /video ")).count();
        shadowOf(activity).clickMenuItem(R.id.item_switch);
        waitFor(() -> camera.requests.stream().filter(r -> r.startsWith("GET /video ")).count() > connections);

        ShadowDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.item_remote_media);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView kinds = latestDialog().getListView();
        assertEquals(activity.getString(R.string.snapshot) + " (1)", kinds.getItemAtPosition(0));
        shadowOf(kinds).performItemClick(0);
        shadowOf(latestDialog().getListView()).performItemClick(0);
        Intent media = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), media.getComponent().getClassName());
        assertEquals(camera.url("/get/IPC_1.jpg"), media.getStringExtra("url"));

        ShadowDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.item_info);
        Dialog info = latestDialog();
        assertEquals("64x48\n-1Hz@0Ch", ((android.widget.TextView) info.findViewById(R.id.textViewSize)).getText().toString());
        assertEquals(camera.url("/video"), ((android.widget.TextView) info.findViewById(R.id.textViewSrc)).getText().toString());
    }

    @Test
    public void talkBackPutsTheRecordedVoice() throws Exception {
        final List<String> bodies = new CopyOnWriteArrayList<>();
        camera = new Camera() {
            @Override
            void reply(String path, String request, OutputStream out, InputStream in) throws Exception {
                if (path.equals("/video")) {
                    mjpeg(out, jpeg(64, 48), 200);
                } else if (path.equals("/put_voice")) {
                    int length = Integer.parseInt(request.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
                    byte[] body = new byte[length];
                    new java.io.DataInputStream(in).readFully(body);
                    bodies.add(new String(body));
                    text(out, "text/plain", "OK");
                } else super.reply(path, request, out, in);
            }
        };
        VideoActivity activity = open(VideoActivity.class, camera.url("/video"), "admin", "admin");
        waitFor(activity.recordButton::isEnabled);
        activity.recordButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertNotNull(activity.recordButton.outputPath);
        // Talk is held for half a second.
        Thread.sleep(500);
        activity.recordButton.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> activity.getString(R.string.voice_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ftypM4A ", bodies.get(0).substring(4, 12));
        assertTrue(camera.requests.get(camera.requests.size() - 1).startsWith("PUT /put_voice "));
    }

    @Test
    public void livePlayersReportErrorsAndAskForLogin() throws Exception {
        camera = new Camera() {
            @Override
            void reply(String path, String request, OutputStream out, InputStream in) throws Exception {
                // admin:se/cret, a password with a slash
                if (request.contains("Authorization: Basic YWRtaW46c2UvY3JldA==")) text(out, "video/x-flv", "FLV");
                else out.write("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"cam\"\r\n\r\n".getBytes());
            }
        };
        LiveVideoActivity login = open(LiveVideoActivity.class, camera.url("/live.flv"), "", "");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = latestDialog();
        assertEquals(login.getString(R.string.login), shadowOf(dialog).getTitle().toString());
        assertFalse(login.isFinishing());
        // OK plays again with the login: the source now answers (and this player cannot decode it).
        ((EditText) dialog.findViewById(R.id.editTextUser)).setText("admin");
        ((EditText) dialog.findViewById(R.id.editTextPasswd)).setText("se/cret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(login::isFinishing);
        assertTrue(camera.requests.get(camera.requests.size() - 1).contains("Authorization: Basic YWRtaW46c2UvY3JldA=="));

        // Nothing listens on the RTSP port: the player's I/O error ends the screen with a toast.
        String closed = "rtsp://127.0.0.1:" + new ServerSocket(0, 1, InetAddress.getLoopbackAddress()) {{ close(); }}.getLocalPort() + "/cam";
        LiveVideoActivity live = open(LiveVideoActivity.class, closed, "", "");
        waitFor(live::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(live.getString(R.string.network_lost)));

        MediaPlayerPlusActivity plus = open(MediaPlayerPlusActivity.class, closed + ".mkv", "", "");
        // Info while still connecting.
        shadowOf(plus).clickMenuItem(R.id.item_info);
        assertEquals(plus.getString(R.string.connecting),
                ((android.widget.TextView) latestDialog().findViewById(R.id.textViewSize)).getText().toString());
        // The window system hands the video view its texture (no compositor under the host).
        android.view.TextureView view = plus.findViewById(R.id.video_view);
        android.graphics.SurfaceTexture texture = new android.graphics.SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
        waitFor(plus::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(plus.getString(R.string.network_lost)));
    }

    @Test
    public void viewIntentDoesNotSendTheEarlierLogin() throws Exception {
        camera = new Camera() {
            @Override
            void reply(String path, String request, OutputStream out, InputStream in) throws Exception {
                // The plus player's first stream stays unanswered, so it is still connecting when
                // the intent comes (a refusal would end the screen first).
                if (path.equals("/c.flv")) in.read();
                else super.reply(path, request, out, in);
            }
        };
        LiveVideoActivity live = open(LiveVideoActivity.class, camera.url("/a.flv"), "admin", "secret");
        waitFor(() -> camera.requests.size() == 1);
        live.onNewIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(camera.url("/b.flv"))));
        waitFor(() -> camera.requests.size() == 2);
        assertTrue(camera.requests.get(0).contains("Authorization: Basic YWRtaW46c2VjcmV0"));
        assertFalse(camera.requests.get(1).contains("Authorization"));

        MediaPlayerPlusActivity plus = open(MediaPlayerPlusActivity.class, camera.url("/c.flv"), "admin", "secret");
        android.view.TextureView view = plus.findViewById(R.id.video_view);
        android.graphics.SurfaceTexture texture = new android.graphics.SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
        plus.onNewIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(camera.url("/d.flv"))));
        waitFor(() -> camera.requests.stream().anyMatch(r -> r.startsWith("GET /d.flv")));
        assertFalse(camera.requests.stream().anyMatch(r -> r.startsWith("GET /d.flv") && r.contains("Authorization")));
    }

    @Test
    public void mediaPlayerShowsAndSavesAPhotoAndHandsFailedVideoOn() throws Exception {
        final byte[] photo = jpeg(40, 30);
        camera = new Camera() {
            @Override
            void reply(String path, String request, OutputStream out, InputStream in) throws Exception {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + photo.length + "\r\n\r\n").getBytes());
                out.write(photo);
            }
        };
        MediaPlayerActivity activity = open(MediaPlayerActivity.class, camera.url("/get/IPC_1.jpg"), "", "");
        android.widget.ImageView image = activity.findViewById(R.id.imageView);
        waitFor(() -> image.getDrawable() != null);
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        // The photo is loaded once.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, camera.requests.size());
        shadowOf(activity).clickMenuItem(R.id.item_save);
        String saved = ShadowToast.getTextOfLatestToast();
        assertTrue(saved, saved.startsWith(activity.getString(R.string.save)) && saved.contains("IPC_"));
        java.io.File file = new java.io.File(saved.substring(saved.indexOf('"') + 1, saved.lastIndexOf('"')));
        assertEquals(40, javax.imageio.ImageIO.read(file).getWidth());

        MediaPlayerActivity video = open(MediaPlayerActivity.class, camera.url("/get/IPS_1.mp4"), "", "");
        android.widget.VideoView videoView = video.findViewById(R.id.videoView);
        shadowOf(videoView).getOnErrorListener().onError(null, 1, 0);
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(video).getBoolean("use_videoview", true));
        Intent next = shadowOf(video).getNextStartedActivity();
        assertEquals(MediaPlayerPlusActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(camera.url("/get/IPS_1.mp4"), next.getStringExtra("url"));
        assertTrue(video.isFinishing());
    }

    @Test
    public void snapshotAndRecordingOfTheViewedStream() throws Exception {
        camera = mjpegCamera(jpeg(64, 48));
        VideoActivity activity = open(VideoActivity.class, camera.url("/video"), "", "");
        waitFor(() -> activity.streamState.width == 64);

        shadowOf(activity).clickMenuItem(R.id.item_snapshot);
        String saved = ShadowToast.getTextOfLatestToast();
        assertTrue(saved, saved.matches(".*\"(.*/)?IPC_\\d{8}_\\d{6}\\.jpg\""));

        shadowOf(activity).clickMenuItem(R.id.item_record);
        assertTrue(activity.recorder.recording);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.textViewREC).getVisibility());
        // Leaving (back or Up) is refused while recording.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(activity.getString(R.string.stop_record_prompt), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(activity.getString(R.string.stop_record_prompt), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.item_record);
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("IPS_"));
        assertTrue(ShadowToast.getTextOfLatestToast().matches(".*\"(.*/)?IPS_\\d{8}_\\d{6}\\.mp4\""));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
