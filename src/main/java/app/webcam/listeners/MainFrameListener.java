/*
 * Receives main-camera frames and routes them by mode. With no PiP reader, each frame goes to the
 * motion check; when an overlay is needed, the frame is also rotated into the activity's I420
 * scratch buffer, blended and sent through sendTask, one at a time under busy. With a PiP reader,
 * mode below 9 only writes the main frame for PipFrameListener to compose and send. Modes 9 and 10
 * fill one half of a double-size buffer, then run motion and send.
 */
package app.webcam.listeners;

import android.media.Image;
import android.media.ImageReader;

import com.gallalio.android.WebCam.Activities.ServerNgActivity;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Converts main-camera frames into the activity's scratch buffer and hands
 * them to a single re-usable task on a single-thread executor.
 */
public final class MainFrameListener implements ImageReader.OnImageAvailableListener {

    public final ServerNgActivity activity;
    /**
     * Size of the frame last prepared, after rotation and any doubling for the side-by-side or
     * stacked layouts.
     */
    public int frameWidth, frameHeight;
    public final ExecutorService executor;
    /**
     * Volatile, so a change made on another thread is seen here; while it is true, no new frame is
     * handed to sendTask.
     */
    public volatile boolean busy;
    public final androidx.activity.i_2 sendTask;

    public MainFrameListener(ServerNgActivity activity) {
        this.activity = activity;
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.executor = Executors.newSingleThreadExecutor();
        this.busy = false;
        this.sendTask = new androidx.activity.i_2(29, this);
    }

    @Override
    synchronized public void onImageAvailable(ImageReader reader) {
        final Image image = reader.acquireLatestImage();
        if (image == null) return;
        final boolean needsOverlay = activity.needsOverlay();
        if (activity.pipImageReader == null) {
            // Frames that arrive while one is in flight are closed unused, so at most one frame
            // waits on the executor.
            if (busy) {
                image.close();
                return;
            }
            frameWidth = image.getWidth();
            frameHeight = image.getHeight();
            activity.onImageMotionFrame(image, frameWidth, frameHeight);
            if (!needsOverlay) {
                image.close();
                return;
            }
            busy = true;
            // I420 size is a full Y plane plus quarter-size U and V planes. For example, 640x480
            // gives 307200 + 2 x 76800 = 460800 bytes; the buffer is reallocated only when this
            // size changes.
            final int bufferSize = frameWidth * frameHeight * 3 / 2;
            if (activity.scratchBuffer == null || activity.scratchBuffer.capacity() != bufferSize)
                activity.scratchBuffer = ByteBuffer.allocateDirect(bufferSize);
            if (activity.cameraRotation == 0) {
                ServerNgActivity.copyImageToI420(image, activity.scratchBuffer, 0);
            } else if (activity.cameraRotation == 1) {
                // Quarter-turn rotations swap the output dimensions, and a front camera uses the
                // opposite turn code, so a 1280x720 image with rotation 1 becomes a 720x1280
                // frame.
                ServerNgActivity.copyImageToI420(image, activity.scratchBuffer, activity.isMainFront ? 3 : 1);
                frameWidth = image.getHeight();
                frameHeight = image.getWidth();
            } else if (activity.cameraRotation == 2) {
                ServerNgActivity.copyImageToI420(image, activity.scratchBuffer, 2);
            } else if (activity.cameraRotation == 3) {
                ServerNgActivity.copyImageToI420(image, activity.scratchBuffer, activity.isMainFront ? 1 : 3);
                frameWidth = image.getHeight();
                frameHeight = image.getWidth();
            }
            // Closed before blending and sending, because all later work reads the scratch buffer
            // rather than the Image.
            image.close();

            activity.blendOverlay(activity.scratchBuffer, frameWidth, frameHeight);
            executor.execute(sendTask);
            return;
        }
        if (needsOverlay || activity.isMotionActive()) {
            frameWidth = image.getWidth();
            frameHeight = image.getHeight();
            final int bufferSize = frameWidth * frameHeight * 3 / 2;
            int rot = activity.cameraRotation;
            if (rot == 1) {
                rot = activity.isMainFront ? 3 : 1;
                frameWidth = image.getHeight();
                frameHeight = image.getWidth();
            } else if (rot == 3) {
                rot = activity.isMainFront ? 1 : 3;
                frameWidth = image.getHeight();
                frameHeight = image.getWidth();
            }

            if (activity.multiCamOverlay < 9) {
                if (activity.scratchBuffer == null || activity.scratchBuffer.capacity() != bufferSize)
                    activity.scratchBuffer = ByteBuffer.allocateDirect(bufferSize);

                ServerNgActivity.copyImageToI420(image, activity.scratchBuffer, rot);
            } else if (activity.scratchBuffer != null && activity.scratchBuffer.capacity() == bufferSize * 2) {
                if (activity.multiCamOverlay == 9) {
                    // Mode 9 places the two images side by side, doubling the width; mode 10
                    // stacks them, doubling the height.
                    frameWidth *= 2;
                    ServerNgActivity.copyStereoLeft(image, activity.scratchBuffer, rot);
                } else if (activity.multiCamOverlay == 10) {
                    frameHeight *= 2;
                    ServerNgActivity.copyUpImage(image, activity.scratchBuffer, rot);
                }
                activity.onBufferMotionFrame(activity.scratchBuffer, frameWidth, frameHeight);

                if (needsOverlay && !busy) {
                    busy = true;
                    activity.blendOverlay(activity.scratchBuffer, frameWidth, frameHeight);
                    executor.execute(sendTask);
                }
            }
        }
        image.close();
    }
}
