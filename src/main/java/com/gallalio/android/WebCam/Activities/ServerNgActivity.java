/*
 * Runs a Camera2 capture pipeline behind a server screen. onCreate lists every camera into
 * cameraList, expanding each logical multi-camera into pairings and single physical cameras, and
 * starts a background handler thread. startCamera and openCamera settle on a resolution the device
 * supports, open the device, and block on cameraLock until another thread notifies it.
 * configureCaptureSession then connects the preview TextureViews and the YUV ImageReaders into one
 * session, binding outputs to physical cameras for dual entries on API 28 and later. The static
 * helpers pass an Image's planes to native Decoder routines that fill a caller's buffer.
 * stopCamera releases the device, the readers and the surfaces.
 */
package com.gallalio.android.WebCam.Activities;

import tasks.ActivityTask;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.k_2;

import app.video.encoder.VideoEncoder;

import app.webcam.AppUtils;
import app.webcam.SortComparator;

import app.webcam.listeners.CameraEntry;
import app.webcam.listeners.CameraStateCallback;
import app.webcam.listeners.CaptureSessionCallback;
import app.webcam.listeners.ChoiceClickListener;
import app.webcam.listeners.DialogClickListener;
import app.webcam.listeners.MainFrameListener;
import app.webcam.listeners.PipFrameListener;
import app.webcam.listeners.PreviewSurfaceListener;
import app.webcam.listeners.ServerDialogClickListener;

import androidx.core.content.ContextCompat;

import util.MessageUtils;

import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.WebCamPro.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressLint({"ApplySharedPref", "SetTextI18n", "WakelockTimeout"})
public final class ServerNgActivity extends BaseServerActivity {

    // Shared ordering for chooseOutputSize and getSupportedSizes; both take the first element
    // after sorting with it, so it decides which size wins ties and fallbacks.
    public static final SortComparator sizeComparator = new SortComparator(1);
    // startCamera opens the device only while this equals 2. It is volatile so that a write made
    // on another thread is seen by the thread that reads it.
    public volatile int cameraState = 0;
    // Set in configureCaptureSession from LENS_FACING of the entry's primary physical camera; a
    // missing facing value counts as not front.
    public boolean isMainFront = false;
    // Set from the secondary physical camera, but only on the dual-camera session path; on the
    // single path it keeps its last value.
    public boolean isPipFront = false;
    // Copied from the selected entry in openCamera; getPreviewSize reads it to decide whether
    // overlay modes 9 and 10 double a dimension.
    public boolean isDualCamera = false;
    // Default buffer size for both preview SurfaceTextures and the source size in
    // applyPreviewTransform; openCamera replaces it with chooseOutputSize's result before the
    // device opens.
    public Size previewSize = new Size(640, 480);
    // Created in onCreate from cameraThread's looper; the image listeners and the camera state
    // callback run on it, off the UI thread.
    public Handler backgroundHandler;
    public final HandlerThread cameraThread = new HandlerThread("Camera2Run");
    // openCamera waits on this monitor right after requesting the open and continues only when
    // some other thread notifies it.
    public final Object cameraLock = new Object();
    public CameraManager cameraManager;
    // Holds CameraEntry objects. findCameraInfo matches them by toString against camera2Key, and
    // onSwitchCamera and switchWebcam use their positions.
    public final ArrayList cameraList = new ArrayList<>();
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader mainImageReader;
    public ImageReader pipImageReader;
    public CaptureRequest.Builder captureRequestBuilder;
    // Read from the "multi_cam_overlay" preference and passed to the native compose routines;
    // value 9 doubles reported widths and 10 doubles reported heights for dual entries.
    public int multiCamOverlay = 1;
    public Surface mainSurface;
    public Surface pipSurface;
    // The four view dimensions are what applyPreviewTransform fits the preview into; this code
    // only reads them.
    public int mainViewWidth;
    public int mainViewHeight;
    public int pipViewWidth;
    public int pipViewHeight;
    // Only cleared here, in stopCamera.
    public ByteBuffer scratchBuffer;
    // Working buffer for composePip, grown on demand and dropped in stopCamera so the next session
    // allocates a fresh one.
    public ByteBuffer outputBuffer;
    // pipSize and pipPadding come from preferences in onCreate, 66 and 16 by default, and are
    // handed unchanged to the native compose calls.
    public int pipSize = 66;
    public int pipPadding = 16;

    // Row and pixel strides are passed per plane because YUV_420_888 planes may carry padding at
    // each row end or interleave chroma with a pixel stride of 2. The crop rectangle limits the
    // copy to the valid region. The image must have three planes and byteBuffer must be sized by
    // the caller.
    public static void copyImageToI420(Image image, ByteBuffer byteBuffer, int rotation) {
        Rect cropRect = image.getCropRect();
        final Image.Plane[] planes = image.getPlanes();
        final int y_rs = planes[0].getRowStride();
        final int u_rs = planes[1].getRowStride();
        final int v_rs = planes[2].getRowStride();
        final int y_ps = planes[0].getPixelStride();
        final int u_ps = planes[1].getPixelStride();
        final int v_ps = planes[2].getPixelStride();
        Decoder.nativeImageToI420Buffer(byteBuffer, planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), y_rs, u_rs, v_rs, y_ps, u_ps, v_ps, cropRect.top, cropRect.left, cropRect.width(), cropRect.height(), rotation);
    }

    // Gathers the same plane, stride and crop values as copyImageToI420; only the native routine
    // called differs, and that routine decides which part of byteBuffer it writes.
    public static void copyStereoLeft(Image image, ByteBuffer byteBuffer, int rotation) {
        Rect cropRect = image.getCropRect();
        final Image.Plane[] planes = image.getPlanes();
        final int y_rs = planes[0].getRowStride();
        final int u_rs = planes[1].getRowStride();
        final int v_rs = planes[2].getRowStride();
        final int y_ps = planes[0].getPixelStride();
        final int u_ps = planes[1].getPixelStride();
        final int v_ps = planes[2].getPixelStride();
        Decoder.nativeStereoI420FrameLeftImage(byteBuffer, planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), y_rs, u_rs, v_rs, y_ps, u_ps, v_ps, cropRect.top, cropRect.left, cropRect.width(), cropRect.height(), rotation);
    }

    // Same gathering as copyStereoLeft, passed to the matching right-hand native routine.
    public static void copyStereoRight(Image image, ByteBuffer byteBuffer, int rotation) {
        Rect cropRect = image.getCropRect();
        final Image.Plane[] planes = image.getPlanes();
        final int y_rs = planes[0].getRowStride();
        final int u_rs = planes[1].getRowStride();
        final int v_rs = planes[2].getRowStride();
        final int y_ps = planes[0].getPixelStride();
        final int u_ps = planes[1].getPixelStride();
        final int v_ps = planes[2].getPixelStride();
        Decoder.nativeStereoI420FrameRightImage(byteBuffer, planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), y_rs, u_rs, v_rs, y_ps, u_ps, v_ps, cropRect.top, cropRect.left, cropRect.width(), cropRect.height(), rotation);
    }

    // Same plane and crop gathering, passed to the native up-image routine of the up/down pair.
    public static void copyUpImage(Image image, ByteBuffer byteBuffer, int rotation) {
        Rect cropRect = image.getCropRect();
        final Image.Plane[] planes = image.getPlanes();
        final int y_rs = planes[0].getRowStride();
        final int u_rs = planes[1].getRowStride();
        final int v_rs = planes[2].getRowStride();
        final int y_ps = planes[0].getPixelStride();
        final int u_ps = planes[1].getPixelStride();
        final int v_ps = planes[2].getPixelStride();
        Decoder.nativeUpDownI420FrameUpImage(byteBuffer, planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), y_rs, u_rs, v_rs, y_ps, u_ps, v_ps, cropRect.top, cropRect.left, cropRect.width(), cropRect.height(), rotation);
    }

    // Same gathering, passed to the native down-image routine of the up/down pair.
    public static void copyDownImage(Image image, ByteBuffer byteBuffer, int rotation) {
        Rect cropRect = image.getCropRect();
        final Image.Plane[] planes = image.getPlanes();
        final int y_rs = planes[0].getRowStride();
        final int u_rs = planes[1].getRowStride();
        final int v_rs = planes[2].getRowStride();
        final int y_ps = planes[0].getPixelStride();
        final int u_ps = planes[1].getPixelStride();
        final int v_ps = planes[2].getPixelStride();
        Decoder.nativeUpDownI420FrameDownImage(byteBuffer, planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), y_rs, u_rs, v_rs, y_ps, u_ps, v_ps, cropRect.top, cropRect.left, cropRect.width(), cropRect.height(), rotation);
    }

    // Unlike the other helpers, this one reads overlay mode, pip size and padding from the
    // activity and passes its outputBuffer as extra working space to the native call.
    public static void composePip(ServerNgActivity activity, Image image, ByteBuffer byteBuffer, int rotation) {
        Rect cropRect = image.getCropRect();
        final Image.Plane[] planes = image.getPlanes();
        final int y_rs = planes[0].getRowStride();
        final int u_rs = planes[1].getRowStride();
        final int v_rs = planes[2].getRowStride();
        final int y_ps = planes[0].getPixelStride();
        final int u_ps = planes[1].getPixelStride();
        final int v_ps = planes[2].getPixelStride();
        final int width = cropRect.width();
        final int height = cropRect.height();
        // Two bytes per cropped pixel; a 640x480 crop needs 614400 bytes.
        final int requiredCapacity = width * height * 2;
        // The buffer is reallocated only when it is too small, so it never shrinks while a session
        // runs and the same direct buffer is reused for every frame.
        if (activity.outputBuffer == null || activity.outputBuffer.capacity() < requiredCapacity) {
            activity.outputBuffer = ByteBuffer.allocateDirect(requiredCapacity);
        }
        // Rotation 0 uses the plain native variant; any other value goes to the variant that also
        // receives the rotation.
        if (rotation == 0) {
            Decoder.nativePipI420FrameImage(byteBuffer, planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), y_rs, u_rs, v_rs, y_ps, u_ps, v_ps, cropRect.top, cropRect.left, width, height, activity.multiCamOverlay, activity.pipSize, activity.pipPadding, activity.outputBuffer);
        } else {
            Decoder.nativePipI420FrameImageRotate(byteBuffer, planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), y_rs, u_rs, v_rs, y_ps, u_ps, v_ps, cropRect.top, cropRect.left, width, height, activity.multiCamOverlay, activity.pipSize, activity.pipPadding, rotation, activity.outputBuffer);
        }
    }

    // Builds or rebuilds the session for the current cameraWidth, cameraHeight and previewSize. It
    // does nothing without an open cameraDevice. Old readers and surfaces are closed first so that
    // a rebuild does not leave the earlier ones attached.
    public static void configureCaptureSession(final ServerNgActivity activity) {
        if (activity.cameraDevice == null) {
            return;
        }
        // Cleared first so that if anything below throws, isFlashOn, toggleFlash and the menu see
        // no builder instead of one for the old session.
        activity.captureRequestBuilder = null;
        if (activity.mainImageReader != null) {
            activity.mainImageReader.close();
            activity.mainImageReader = null;
        }
        if (activity.pipImageReader != null) {
            activity.pipImageReader.close();
            activity.pipImageReader = null;
        }
        if (activity.mainSurface != null) {
            activity.mainSurface.release();
            activity.mainSurface = null;
        }
        if (activity.pipSurface != null) {
            activity.pipSurface.release();
            activity.pipSurface = null;
        }
        // The reader runs at the full camera resolution, while the preview texture uses the
        // smaller previewSize. With at most 2 images, the reader cannot deliver more frames while
        // both are still held.
        activity.mainImageReader = ImageReader.newInstance(activity.cameraWidth, activity.cameraHeight, ImageFormat.YUV_420_888, 2);
        activity.mainImageReader.setOnImageAvailableListener(activity.mainFrameListener, activity.backgroundHandler);
        final Surface previewReaderSurface = activity.mainImageReader.getSurface();
        final SurfaceTexture surfaceTexture = activity.cameraView.getSurfaceTexture();
        surfaceTexture.setDefaultBufferSize(activity.previewSize.getWidth(), activity.previewSize.getHeight());
        activity.mainSurface = new Surface(surfaceTexture);
        // findCameraInfo falls back to the first entry, so an unknown camera2Key configures that
        // entry instead.
        CameraEntry cameraInfo = activity.findCameraInfo(activity.camera2Key);
        try {
            // The logical (group) camera supplies the frame-rate ranges; the primary physical
            // camera supplies the facing.
            final CameraCharacteristics logicalCharacteristics = activity.cameraManager.getCameraCharacteristics(cameraInfo.group);
            final CameraCharacteristics mainCharacteristics = activity.cameraManager.getCameraCharacteristics(cameraInfo.primaryId);
            Integer lensFacing = mainCharacteristics.get(CameraCharacteristics.LENS_FACING);
            activity.isMainFront = lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT;
            activity.captureRequestBuilder = activity.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            activity.captureRequestBuilder.addTarget(activity.mainSurface);
            activity.captureRequestBuilder.addTarget(previewReaderSurface);
            // The builder was created just above, so without stored preferences this reads the
            // preview template's own range.
            Range<Integer> targetFpsRange = activity.getTargetFpsRange();
            if (targetFpsRange != null) {
                Range<Integer>[] availableFpsRanges = logicalCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                if (availableFpsRanges != null && availableFpsRanges.length > 0) {
                    // A range the camera does not advertise is replaced by the last advertised
                    // one. For example, a stored 24-24 against [15-15, 15-30, 30-30] becomes
                    // 30-30.
                    if (!Arrays.asList(availableFpsRanges).contains(targetFpsRange)) {
                        targetFpsRange = availableFpsRanges[availableFpsRanges.length - 1];
                    }
                    activity.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, targetFpsRange);
                }
            }
            // setPhysicalCameraId and SessionConfiguration need API 28. Each of the four outputs
            // is bound to a physical id, so the primary camera feeds the main view and main
            // reader, and the secondary feeds the pip view and pip reader.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && cameraInfo.isDualCamera()) {
                // Both physical cameras of the logical camera stream into one session
                final CameraCharacteristics secondaryCharacteristics = activity.cameraManager.getCameraCharacteristics(cameraInfo.secondaryId);
                Integer secondaryFacing = secondaryCharacteristics.get(CameraCharacteristics.LENS_FACING);
                activity.isPipFront = secondaryFacing != null && secondaryFacing == CameraCharacteristics.LENS_FACING_FRONT;
                final SurfaceTexture secondaryTexture = activity.secondaryCameraView.getSurfaceTexture();
                secondaryTexture.setDefaultBufferSize(activity.previewSize.getWidth(), activity.previewSize.getHeight());
                activity.pipSurface = new Surface(secondaryTexture);
                // Same size and depth as the main reader, so both frame streams arrive at the
                // camera resolution.
                activity.pipImageReader = ImageReader.newInstance(activity.cameraWidth, activity.cameraHeight, ImageFormat.YUV_420_888, 2);
                activity.pipImageReader.setOnImageAvailableListener(activity.pipFrameListener, activity.backgroundHandler);
                final Surface pipReaderSurface = activity.pipImageReader.getSurface();
                activity.captureRequestBuilder.addTarget(activity.pipSurface);
                activity.captureRequestBuilder.addTarget(pipReaderSurface);
                OutputConfiguration mainPreviewOutput = new OutputConfiguration(activity.mainSurface);
                mainPreviewOutput.setPhysicalCameraId(cameraInfo.primaryId);
                OutputConfiguration mainImageOutput = new OutputConfiguration(previewReaderSurface);
                mainImageOutput.setPhysicalCameraId(cameraInfo.primaryId);
                OutputConfiguration pipPreviewOutput = new OutputConfiguration(activity.pipSurface);
                pipPreviewOutput.setPhysicalCameraId(cameraInfo.secondaryId);
                OutputConfiguration pipImageOutput = new OutputConfiguration(pipReaderSurface);
                pipImageOutput.setPhysicalCameraId(cameraInfo.secondaryId);
                List<OutputConfiguration> outputs = Arrays.asList(mainPreviewOutput, pipPreviewOutput, mainImageOutput, pipImageOutput);
                // Session callbacks on this path run on the main executor; the callback is tagged
                // 0 here and 1 on the single-camera path.
                SessionConfiguration sessionConfiguration = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, outputs, activity.getMainExecutor(), new CaptureSessionCallback(activity, 0));
                activity.cameraDevice.createCaptureSession(sessionConfiguration);
            } else {
                // Single-camera path: only the main preview and main reader are outputs, so
                // pipSurface and pipImageReader stay null and updatePreviewVisibility hides the
                // pip view.
                activity.cameraDevice.createCaptureSession(Arrays.asList(activity.mainSurface, previewReaderSurface), new CaptureSessionCallback(activity, 1), null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onRecordingChanged(boolean idle) {
    }

    @Override
    public final String getCameraApiName() {
        return getString(R.string.camera_api_2_name);
    }

    // With no pip surface, the pip view is hidden, but only once its texture exists. Otherwise it
    // is shown and an ActivityTask is posted to the view's queue, so it runs after the current
    // layout pass.
    public final void updatePreviewVisibility() {
        if (pipSurface == null) {
            if (secondaryCameraView.getSurfaceTexture() != null) {
                secondaryCameraView.setVisibility(View.INVISIBLE);
            }
            return;
        }
        secondaryCameraView.setVisibility(View.VISIBLE);
        secondaryCameraView.post(new ActivityTask(16, this));
    }

    @Override
    public final Size getPreviewSize() {
        // Starts from the camera resolution and swaps the axes for a quarter-turn rotation. For
        // example, 1280x720 at ROTATION_90 becomes 720x1280, and a dual entry with overlay 9 then
        // reports 1440x1280.
        int width = cameraWidth;
        int height = cameraHeight;
        if (cameraRotation == Surface.ROTATION_90 || cameraRotation == Surface.ROTATION_270) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        if (isDualCamera) {
            if (multiCamOverlay == 9) {
                width *= 2;
            } else if (multiCamOverlay == 10) {
                height *= 2;
            }
        }
        return new Size(width, height);
    }

    // Centres a rectangle with the preview's axes swapped inside the view, maps the view onto it,
    // and then scales and rotates around the view centre. At ROTATION_90 (value 1) it turns by
    // 90*(1-2) = -90 degrees, and at ROTATION_270 (value 3) by +90.
    public final void applyPreviewTransform(TextureView targetTextureView, int viewW, int viewH) {
        Size previewSize = this.previewSize;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewW, viewH);
        RectF previewRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        previewRect.offset(centerX - previewRect.centerX(), centerY - previewRect.centerY());
        matrix.setRectToRect(viewRect, previewRect, Matrix.ScaleToFit.FILL);
        final boolean isPipView = targetTextureView == secondaryCameraView;
        // The pip view always uses the smaller scale, so it shows the whole frame even when
        // fitView asks the main view to fill.
        final boolean shouldFitView = fitView && !isPipView;
        final float scale;
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            // Max fills the view and crops; min fits the whole frame. For a 1000x1000 view and a
            // 1280x720 preview upright, the ratios are 1000/1280 = 0.78 and 1000/720 = 1.39, so
            // fill uses 1.39 and fit uses 0.78.
            scale = shouldFitView ? Math.max((float) viewH / previewSize.getHeight(),
                    (float) viewW / previewSize.getWidth()) : Math.min((float) viewH / previewSize.getHeight(),
                    (float) viewW / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else {
            scale = shouldFitView ? Math.max((float) viewH / previewSize.getWidth(),
                    (float) viewW / previewSize.getHeight()) : Math.min((float) viewH / previewSize.getWidth(),
                    (float) viewW / previewSize.getHeight());
            matrix.postScale(scale, scale, centerX, centerY);
            if (Surface.ROTATION_180 == rotation) {
                matrix.postRotate(180, centerX, centerY);
            }
        }
        targetTextureView.setTransform(matrix);
    }

    // Matches on toString, the same form stored in camera2Key. An unknown key yields the first
    // entry, so callers can get a camera other than the key names; null comes back only when the
    // list is empty.
    public final CameraEntry findCameraInfo(String key) {
        for (CameraEntry entry : (ArrayList<CameraEntry>) cameraList) {
            if (entry.toString().equals(key)) {
                return entry;
            }
        }
        if (!cameraList.isEmpty()) {
            return (CameraEntry) cameraList.get(0);
        }
        return null;
    }

    public final Range<Integer> getTargetFpsRange() {
        // The preference range is used only when both bounds are stored, with -1 marking absence.
        // Otherwise the current builder value is returned, or null with no builder.
        final int lower = preferences.getInt("server_last_camera2_fps_lower", -1);
        final int upper = preferences.getInt("server_last_camera2_fps_upper", -1);
        if (lower != -1 && upper != -1) {
            return new Range<>(lower, upper);
        }
        return captureRequestBuilder != null ? captureRequestBuilder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE) : null;
    }

    // Keeps the SurfaceTexture sizes that fit within the camera resolution, sorts them, and
    // returns the first with exactly the camera's aspect ratio, else the first in sorted order.
    // Exact float comparison works because equal ratios round to the same float, for example
    // 1280/720 and 1920/1080. When no size fits, get(0) throws and the catch returns 640x480.
    public final Size chooseOutputSize(String cameraId) {
        try {
            StreamConfigurationMap map = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) return new Size(640, 480);
            Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
            if (sizes == null) return new Size(640, 480);
            ArrayList<Size> validSizes = new ArrayList<>();
            for (Size s : sizes) {
                if (s.getWidth() <= cameraWidth && s.getHeight() <= cameraHeight) {
                    validSizes.add(s);
                }
            }
            Collections.sort(validSizes, sizeComparator);
            float targetRatio = (float) cameraWidth / cameraHeight;
            for (Size s : validSizes) {
                if ((float) s.getWidth() / s.getHeight() == targetRatio) return s;
            }
            return validSizes.get(0);
        } catch (Exception e) {
            return new Size(640, 480);
        }
    }

    // Returns the YUV_420_888 sizes that also appear in the list VideoEncoder.getSupportedSizes
    // builds from the MediaRecorder sizes, sorted by sizeComparator. It returns null when the map
    // or either array is missing, or when the lookup throws; callers treat null as "cannot open".
    public final ArrayList getSupportedSizes(String physicalCameraId) {
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(physicalCameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) return null;
            Size[] jpgSizes = map.getOutputSizes(MediaRecorder.class);
            Size[] yuvSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
            if (jpgSizes != null && yuvSizes != null) {
                ArrayList jpgList = VideoEncoder.getSupportedSizes(jpgSizes);
                ArrayList<Size> finalSizes = new ArrayList<>();
                for (Size s : yuvSizes) {
                    if (jpgList.contains(s)) finalSizes.add(s);
                }
                Collections.sort(finalSizes, sizeComparator);
                return finalSizes;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public final void openCamera() {
        // Without the camera permission the activity closes rather than asking.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }
        // A camera that is already open is left as is. stopCamera must null
        // cameraDevice before a reopen can take effect.
        if (cameraDevice != null) return;
        try {
            CameraEntry cameraInfo = findCameraInfo(camera2Key);
            if (cameraInfo != null) {
                ArrayList supportedSizes = getSupportedSizes(cameraInfo.group);
                // A camera with no usable sizes is left closed, with no message.
                if (supportedSizes == null) return;
                cameraName = cameraInfo.description;
                // Fallback ladder for an unsupported resolution. 1920x1080 is tried only when the
                // requested width or height reaches 1920 or 1080, and 1280x720 only when one
                // reaches 1280 or 720; otherwise it uses 640x480 or the first supported size. For
                // example, a request for 2560x1440 becomes 1920x1080 if that is supported, while
                // an unsupported 800x600 drops straight to 640x480.
                if (!supportedSizes.contains(new Size(cameraWidth, cameraHeight))) {
                    if ((cameraWidth < 1920 && cameraHeight < 1080) || !supportedSizes.contains(new Size(1920, 1080))) {
                        if ((cameraWidth < 1280 && cameraHeight < 720) || !supportedSizes.contains(new Size(1280, 720))) {
                            if (supportedSizes.contains(new Size(640, 480))) {
                                cameraWidth = 640;
                                cameraHeight = 480;
                            } else {
                                Size fallback = (Size) supportedSizes.get(0);
                                cameraWidth = fallback.getWidth();
                                cameraHeight = fallback.getHeight();
                            }
                        } else {
                            cameraWidth = 1280;
                            cameraHeight = 720;
                        }
                    } else {
                        cameraWidth = 1920;
                        cameraHeight = 1080;
                    }
                }
                isDualCamera = cameraInfo.isDualCamera();
                // Must follow the resolution choice, because chooseOutputSize filters by
                // cameraWidth and cameraHeight.
                previewSize = chooseOutputSize(cameraInfo.group);
                MessageUtils.show(Toast.LENGTH_SHORT, this, cameraInfo.description + " " + cameraWidth + "x" + cameraHeight);
                refreshWatermark();
                // Transforms are applied before the device opens so that they use the new
                // previewSize.
                applyPreviewTransform(cameraView, mainViewWidth, mainViewHeight);
                applyPreviewTransform(secondaryCameraView, pipViewWidth, pipViewHeight);
                // Block until the camera state callback reports the open result
                synchronized (cameraLock) {
                    // The state callback runs on backgroundHandler, so this must not be called on
                    // cameraThread, or the wait would block the thread that has to run the
                    // callback. The wait has no timeout.
                    cameraManager.openCamera(cameraInfo.group, cameraStateListener, backgroundHandler);
                    cameraLock.wait();
                }
                updateFitView();
            }
        } catch (Exception e) {
            // Any failure during setup or the wait closes the activity.
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public final boolean isFlashOn() {
        try {
            CameraEntry info = findCameraInfo(camera2Key);
            String groupId = info != null ? info.group : null;
            if (groupId == null) return false;
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(groupId);
            Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (flashAvailable != null && flashAvailable && captureRequestBuilder != null && captureSession != null) {
                Integer mode = captureRequestBuilder.get(CaptureRequest.FLASH_MODE);
                return mode != null && mode != CaptureRequest.FLASH_MODE_OFF;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final void onStartCamera() {
        updateFitView();
    }

    @Override
    public final k_2 getSizeChoices() {
        CameraEntry info = findCameraInfo(camera2Key);
        if (info == null) return new k_2(-1, new String[0], 2);
        ArrayList choices = getSupportedSizes(info.group);
        if (choices == null) return new k_2(-1, new String[0], 2);
        Size activeSize = new Size(cameraWidth, cameraHeight);
        int checkedIdx = -1;
        String[] labels = new String[choices.size()];
        final boolean isDual = info.isDualCamera();
        for (int i = 0; i < labels.length; i++) {
            Size s = (Size) choices.get(i);
            int w = isDual && multiCamOverlay == 9 ? s.getWidth() * 2 : s.getWidth();
            int h = isDual && multiCamOverlay == 10 ? s.getHeight() * 2 : s.getHeight();
            labels[i] = w + "x" + h;
            if (activeSize.getWidth() == s.getWidth() && activeSize.getHeight() == s.getHeight()) {
                checkedIdx = i;
            }
        }
        return new k_2(checkedIdx, labels, 2);
    }

    @Override
    public final void setCameraResolution(int index) {
        CameraEntry info = findCameraInfo(camera2Key);
        String groupId = info != null ? info.group : null;
        if (groupId == null) return;
        ArrayList choices = getSupportedSizes(groupId);
        if (choices != null && index >= 0 && index < choices.size()) {
            Size current = new Size(cameraWidth, cameraHeight);
            Size selected = (Size) choices.get(index);
            if (!current.equals(selected)) {
                if (!isMotionActive()) {
                    cameraWidth = selected.getWidth();
                    cameraHeight = selected.getHeight();
                    restartAll();
                    stopMediaIfUnused();
                }
            }
        }
    }

    // Restarts only when the new rotation is on the other axis. isRotationAllowed compares it
    // with the stored, previous rotation, so it is checked before the new value is stored.
    @Override
    public final void setCameraRotation(int rotation) {
        if (cameraRotation != rotation) {
            boolean hadAllowed = isRotationAllowed(rotation);
            cameraRotation = rotation;
            if (!hadAllowed) {
                restartAll();
                restartStreams();
            }
        }
    }

    @Override
    public final void startCamera() {
        SurfaceTexture texture = cameraView.getSurfaceTexture();
        SurfaceTexture pipTexture = secondaryCameraView.getSurfaceTexture();
        if (texture != null && pipTexture != null && cameraState == 2) {
            openCamera();
        }
    }

    // Created during field initialisation with this activity, so they exist before onCreate
    // registers and uses them. The surface listeners are tagged 0 for the main view and 1 for the
    // pip view.
    public final CameraStateCallback cameraStateListener = new CameraStateCallback(this);
    public final MainFrameListener mainFrameListener = new MainFrameListener(this);
    public final PipFrameListener pipFrameListener = new PipFrameListener(this);
    public final PreviewSurfaceListener mainSurfaceListener = new PreviewSurfaceListener(this, 0);
    public final PreviewSurfaceListener pipSurfaceListener = new PreviewSurfaceListener(this, 1);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Rebuilds cameraList on every creation. Entries go through a HashSet first, so the list
        // order follows the set's iteration, not camera id order.
        super.onCreate(savedInstanceState);
        cameraList.clear();
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            Set cameraSet = new HashSet();
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics chars = cameraManager.getCameraCharacteristics(id);
                boolean isMultiCam = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    int[] caps = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    if (caps != null) {
                        for (int cap : caps) {
                            if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                                isMultiCam = true;
                                break;
                            }
                        }
                    }
                    // A logical multi-camera yields both pairings of its first two physical cameras plus each one alone
                    if (isMultiCam) {
                        // For example, a logical id 0 with physical ids [2, 3] adds (0,2,3),
                        // (0,3,2), (0,2,2) and (0,3,3), and continue keeps id 0 itself from being
                        // added as its own entry.
                        ArrayList<String> physicalIds = new ArrayList<>(chars.getPhysicalCameraIds());
                        if (physicalIds.size() > 1) {
                            cameraSet.add(new CameraEntry(this, id, physicalIds.get(0), physicalIds.get(1)));
                            cameraSet.add(new CameraEntry(this, id, physicalIds.get(1), physicalIds.get(0)));
                            for (String pid : physicalIds) {
                                cameraSet.add(new CameraEntry(this, id, pid, pid));
                            }
                            continue;
                        }
                    }
                }
                // Plain cameras, and multi-cameras with fewer than two physical ids, become one
                // entry that uses the id in all three positions.
                cameraSet.add(new CameraEntry(this, id, id, id));
            }
            // Entries are copied only after the loop, so a failure part way through leaves
            // cameraList empty.
            cameraList.addAll(cameraSet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing or unparsable overlay preference falls back to 1.
        multiCamOverlay = AppUtils.parseIntOrDefault(1, preferences.getString("multi_cam_overlay", "1"));
        pipSize = preferences.getInt("pip_size", 66);
        pipPadding = preferences.getInt("pip_padding", 16);
        cameraView.setSurfaceTextureListener(mainSurfaceListener);
        secondaryCameraView.setSurfaceTextureListener(pipSurfaceListener);
        // The thread must be started before getLooper, which gives no looper for a thread that is
        // not running.
        cameraThread.start();
        backgroundHandler = new Handler(cameraThread.getLooper());
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already due run, then stops the camera looper.
        cameraThread.quitSafely();
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // The icon shows the action a tap will take: the flash-off icon while a non-OFF mode
            // is set. Any exception, such as a missing item, leaves the icon unchanged.
            if (captureRequestBuilder != null) {
                Integer mode = captureRequestBuilder.get(CaptureRequest.FLASH_MODE);
                MenuItem flashItem = menu.findItem(R.id.item_flash_on_off);
                flashItem.setIcon(mode != null && mode != CaptureRequest.FLASH_MODE_OFF
                        ? R.drawable.ic_action_flash_off : R.drawable.ic_action_flash_on);
            }
        } catch (Exception ignored) {
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void stopCamera() {
        // Flash is reset in the builder before it is dropped, and the menu is invalidated so it
        // redraws with the flash-on icon.
        if (captureRequestBuilder != null) {
            captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            invalidateOptionsMenu();
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            // Nulling the device is what lets a later openCamera proceed past its already-open
            // check.
            cameraDevice = null;
        }
        captureRequestBuilder = null;
        if (mainImageReader != null) {
            // Each reader is closed while holding its listener's monitor, so the close cannot
            // overlap any code that synchronizes on the same listener.
            synchronized (mainFrameListener) {
                mainImageReader.close();
                mainImageReader = null;
            }
        }
        if (pipImageReader != null) {
            synchronized (pipFrameListener) {
                pipImageReader.close();
                pipImageReader = null;
            }
        }
        if (mainSurface != null) {
            mainSurface.release();
            mainSurface = null;
        }
        if (pipSurface != null) {
            pipSurface.release();
            pipSurface = null;
            // The pip view is hidden only when a pip surface existed, which is the dual-camera
            // case.
            secondaryCameraView.setVisibility(View.INVISIBLE);
        }
        // Dropping the buffers makes composePip allocate again for the next session's frame size.
        scratchBuffer = null;
        outputBuffer = null;
        super.stopCamera();
    }

    @Override
    public final void updateFitView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // In picture-in-picture on API 26 and later, the window aspect follows the
                // display. At ROTATION_0 or 180 it is height:width, so 1280x720 gives 720:1280;
                // otherwise it is width:height. Failures are ignored so the transforms below still
                // run.
                if (isInPictureInPictureMode()) {
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    PictureInPictureParams.Builder params = new android.app.PictureInPictureParams.Builder();
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                        params.setAspectRatio(new Rational(cameraHeight, cameraWidth));
                    } else {
                        params.setAspectRatio(new Rational(cameraWidth, cameraHeight));
                    }
                    setPictureInPictureParams(params.build());
                }
            } catch (Exception e) {
            }
        }
        applyPreviewTransform(cameraView, mainViewWidth, mainViewHeight);
        applyPreviewTransform(secondaryCameraView, pipViewWidth, pipViewHeight);
        updatePreviewVisibility();
    }

    @Override
    public final void onFramerate() {
        try {
            final CameraEntry info = findCameraInfo(camera2Key);
            final String groupId = info != null ? info.group : null;
            if (groupId == null) return;
            final CameraCharacteristics chars = cameraManager.getCameraCharacteristics(groupId);
            final Range<Integer>[] ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (ranges == null) return;
            final Range<Integer> current = getTargetFpsRange();
            final String[] items = new String[ranges.length];
            int selected = -1;
            for (int i = 0; i < items.length; i++) {
                Range<Integer> r = ranges[i];
                int low = (int) r.getLower();
                int high = (int) r.getUpper();
                if (low == high) {
                    items[i] = String.format(Locale.US, high + " FPS Max");
                } else {
                    items[i] = String.format(Locale.US, low + "-" + high + " FPS");
                }
                if (r.equals(current)) {
                    selected = i;
                }
            }
            final int checked = selected != -1 ? selected : ranges.length - 1;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.framerate);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.cancel, null);
            // The listener receives both the range array and the current range.
            builder.setSingleChoiceItems(items, checked, new DialogClickListener(this, ranges, current, 1));
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onSwitchCamera() {
        // An unknown key resolves to the first entry, so the switch then moves to index 1. The
        // index wraps to 0 after the last entry, so with three entries, index 2 goes to 0.
        final CameraEntry current = findCameraInfo(camera2Key);
        final int idx = cameraList.indexOf(current);
        final int nextIdx = idx + 1 >= cameraList.size() ? 0 : idx + 1;
        camera2Key = ((CameraEntry) cameraList.get(nextIdx)).toString();
        // restartAll runs before stopMediaIfUnused, as in setCameraResolution.
        restartAll();
        stopMediaIfUnused();
    }

    // The size dialog uses the same labelling and matching rules as getSizeChoices.
    @Override
    public final void onImageSize() {
        final CameraEntry info = findCameraInfo(camera2Key);
        // No dialog is shown when there is no entry or the size lookup returns null.
        if (info != null) {
            final ArrayList choices = getSupportedSizes(info.group);
            if (choices != null) {
                final Size active = new Size(cameraWidth, cameraHeight);
                int checked = -1;
                final String[] options = new String[choices.size()];
                final boolean isDual = info.isDualCamera();
                for (int i = 0; i < options.length; i++) {
                    Size s = (Size) choices.get(i);
                    int w = isDual && multiCamOverlay == 9 ? s.getWidth() * 2 : s.getWidth();
                    int h = isDual && multiCamOverlay == 10 ? s.getHeight() * 2 : s.getHeight();
                    options[i] = w + "x" + h;
                    if (active.getWidth() == s.getWidth() && active.getHeight() == s.getHeight()) {
                        checked = i;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.size);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.cancel, null);
                // The listener receives the initially checked index along with the same unlabelled
                // size list, so it can tell whether the choice changed.
                builder.setSingleChoiceItems(options, checked, new ChoiceClickListener(this, checked, choices, 2));
                builder.create().show();
            }
        }
    }



    @Override
    public final void switchWebcam() {
        // Lists every entry by description and checks the one whose toString equals camera2Key,
        // else the first, matching findCameraInfo's fallback.
        final int count = cameraList.size();
        final String[] labels = new String[count];
        boolean hasDual = false;
        int checked = -1;
        for (int i = 0; i < count; i++) {
            final CameraEntry e = (CameraEntry) cameraList.get(i);
            labels[i] = e.description;
            if (camera2Key.equals(e.toString())) {
                checked = i;
            }
        }
        if (checked == -1 && !cameraList.isEmpty()) {
            checked = 0;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cam_switch);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.setSingleChoiceItems(labels, checked, new ServerDialogClickListener(this, 7));
        builder.create().show();
        // The dialog is shown first; a long toast follows when no entry in the list is a dual
        // camera.
        for (int i = 0; i < cameraList.size(); i++) {
            final CameraEntry entry = (CameraEntry) cameraList.get(i);
            if (entry.isDualCamera()) {
                hasDual = true;
                break;
            }
        }
        if (!hasDual) {
            Toast.makeText(ServerNgActivity.this, R.string.multicam_no_support, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void toggleFlash() {
        try {
            CameraEntry info = findCameraInfo(camera2Key);
            String groupId = info != null ? info.group : null;
            if (groupId == null) return;
            CameraCharacteristics chars = cameraManager.getCameraCharacteristics(groupId);
            Boolean flashAvailable = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (flashAvailable != null && flashAvailable && captureRequestBuilder != null && captureSession != null) {
                Integer mode = captureRequestBuilder.get(CaptureRequest.FLASH_MODE);
                if (mode != null) {
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, mode == CaptureRequest.FLASH_MODE_OFF ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                    CaptureRequest request = captureRequestBuilder.build();
                    // The rebuilt request replaces the session's repeating request with no capture
                    // callback; invalidateOptionsMenu then lets onPrepareOptionsMenu swap the
                    // icon.
                    captureSession.setRepeatingRequest(request, null, null);
                    invalidateOptionsMenu();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
