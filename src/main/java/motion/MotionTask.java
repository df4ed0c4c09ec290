package motion;

import com.gallalio.android.OpenCV.MotionDetection;

/**
 * Analyses the scaled luma frame in the detector's buffer on the detector's executor, then lets
 * the next frame in (ready is the detector's busy flag).
 */
public class MotionTask implements Runnable {
    public final MotionDetection detection;
    public final int width;
    public final int height;

    public MotionTask(MotionDetection detection, int width, int height) {
        this.detection = detection;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        try {
            MotionDetection.detectAndNotify(detection, detection.buffer, width, height);
        } finally {
            detection.ready = false;
        }
    }
}
