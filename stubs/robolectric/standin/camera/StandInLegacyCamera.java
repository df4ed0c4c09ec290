// Stand-in for the phone's camera on the legacy android.hardware.Camera API (part of the camera
// stand-in, see CameraStandIn): a back and a front camera on Robolectric's Camera shadow, with
// preview sizes, frame-rate ranges and a torch; while the preview runs, NV21 frames of the same
// picture (camera.image or the test pattern) fill the callback buffers, delivered on the looper of
// the thread that opened the camera.
package standin.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class StandInLegacyCamera extends ShadowCamera {
    @RealObject
    private Camera camera;
    private final Queue<byte[]> buffers = new ConcurrentLinkedQueue<>();
    private volatile Camera.PreviewCallback callback;
    private volatile Thread frames;
    private Handler handler;
    private long stamp = -1;
    private int width, height;
    private byte[] nv21;

    @Implementation
    protected static int getNumberOfCameras() {
        addCameras();
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected static void getCameraInfo(int id, Camera.CameraInfo info) {
        addCameras();
        ShadowCamera.getCameraInfo(id, info);
    }

    @Implementation
    protected static Camera open(int id) {
        addCameras();
        Camera camera = ShadowCamera.open(id);
        StandInLegacyCamera shadow = Shadow.extract(camera);
        shadow.handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        Camera.Parameters params = camera.getParameters();
        if (params.get("standin") == null) {
            params.set("standin", "1");
            params.set("preview-size-values", "1280x720,640x480");
            params.setPreviewSize(640, 480);
            params.set("preview-fps-range-values", "(15000,15000),(30000,30000)");
            params.setPreviewFpsRange(30000, 30000);
            params.set("flash-mode-values", "off,torch");
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        return camera;
    }

    private static void addCameras() {
        if (ShadowCamera.getNumberOfCameras() == 0) {
            for (int id = 0; id < 2; id++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
                addCameraInfo(id, info);
            }
        }
    }

    @Implementation
    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        super.setPreviewCallbackWithBuffer(cb);
        callback = cb;
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        buffers.add(buffer);
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        int[] fps = new int[2];
        camera.getParameters().getPreviewFpsRange(fps);
        long interval = 1000000L / Math.max(1000, fps[1]);
        Thread thread = new Thread(() -> {
            while (frames == Thread.currentThread()) {
                handler.post(this::deliver);
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "legacy-camera-stand-in");
        thread.setDaemon(true);
        frames = thread;
        thread.start();
    }

    @Implementation
    @Override
    protected void stopPreview() {
        frames = null;
        super.stopPreview();
    }

    @Implementation
    @Override
    protected void release() {
        frames = null;
        super.release();
    }

    private void deliver() {
        Camera.PreviewCallback cb = callback;
        if (frames == null || cb == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (CameraStandIn.pictureStamp() != stamp || size.width != width || size.height != height) {
            stamp = CameraStandIn.pictureStamp();
            width = size.width;
            height = size.height;
            byte[][] planes = CameraStandIn.picture(width, height);
            nv21 = new byte[width * height * 3 / 2];
            System.arraycopy(planes[0], 0, nv21, 0, width * height);
            for (int i = 0; i < width * height / 4; i++) {
                nv21[width * height + 2 * i] = planes[2][i];
                nv21[width * height + 2 * i + 1] = planes[1][i];
            }
        }
        byte[] buffer = buffers.poll();
        if (buffer == null || buffer.length < nv21.length) {
            return;
        }
        System.arraycopy(nv21, 0, buffer, 0, nv21.length);
        cb.onPreviewFrame(buffer, camera);
    }
}
