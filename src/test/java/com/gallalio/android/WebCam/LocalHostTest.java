package com.gallalio.android.WebCam;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.gallalio.android.WebCam.Activities.MediaPlayerPlusActivity;
import com.gallalio.android.WebCamPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import app.webcam.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A "name.local" camera found over mDNS. This machine's network is its loopback interface here,
 * so neither the camera's responder nor the viewer's discovery leaves it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalHostTest.LoopbackNetwork.class, instrumentedPackages = "app.webcam")
public class LocalHostTest {

    @Implements(AppUtils.class)
    public static class LoopbackNetwork {
        @Implementation
        public static InetAddress getLocalInetAddress() {
            return InetAddress.getLoopbackAddress();
        }
    }

    @Test
    public void localHostIsResolvedOverMdns() throws Exception {
        ViewerTest.Camera camera = new ViewerTest.Camera() {
            @Override
            void reply(String path, String request, OutputStream out, InputStream in) throws Exception {
                ViewerTest.text(out, "video/x-matroska", "MKV");
            }
        };
        JmDNS responder = JmDNS.create(InetAddress.getLoopbackAddress(), "frontdoor");
        org.robolectric.android.controller.ActivityController<MediaPlayerPlusActivity> controller = null;
        MediaPlayerPlusActivity activity;
        try {
            responder.registerService(ServiceInfo.create("_http._tcp.local.", "IP Camera", camera.socket.getLocalPort(), ""));
            String local = "http://frontdoor.local:" + camera.socket.getLocalPort() + "/get/IPS_1.mkv";
            controller = Robolectric.buildActivity(MediaPlayerPlusActivity.class,
                    ViewerTest.viewer(MediaPlayerPlusActivity.class, local, "", "")).setup();
            activity = controller.get();
            final MediaPlayerPlusActivity viewer = activity;
            ViewerTest.waitFor(() -> viewer.url.startsWith("http://127.0.0.1:"));
            assertEquals(camera.url("/get/IPS_1.mkv"), activity.url);
            // The window system hands the video view its texture: the player opens the address.
            TextureView view = activity.findViewById(R.id.video_view);
            SurfaceTexture texture = new SurfaceTexture(0);
            view.setSurfaceTexture(texture);
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
            ViewerTest.waitFor(() -> !camera.requests.isEmpty());
            assertTrue(camera.requests.get(0).startsWith("GET /get/IPS_1.mkv "));
        } finally {
            if (controller != null) {
                // Leaving the screen closes its discovery.
                controller.pause().stop().destroy();
                assertTrue(controller.get().executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS));
            }
            responder.close();
            camera.close();
        }
    }
}
