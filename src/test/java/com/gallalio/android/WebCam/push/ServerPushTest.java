package com.gallalio.android.WebCam.push;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.gallalio.android.WebCam.Activities.LivePushListActivity;
import com.gallalio.android.WebCam.Activities.ServerNgActivity;
import com.gallalio.android.WebCamPro.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerPushTest {

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushRtspAndFlvFromServerScreen() throws Exception {
        int port = freePort();
        int rtspPort = freePort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Port", Integer.toString(port)).putString("RtspPort", Integer.toString(rtspPort)).commit();
        ActivityController<ServerNgActivity> controller = Robolectric.buildActivity(ServerNgActivity.class).setup();
        ServerNgActivity activity = controller.get();
        try {
            idle();
            assertTrue(activity.server.active);
            // No targets: the prompt leads to settings and the box stays clear.
            CheckBox push = activity.findViewById(R.id.checkBoxRtmpPush);
            push.performClick();
            idle();
            assertEquals(activity.getString(R.string.rtmp_push_error_prompt),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(push.isChecked());

            app.webcam.listeners.LivePushItem item = new app.webcam.listeners.LivePushItem();
            item.title = "";
            item.rtmpServer = "rtmp://127.0.0.1/live/key";
            item.rtmpStreamKey = "";
            LivePushListActivity.addAddress(activity, item);
            push.performClick();
            idle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            idle();
            assertEquals("rtmp://127.0.0.1/live/key", activity.server.rtmpPublishers.get(0).url);
            assertTrue(activity.server.rtmpPublishers.get(0).isConnected());
            assertTrue(push.isChecked() && push.isEnabled());
            // "stop push" stops every publisher
            push.performClick();
            idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertFalse(activity.server.isPublishing());
            assertFalse(push.isChecked());

            CheckBox rtsp = activity.findViewById(R.id.checkBoxRtspServer);
            rtsp.performClick();
            idle();
            assertTrue(activity.server.rtspStreamer.isRunning());
            assertTrue(rtsp.getText().toString().contains(":" + rtspPort + "/live"));
            assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("auto_rtsp_after_turn_on", false));

            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(3000);
                OutputStream out = socket.getOutputStream();
                out.write("GET /live.flv HTTP/1.1\r\nAuthorization: Basic YWRtaW46YWRtaW4=\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                InputStream in = socket.getInputStream();
                StringBuilder reply = new StringBuilder();
                while (reply.indexOf("\r\n\r\n") < 0 || reply.length() < reply.indexOf("\r\n\r\n") + 17) {
                    reply.append((char) in.read());
                }
                String text = reply.toString();
                assertTrue(text.startsWith("HTTP/1.1 200 OK"));
                assertTrue(text.contains("Content-Type: video/x-flv"));
                assertEquals("FLV", text.substring(text.indexOf("\r\n\r\n") + 4, text.indexOf("\r\n\r\n") + 7));
            }
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
