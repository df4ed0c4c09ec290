// Stand-in for the phone's camera (a device that can't be had under Robolectric): registers one
// back camera with Robolectric's CameraManager and, while a capture session repeats a request,
// delivers YUV_420_888 frames to the ImageReaders it targets. The frames are made from the image
// file named by the system property camera.image (read again when the file changes), or from a
// built-in test pattern when none is given.
package standin.camera;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import static org.robolectric.Shadows.shadowOf;

@Implements(CameraManager.class)
public class CameraStandIn extends ShadowCameraManager {
    static final Map<Surface, StandInImageReader> READERS = new ConcurrentHashMap<>();
    private static final Size[] SIZES = {new Size(640, 480), new Size(1280, 720)};
    private boolean added;

    @Implementation
    @Override
    protected String[] getCameraIdList() throws android.hardware.camera2.CameraAccessException {
        if (!added) {
            added = true;
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
            for (Size size : SIZES) {
                map.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size);
            }
            ShadowCameraCharacteristics shadow = shadowOf(characteristics);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
            shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
            shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 15), new Range<>(30, 30)});
            addCamera("0", characteristics);
        }
        return super.getCameraIdList();
    }

    /** Starts the frames of a repeating request: each target that is an ImageReader gets them. */
    static void startFrames(CaptureRequest request, Object session) {
        Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        long interval = 1000 / (fps != null ? Math.max(1, fps.getUpper()) : 15);
        for (Surface target : request.getTargets()) {
            StandInImageReader reader = READERS.get(target);
            if (reader != null) {
                reader.startFrames(session, interval);
            }
        }
    }

    /** I420 planes of the picture at the given size: file given by camera.image, or a test pattern. */
    static byte[][] picture(int width, int height) {
        BufferedImage image = null;
        String name = System.getProperty("camera.image");
        if (name != null) {
            try {
                image = ImageIO.read(new File(name));
            } catch (Exception e) {
                image = null;
            }
        }
        byte[][] planes = {new byte[width * height], new byte[width * height / 4], new byte[width * height / 4]};
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image != null
                        ? image.getRGB(x * image.getWidth() / width, y * image.getHeight() / height)
                        : 0xffffff - ((x * 8 / width) * 0x202020);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                planes[0][y * width + x] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int i = (y / 2) * (width / 2) + x / 2;
                    planes[1][i] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                    planes[2][i] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                }
            }
        }
        return planes;
    }

    static long pictureStamp() {
        String name = System.getProperty("camera.image");
        return name == null ? 0 : new File(name).lastModified();
    }
}
