package com.gallalio.android.WebCam.Activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.k_2;

import app.webcam.listeners.ActivityTextureListener;
import app.webcam.listeners.ChoiceClickListener;
import app.webcam.listeners.PreviewFrameCallback;
import app.webcam.listeners.PreviewStartTask;
import app.webcam.listeners.ServerDismissListener;

import com.gallalio.android.WebCamPro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import util.MessageUtils;

/**
 * The camera server screen on the legacy android.hardware.Camera API (preference camera_api "1").
 * Preview frames arrive as NV21 on the camera thread and go through PreviewFrameCallback into
 * onVideoFrame, like the Camera2 frames of ServerNgActivity.
 */
@SuppressLint({"ApplySharedPref", "SetTextI18n", "WakelockTimeout"})
public final class ServerActivity extends BaseServerActivity {

    public static final int DEFAULT_MODE = 0;
    public boolean surfaceReady = false;
    public final HandlerThread cameraThread = new HandlerThread("CameraRun");
    public Handler cameraHandler;
    public final CameraHolder cameraHolder = new CameraHolder(this);
    public final PreviewFrameCallback previewCallback = new PreviewFrameCallback(this);
    public final ActivityTextureListener surfaceListener = new ActivityTextureListener(this, 2);
    // Preview sizes of the open camera, largest first; kept for the size dialog and /size.
    public final ArrayList<Camera.Size> supportedSizes = new ArrayList<>();
    public final ArrayList<int[]> supportedFpsRanges = new ArrayList<>();

    /**
     * The open camera of this screen; camera is null while none is open.
     */
    public static final class CameraHolder {
        public final ServerActivity activity;
        public Object camera;

        public CameraHolder(ServerActivity activity) {
            this.activity = activity;
        }

        public final boolean isActive() {
            return camera != null;
        }

        // Opens camera id with the preview size nearest the requested one that it supports
        // (requested, then 1920x1080, 1280x720, 640x480, then the largest), the saved frame-rate
        // range, and NV21 frames delivered with buffers to PreviewFrameCallback.
        public final void start(SurfaceTexture texture, int id, int width, int height, int viewWidth, int viewHeight) throws IOException {
            final ServerActivity a = activity;
            final Camera c = Camera.open(id);
            try {
                final Camera.Parameters params = c.getParameters();
                final List<Camera.Size> sizes = params.getSupportedPreviewSizes();
                a.supportedSizes.clear();
                if (sizes != null) a.supportedSizes.addAll(sizes);
                Collections.sort(a.supportedSizes, (x, y) -> Integer.compare(y.width * y.height, x.width * x.height));
                if (!a.supportedSizes.isEmpty() && a.findSize(width, height) < 0) {
                    if ((width >= 1920 || height >= 1080) && a.findSize(1920, 1080) >= 0) {
                        width = 1920;
                        height = 1080;
                    } else if ((width >= 1280 || height >= 720) && a.findSize(1280, 720) >= 0) {
                        width = 1280;
                        height = 720;
                    } else if (a.findSize(640, 480) >= 0) {
                        width = 640;
                        height = 480;
                    } else {
                        width = a.supportedSizes.get(0).width;
                        height = a.supportedSizes.get(0).height;
                    }
                }
                a.cameraWidth = width;
                a.cameraHeight = height;
                params.setPreviewSize(width, height);
                params.setPreviewFormat(ImageFormat.NV21);
                a.supportedFpsRanges.clear();
                final List<int[]> ranges = params.getSupportedPreviewFpsRange();
                if (ranges != null) a.supportedFpsRanges.addAll(ranges);
                final int[] fps = a.getTargetFpsRange();
                if (fps != null) params.setPreviewFpsRange(fps[0], fps[1]);
                c.setParameters(params);
                c.setPreviewTexture(texture);
                final int bufferSize = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
                c.addCallbackBuffer(new byte[bufferSize]);
                c.addCallbackBuffer(new byte[bufferSize]);
                c.setPreviewCallbackWithBuffer(a.previewCallback);
                c.startPreview();
                camera = c;
            } catch (RuntimeException e) {
                c.release();
                throw e;
            }
        }

        public final void stop() {
            final Camera c = (Camera) camera;
            if (c == null) return;
            camera = null;
            try {
                c.setPreviewCallbackWithBuffer(null);
                c.stopPreview();
            } catch (Exception ignored) {
            } finally {
                c.release();
            }
        }
    }

    public final int findSize(int width, int height) {
        for (int i = 0; i < supportedSizes.size(); i++) {
            final Camera.Size s = supportedSizes.get(i);
            if (s.width == width && s.height == height) return i;
        }
        return -1;
    }

    // The saved range if the camera lists it, else none (the camera's default stays).
    public final int[] getTargetFpsRange() {
        final int lower = preferences.getInt("server_last_camera_fps_lower", -1);
        final int upper = preferences.getInt("server_last_camera_fps_upper", -1);
        if (lower == -1 || upper == -1) return null;
        for (int[] r : supportedFpsRanges) {
            if (r[0] == lower && r[1] == upper) return r;
        }
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraView.setSurfaceTextureListener(surfaceListener);
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        cameraThread.quitSafely();
        previewCallback.executor.shutdown();
    }

    // Opens the camera on the camera thread (so preview frames are delivered there) and waits
    // for it, like ServerNgActivity.openCamera.
    public final void startCamera(SurfaceTexture texture) {
        if (cameraHolder.isActive() || cameraHandler == null) return;
        try {
            synchronized (cameraThread) {
                cameraHandler.post(new PreviewStartTask(this, texture, cameraView.getWidth(), cameraView.getHeight()));
                cameraThread.wait();
            }
        } catch (InterruptedException e) {
            return;
        }
        if (!cameraHolder.isActive()) {
            MessageUtils.show(Toast.LENGTH_SHORT, this, getString(R.string.camera_open_failed));
            return;
        }
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraName = getString(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? R.string.camera_front : R.string.camera_back);
        MessageUtils.show(Toast.LENGTH_SHORT, this, cameraName + " " + cameraWidth + "x" + cameraHeight);
        refreshWatermark();
        updateFitView();
    }

    @Override
    public final void startCamera() {
        final SurfaceTexture texture = cameraView.getSurfaceTexture();
        if (texture != null && surfaceReady) {
            startCamera(texture);
        }
    }

    @Override
    public final void stopCamera() {
        if (cameraHolder.isActive()) {
            // Closed on the camera thread, so a preview frame being handled there finishes first.
            try {
                synchronized (cameraThread) {
                    cameraHandler.post(() -> {
                        cameraHolder.stop();
                        synchronized (cameraThread) {
                            cameraThread.notify();
                        }
                    });
                    cameraThread.wait();
                }
            } catch (InterruptedException ignored) {
            }
            invalidateOptionsMenu();
        }
        super.stopCamera();
    }

    @Override
    public final void onRecordingChanged(boolean idle) {
    }

    @Override
    public final String getCameraApiName() {
        return getString(R.string.camera_api_1_name);
    }

    // Width and height swap for rotations 1 and 3 (90° and 270°).
    @Override
    public final Size getPreviewSize() {
        if (cameraRotation == Surface.ROTATION_90 || cameraRotation == Surface.ROTATION_270) {
            return new Size(cameraHeight, cameraWidth);
        }
        return new Size(cameraWidth, cameraHeight);
    }

    // Whether the torch is on.
    @Override
    public final boolean isFlashOn() {
        try {
            final Camera c = (Camera) cameraHolder.camera;
            return c != null && Camera.Parameters.FLASH_MODE_TORCH.equals(c.getParameters().getFlashMode());
        } catch (Exception e) {
            return false;
        }
    }

    // Toggles the torch on a camera that has one.
    @Override
    public final void toggleFlash() {
        try {
            final Camera c = (Camera) cameraHolder.camera;
            if (c == null) return;
            final Camera.Parameters params = c.getParameters();
            final List<String> modes = params.getSupportedFlashModes();
            if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) return;
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())
                    ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            c.setParameters(params);
            invalidateOptionsMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onStartCamera() {
        updateFitView();
    }

    @Override
    public final k_2 getSizeChoices() {
        final String[] labels = new String[supportedSizes.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = supportedSizes.get(i).width + "x" + supportedSizes.get(i).height;
        }
        return new k_2(findSize(cameraWidth, cameraHeight), labels, 2);
    }

    // Indices out of range, or the current size, do nothing; nor does a change while motion
    // detection is active.
    @Override
    public final void setCameraResolution(int index) {
        if (index < 0 || index >= supportedSizes.size() || index == findSize(cameraWidth, cameraHeight) || isMotionActive()) {
            return;
        }
        cameraWidth = supportedSizes.get(index).width;
        cameraHeight = supportedSizes.get(index).height;
        restartAll();
        stopMediaIfUnused();
    }

    @Override
    public final void setCameraRotation(int rotation) {
        if (cameraRotation != rotation) {
            boolean hadAllowed = isRotationAllowed(rotation);
            cameraRotation = rotation;
            if (!hadAllowed) {
                restartAll();
            }
        }
    }

    // Scales the preview buffer onto the view, cropping (fit view) or letterboxing, and turns it
    // against the display rotation, as ServerNgActivity.applyPreviewTransform does.
    @Override
    public final void updateFitView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (isInPictureInPictureMode()) {
                    final int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    final PictureInPictureParams.Builder params = new PictureInPictureParams.Builder();
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                        params.setAspectRatio(new Rational(cameraHeight, cameraWidth));
                    } else {
                        params.setAspectRatio(new Rational(cameraWidth, cameraHeight));
                    }
                    setPictureInPictureParams(params.build());
                }
            } catch (Exception ignored) {
            }
        }
        final int viewW = cameraView.getWidth();
        final int viewH = cameraView.getHeight();
        if (viewW == 0 || viewH == 0) return;
        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
        final Matrix matrix = new Matrix();
        final RectF viewRect = new RectF(0, 0, viewW, viewH);
        final RectF previewRect = new RectF(0, 0, cameraHeight, cameraWidth);
        final float centerX = viewRect.centerX();
        final float centerY = viewRect.centerY();
        previewRect.offset(centerX - previewRect.centerX(), centerY - previewRect.centerY());
        matrix.setRectToRect(viewRect, previewRect, Matrix.ScaleToFit.FILL);
        final float scale;
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            scale = fitView ? Math.max((float) viewH / cameraHeight, (float) viewW / cameraWidth)
                    : Math.min((float) viewH / cameraHeight, (float) viewW / cameraWidth);
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else {
            scale = fitView ? Math.max((float) viewH / cameraWidth, (float) viewW / cameraHeight)
                    : Math.min((float) viewH / cameraWidth, (float) viewW / cameraHeight);
            matrix.postScale(scale, scale, centerX, centerY);
            if (Surface.ROTATION_180 == rotation) {
                matrix.postRotate(180, centerX, centerY);
            }
        }
        cameraView.setTransform(matrix);
        secondaryCameraView.setVisibility(View.INVISIBLE);
    }

    // The camera's lists are read when it opens, so a closed camera is opened for the dialog and
    // closed again on dismiss if nothing else needs it (ServerDismissListener).
    public final boolean ensureCameraLists() {
        if (supportedSizes.isEmpty()) startCamera();
        return !supportedSizes.isEmpty();
    }

    @Override
    public final void onFramerate() {
        if (!ensureCameraLists()) return;
        final int[] current = getTargetFpsRange();
        final String[] items = new String[supportedFpsRanges.size()];
        int checked = -1;
        for (int i = 0; i < items.length; i++) {
            final int[] r = supportedFpsRanges.get(i);
            final int low = r[0] / 1000;
            final int high = r[1] / 1000;
            items[i] = low == high ? String.format(Locale.US, "%d FPS Max", high) : String.format(Locale.US, "%d-%d FPS", low, high);
            if (current != null && r[0] == current[0] && r[1] == current[1]) checked = i;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.framerate)
                .setCancelable(false)
                .setPositiveButton(android.R.string.cancel, null)
                .setSingleChoiceItems(items, checked, new ChoiceClickListener(this, checked, supportedFpsRanges, 0))
                .setOnDismissListener(new ServerDismissListener(this, 0))
                .create().show();
    }

    @Override
    public final void onImageSize() {
        if (!ensureCameraLists()) return;
        final int checked = findSize(cameraWidth, cameraHeight);
        final String[] options = new String[supportedSizes.size()];
        for (int i = 0; i < options.length; i++) {
            options[i] = supportedSizes.get(i).width + "x" + supportedSizes.get(i).height;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.size)
                .setCancelable(false)
                .setPositiveButton(android.R.string.cancel, null)
                .setSingleChoiceItems(options, checked, new ChoiceClickListener(this, checked, supportedSizes, 1))
                .setOnDismissListener(new ServerDismissListener(this, 1))
                .create().show();
    }

    // Cycles to the next camera id, wrapping at the end.
    @Override
    public final void onSwitchCamera() {
        final int count = Camera.getNumberOfCameras();
        if (count < 2) return;
        cameraId = (cameraId + 1) % count;
        restartAll();
        stopMediaIfUnused();
    }
}
