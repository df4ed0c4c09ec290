package app.motion;

import com.gallalio.android.OpenCV.MotionDetection;

import motion.MotionTask;

/**
 * The name the legacy camera's preview callback uses for motion.MotionTask, which does the work.
 */
public final class MotionDetectTask extends MotionTask {

    public MotionDetectTask(MotionDetection motionDetection, int width, int height) {
        super(motionDetection, width, height);
    }
}
