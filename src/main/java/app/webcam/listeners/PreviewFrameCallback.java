/*
 * Handles each NV21 preview frame from the legacy Camera API. When motion detection is running and
 * not busy, it scales the luma plane down and hands it to the detector's executor. When the
 * activity needs an overlay and no conversion is pending, it converts the frame to I420 for the
 * camera's rotation, blends the overlay into it and queues convertDoneTask on a single-thread
 * executor. Finally it returns the frame buffer to the camera for reuse.
 */
package app.webcam.listeners;

import android.hardware.Camera;

import app.motion.MotionDetectTask;

import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.Activities.ServerActivity;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PreviewFrameCallback implements Camera.PreviewCallback {
    public final ServerActivity activity;
    public final androidx.activity.i_2 convertDoneTask;
    /**
     * Set when a frame enters the overlay path, and while it stays true later frames skip that
     * path; volatile, so a value written on another thread is seen here.
     */
    public volatile boolean converting;
    public final ExecutorService executor;
    /**
     * These are the output dimensions after rotation, with width and height swapped for rotations
     * 1 and 3.
     */
    public int frameHeight;
    /**
     * This buffer is reused across frames and reallocated only when the frame size changes.
     */
    public ByteBuffer i420Buffer;
    public int frameWidth;

    public PreviewFrameCallback(ServerActivity activity) {
        this.activity = activity;
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.executor = Executors.newSingleThreadExecutor();
        this.converting = false;
        this.convertDoneTask = new androidx.activity.i_2(28, this);
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        BaseServerActivity baseServerActivity = activity;
        int width = baseServerActivity.cameraWidth;
        int height = baseServerActivity.cameraHeight;
        if (baseServerActivity.motionDetection.isRunning()) {
            MotionDetection motionDetection = baseServerActivity.motionDetection;
            // Setting ready marks a detection as in progress, so later frames skip detection while
            // it stays true.
            if (motionDetection.nativeHandle != 0 && !motionDetection.ready) {
                motionDetection.ready = true;
                int scaledWidth;
                int scaledHeight;
                // Limit the longer side to 640 pixels while keeping the aspect ratio
                if (width > height) {
                    scaledWidth = Math.min(width, 640);
                    // For 1280x720: scaledWidth 640, ratio 0.5, scaledHeight 360; a 320x240 frame
                    // keeps its size because the ratio is capped at 1.
                    scaledHeight = (int) (Math.min(scaledWidth * 1.0F / width, 1.0F) * height);
                } else {
                    scaledHeight = Math.min(height, 640);
                    scaledWidth = (int) (Math.min(scaledHeight * 1.0F / height, 1.0F) * width);
                }
                // Only luminance is copied, one byte per pixel, so 640x360 needs 230400 bytes.
                int lumaSize = scaledWidth * scaledHeight;
                Buffer buffer = motionDetection.buffer;
                if (buffer == null || buffer.capacity() != lumaSize) {
                    motionDetection.buffer = ByteBuffer.allocateDirect(lumaSize);
                }
                // Width is passed as the row stride of the source, and scaledWidth as the stride
                // of the target.
                Decoder.nativeScaleLuminance(data, width, width, height, motionDetection.buffer, scaledWidth, scaledWidth, scaledHeight);
                try {
                    // Detection runs off the camera thread, on the detector's own executor.
                    motionDetection.executor.execute(new MotionDetectTask(motionDetection, scaledWidth, scaledHeight));
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        if (!converting && activity.needsOverlay()) {
            converting = true;
            BaseServerActivity sizeSource = activity;
            int rotation = sizeSource.cameraRotation;
            if (rotation == 0 || rotation == 2) {
                frameWidth = sizeSource.cameraWidth;
                frameHeight = sizeSource.cameraHeight;
            } else {
                frameWidth = sizeSource.cameraHeight;
                frameHeight = sizeSource.cameraWidth;
            }
            // I420 holds a full luma plane plus two quarter-size chroma planes, so 720x1280 needs
            // 1382400 bytes.
            int bufferSize = (frameWidth * frameHeight * 3) / 2;
            if (i420Buffer == null || i420Buffer.capacity() != bufferSize) {
                i420Buffer = ByteBuffer.allocateDirect(bufferSize);
            }
            BaseServerActivity convertSource = activity;
            int frameRotation = convertSource.cameraRotation;
            // Rotation 1 uses rotate mode 1 for camera 0 and mode 3 otherwise, rotation 3 uses
            // mode 1 only for camera 1, and rotation 2 always uses mode 2.
            if (frameRotation == 0) {
                Decoder.nativeNV21toI420Buffer(data, i420Buffer, convertSource.cameraWidth, convertSource.cameraHeight);
            } else if (frameRotation == 1) {
                ByteBuffer byteBuffer = i420Buffer;
                int sourceWidth = convertSource.cameraWidth;
                int sourceHeight = convertSource.cameraHeight;
                int rotateMode = 3;
                if (convertSource.cameraId == 0) {
                    rotateMode = 1;
                }
                Decoder.nativeNV21toI420BufferRotate(data, byteBuffer, sourceWidth, sourceHeight, rotateMode);
            } else if (frameRotation == 3) {
                ByteBuffer byteBuffer = i420Buffer;
                int sourceWidth = convertSource.cameraWidth;
                int sourceHeight = convertSource.cameraHeight;
                int rotateMode = 3;
                if (convertSource.cameraId == 1) {
                    rotateMode = 1;
                }
                Decoder.nativeNV21toI420BufferRotate(data, byteBuffer, sourceWidth, sourceHeight, rotateMode);
            } else if (frameRotation == 2) {
                Decoder.nativeNV21toI420BufferRotate(data, i420Buffer, convertSource.cameraWidth, convertSource.cameraHeight, 2);
            }
            // Blending happens here on the callback thread before the task is queued, so the
            // buffer is complete before anything on the executor runs.
            activity.blendOverlay(i420Buffer, frameWidth, frameHeight);
            executor.execute(convertDoneTask);
        }
        Camera previewCamera = (Camera) activity.cameraHolder.camera;
        if (previewCamera != null) {
            // The buffer goes back to the camera only after it has been scaled and converted, so
            // the camera cannot fill it while it is still read.
            previewCamera.addCallbackBuffer(data);
        }
    }
}
