package com.gallalio.android.WebCam.push;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.gallalio.android.WebCam.Activities.ServerNgActivity;

import app.webcam.IpCameraServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera frames of the server screen reach the /live.flv output through the encoder the preferences choose. */
@RunWith(RobolectricTestRunner.class)
public class StreamEncoderTest {

    @Test
    public void liveFlvClientGetsHardwareOrSoftwareEncodedFrames() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        prefs.edit().putString("Port", Integer.toString(port)).putBoolean("hw_use_legacy_api", true).commit();

        ActivityController<ServerNgActivity> controller = Robolectric.buildActivity(ServerNgActivity.class).setup();
        IpCameraServer server = controller.get().server;
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            out.write("GET /live.flv HTTP/1.1\r\nAuthorization: Basic YWRtaW46YWRtaW4=\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            waitFor(() -> server.avccBuffer != null);
            // HwVideoEncoder's OutputTask drained the codec into FrameDispatcher, which made the frame AVCC for FLV.
            assertTrue(server.hwEncoderEnabled && server.avcEncoder.isRunning());
            assertTrue(server.avccBuffer.capacity() >= 2 * server.captureWidth * server.captureHeight * 3 / 2);
            assertEquals(0, server.h264Encoder.nativeHandle);
            InputStream in = socket.getInputStream();
            socket.setSoTimeout(3000);
            StringBuilder reply = new StringBuilder();
            while (reply.indexOf("\r\n\r\n") < 0) reply.append((char) in.read());
            assertTrue(reply.toString().contains("Content-Type: video/x-flv"));
        }
        controller.pause().stop();

        // hw_encoder off: the OpenH264 software encoder is set up instead.
        prefs.edit().putBoolean("hw_encoder", false).commit();
        controller.start().resume();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            out.write("GET /live.flv HTTP/1.1\r\nAuthorization: Basic YWRtaW46YWRtaW4=\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            waitFor(() -> server.h264Encoder.nativeHandle != 0);
            assertNotEquals(0, server.h264Encoder.nativeHandle);
            assertFalse(server.hwEncoderEnabled || server.avcEncoder.isRunning());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
