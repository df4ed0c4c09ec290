package app.motion;

import com.gallalio.android.OpenCV.MotionDetection;

/**
 * Runs the detector on the scaled luma frame in the detector's buffer, then lets the next frame be
 * queued.
 */
public final class MotionDetectTask implements Runnable {
    public final MotionDetection motionDetection;
    public final int width;
    public final int height;

    public MotionDetectTask(MotionDetection motionDetection, int width, int height) {
        this.motionDetection = motionDetection;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        MotionDetection md = motionDetection;
        try {
            MotionDetection.detectAndNotify(md, md.buffer, width, height);
        } finally {
            md.ready = false;
        }
    }
}
