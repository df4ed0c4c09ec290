package app.webcam;

import android.Manifest;
import android.os.Looper;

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

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera server started through ServerNgActivity with the camera stand-in; requests over real sockets. */
@RunWith(RobolectricTestRunner.class)
public class IpCameraServerTest {
    static final String AUTH = "Authorization: Basic YWRtaW46YWRtaW4=\r\n";
    private ActivityController<ServerNgActivity> controller;

    @Before
    public void start() throws Exception {
        useRedBluePicture();
        controller = Robolectric.buildActivity(ServerNgActivity.class).setup();
    }

    /**
     * The camera stand-in films a picture whose left half is red and right half blue; the app holds
     * its permissions; the UPnP gateway search goes to this machine only.
     */
    static void useRedBluePicture() throws Exception {
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                picture.setRGB(x, y, x < 32 ? 0xff0000 : 0x0000ff);
            }
        }
        File file = File.createTempFile("camera", ".png");
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);
        System.setProperty("camera.image", file.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        System.clearProperty("camera.image");
    }

    @Test
    public void startShowsMessageAndStopFreesThePort() throws Exception {
        ServerNgActivity activity = controller.get();
        assertTrue(activity.server.active);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.server_start) + " User:admin Password:admin\n"
                + activity.getString(R.string.camera_api) + ":" + activity.getString(R.string.camera_api_2_name)));
        assertTrue(request("GET /serverinfo HTTP/1.0\r\n" + AUTH + "\r\n", -1).startsWith("HTTP/1.0 200"));
        controller.pause().stop();
        assertFalse(activity.server.active);
        new ServerSocket(8081).close();
        controller.start().resume();
        assertTrue(request("GET /serverinfo HTTP/1.0\r\n" + AUTH + "\r\n", -1).startsWith("HTTP/1.0 200"));
    }

    @Test
    public void basicAuthIsRequired() throws Exception {
        // The last differs from admin:admin only in the letter case of its encoding.
        for (String auth : new String[] {"", "Authorization: Basic YWRtaW46d3Jvbmc=\r\n", "Authorization: Basic ywrtaw46ywrtaw4=\r\n"}) {
            String reply = request("GET /serverinfo HTTP/1.0\r\n" + auth + "\r\n", -1);
            assertTrue(reply, reply.startsWith("HTTP/1.0 401 Authorization Required\r\n"));
            assertTrue(reply, reply.contains("WWW-Authenticate: Basic realm=\"IP Camera Server from "));
        }
        assertTrue(request("GET /serverinfo HTTP/1.0\r\n" + AUTH + "\r\n", -1).startsWith("HTTP/1.0 200 OK"));
        // A login longer than one line of Base64 (57 bytes) is accepted as well.
        controller.get().server.password = "p".repeat(60);
        String longAuth = java.util.Base64.getEncoder().encodeToString(("admin:" + "p".repeat(60)).getBytes());
        assertTrue(request("GET /serverinfo HTTP/1.0\r\nAuthorization: Basic " + longAuth + "\r\n\r\n", -1).startsWith("HTTP/1.0 200 OK"));
    }

    @Test
    public void videoIsMjpegOfTheCameraPicture() throws Exception {
        byte[] reply = exchange("GET /video HTTP/1.0\r\n" + AUTH + "\r\n", 60000);
        String text = new String(reply, StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("Content-Type: multipart/x-mixed-replace; boundary=--BoundaryString\r\n"));
        String part = "--BoundaryString\r\nContent-type: image/jpeg\r\nContent-Length: ";
        int first = text.indexOf(part);
        int second = text.indexOf(part, first + 1);
        assertTrue(text, first > 0 && second > first);
        int headerEnd = text.indexOf("\r\n\r\n", first) + 4;
        int length = Integer.parseInt(text.substring(first + part.length(), headerEnd - 4));
        assertEquals("\r\n\r\n" + part, text.substring(headerEnd + length, second + part.length()));
        assertRedBlue(Arrays.copyOfRange(reply, headerEnd, headerEnd + length));
    }

    @Test
    public void snapshotIsOneJpegOfTheCameraPicture() throws Exception {
        byte[] reply = exchange("GET /snapshot.jpg HTTP/1.0\r\n" + AUTH + "\r\n", -1);
        String text = new String(reply, StandardCharsets.ISO_8859_1);
        assertTrue(text, text.startsWith("HTTP/1.0 200 OK\r\n") && text.contains("Content-Type: image/jpeg\r\n"));
        int body = text.indexOf("\r\n\r\n") + 4;
        assertTrue(text.contains("Content-Length: " + (reply.length - body) + "\r\n"));
        assertRedBlue(Arrays.copyOfRange(reply, body, reply.length));
    }

    @Test
    public void mainPageIsFilledIn() throws Exception {
        ServerNgActivity activity = controller.get();
        for (String path : new String[] {"/", "/index"}) {
            String reply = request("GET " + path + " HTTP/1.0\r\n" + AUTH + "User-Agent: Mozilla/5.0\r\n\r\n", -1);
            assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK") && reply.contains("Content-Type: text/html"));
            assertTrue(reply, reply.contains(activity.getString(R.string.snapshot)) && reply.contains("src=\"/video\""));
            assertFalse(reply, reply.contains("%%"));
        }
    }

    @Test
    public void serverInfoListsTheClients() throws Exception {
        ServerNgActivity activity = controller.get();
        assertTrue(request("GET /serverinfo HTTP/1.0\r\n" + AUTH + "\r\n", -1).contains(activity.getString(R.string.no_client)));
        try (Socket video = new Socket("127.0.0.1", 8081)) {
            video.getOutputStream().write(("GET /video HTTP/1.0\r\n" + AUTH + "User-Agent: viewer/1\r\n\r\n").getBytes());
            String reply = "";
            for (int i = 0; i < 40 && !reply.contains("viewer/1"); i++) {
                reply = request("GET /serverinfo HTTP/1.0\r\n" + AUTH + "\r\n", -1);
            }
            assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK") && reply.contains("Content-Type: text/plain"));
            assertTrue(reply, reply.contains("MJPEG") && reply.contains("viewer/1"));
        }
    }

    @Test
    public void unknownPathAndStrayPut() throws Exception {
        assertTrue(request("GET /nothing_here HTTP/1.0\r\n" + AUTH + "\r\n", -1).startsWith("HTTP/1.0 404"));
        assertEquals("", request("PUT /other HTTP/1.0\r\n" + AUTH + "Content-Type: audio/m4a\r\nContent-Length: 600\r\n\r\n", -1));
    }

    static BufferedImage assertRedBlue(byte[] jpeg) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        int left = image.getRGB(image.getWidth() / 4, image.getHeight() / 2);
        int right = image.getRGB(image.getWidth() * 3 / 4, image.getHeight() / 2);
        assertTrue(Integer.toHexString(left), (left >> 16 & 0xff) > 200 && (left & 0xff) < 60);
        assertTrue(Integer.toHexString(right), (right & 0xff) > 200 && (right >> 16 & 0xff) < 60);
        return image;
    }

    static String request(String request, int bytes) throws Exception {
        return new String(exchange(request, bytes), StandardCharsets.ISO_8859_1);
    }

    /** Sends the request and reads until the server closes (bytes < 0) or that many bytes came, running the main looper meanwhile. */
    static byte[] exchange(String request, int bytes) throws Exception {
        return exchange(8081, request, bytes);
    }

    /** The same on another port. */
    static byte[] exchange(int port, String request, int bytes) throws Exception {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(20);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[65536];
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end && (bytes < 0 || reply.size() < bytes)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                try {
                    int n = in.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    reply.write(buffer, 0, n);
                } catch (SocketTimeoutException e) {
                    // nothing yet
                }
            }
        }
        return reply.toByteArray();
    }
}
