/*
 * Handles frames from the second camera, but only while an overlay or motion detection is active.
 * In PiP mode (multiCamOverlay below 9) it composes its image into the main frame already in the
 * scratch buffer, runs motion detection and, if an overlay is needed, blends and sends the result
 * itself. In modes 9 and 10 it writes its image into the right or lower half of a double-size
 * buffer, which MainFrameListener then completes.
 */
package app.webcam.listeners;

import android.media.Image;
import android.media.ImageReader;

import com.gallalio.android.WebCam.Activities.ServerNgActivity;

import java.nio.ByteBuffer;

public final class PipFrameListener implements ImageReader.OnImageAvailableListener {

    public final ServerNgActivity activity;

    public PipFrameListener(ServerNgActivity activity) {
        this.activity = activity;
    }

    @Override
    synchronized public void onImageAvailable(ImageReader reader) {
        final Image image = reader.acquireLatestImage();
        if (image == null) return;
        final int width = image.getWidth();
        final int height = image.getHeight();
        // For example, 640x480 gives 460800 bytes for one I420 frame; the two-camera layouts need
        // twice that.
        final int bufferSize = width * height * 3 / 2;

        boolean needsOverlay = activity.needsOverlay();
        if (!needsOverlay && !activity.isMotionActive()) {
            image.close();
            return;
        }

        int rotation = activity.cameraRotation;
        int pw = width, ph = height;
        // Same rotation mapping as the main listener, but keyed on whether the PiP camera faces
        // front. pw and ph hold the rotated size used for motion and sending.
        if (rotation == 1) {
            rotation = activity.isPipFront ? 3 : 1;
            pw = image.getHeight();
            ph = image.getWidth();
        } else if (rotation == 3) {
            rotation = activity.isPipFront ? 1 : 3;
            pw = image.getHeight();
            ph = image.getWidth();
        }

        if (activity.multiCamOverlay < 9) {
            // Single-camera (PiP) behaviour: compose into a buffer of exactly bufferSize bytes.
            if (activity.scratchBuffer != null
                    && activity.scratchBuffer.capacity() == bufferSize) {
                ServerNgActivity.composePip(activity, image, activity.scratchBuffer, rotation);
                image.close();
                activity.onBufferMotionFrame(activity.scratchBuffer, pw, ph);

                if (needsOverlay) {
                    activity.blendOverlay(activity.scratchBuffer, pw, ph);
                    activity.onVideoFrame(activity.scratchBuffer, pw, ph);
                }
                return;
            }
        }

        if (activity.scratchBuffer == null
                || activity.scratchBuffer.capacity() != 2 * bufferSize) {
            // Allocating the double buffer here is what lets MainFrameListener start writing its
            // half.
            activity.scratchBuffer = ByteBuffer.allocateDirect(2 * bufferSize);
        }

        // This listener fills the right or lower half; MainFrameListener fills the other half and sends
        // the frame.
        if (activity.multiCamOverlay == 9) {
            ServerNgActivity.copyStereoRight(image, activity.scratchBuffer, rotation);
        } else if (activity.multiCamOverlay == 10) {
            ServerNgActivity.copyDownImage(image, activity.scratchBuffer, rotation);
        }

        image.close();
    }

}
