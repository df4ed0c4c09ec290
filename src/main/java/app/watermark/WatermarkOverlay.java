/*
 * Turns a watermark picture into an overlay that is blended into I420 video frames. refreshOverlay
 * reads the preferences and sizes a box from the video size. On API 28 and later it first tries to
 * decode an animated drawable and starts a background handler thread. Otherwise
 * loadWatermarkBitmap gives a static bitmap, taken from the chosen file or from the launcher icon,
 * which a native call converts into the Y and UV direct buffers. blendOverlay blends those buffers
 * into each frame it gets and, while an animation runs, posts frameUpdater at most every 30 ms.
 * renderDrawable redraws a frame into them, and release tears all of it down; every swap of the
 * buffers happens under this object's monitor.
 */
package app.watermark;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Size;

import androidx.activity.i_2;

import app.webcam.AppUtils;

import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.PrefFragment.PicturePickerPreference;
import com.gallalio.android.WebCamPro.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class WatermarkOverlay {

    /**
     * Held weakly, so once the activity is gone loadWatermarkBitmap returns null and
     * refreshOverlay stops early.
     */
    public final WeakReference<BaseServerActivity> contextRef;
    public final SharedPreferences prefs;
    public AnimatedImageDrawable animatedDrawable;
    public HandlerThread overlayThread;
    public Handler overlayHandler;
    /**
     * blendOverlay posts frameUpdater only while this is false, and sets it to true in the same
     * step as the post, so posts cannot stack up on the overlay thread.
     */
    public volatile boolean frameQueued = false;

    public long lastFrameTime = System.currentTimeMillis();
    public final i_2 frameUpdater = new i_2(14, this);

    /**
     * Both buffers are null whenever no overlay is ready, and blendOverlay then skips blending;
     * each holds overlayWidth*overlayHeight*2 bytes or more.
     */
    public ByteBuffer overlayY;
    public ByteBuffer overlayUV;
    public int overlayWidth = 0;
    public int overlayHeight = 0;
    public int padding = 0;
    /**
     * Parsed from the string preference "watermark_position" and passed as it is, together with
     * padding, to the native blend.
     */
    public int position = 0;

    /**
     * Reused from one animation frame to the next and recreated only when the drawable's intrinsic
     * size changes; release recycles it under the lock.
     */
    public Bitmap rgbaBuffer;
    public Canvas rgbaCanvas;

    public WatermarkOverlay(BaseServerActivity activity) {
        this.contextRef = new WeakReference<>(activity);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Sets the decoder's target size so the image fits inside maxWidth by maxHeight with its
     * aspect kept, and never upscales. Both sides are then rounded down to a multiple of 4.
     * Example: a 1920x1080 image with a 640x480 box has aspect 1.78, which is wider than 1.33, so
     * the height becomes round(640/1.78)=360 and the target is 640x360. A 100x50 image already
     * fits, so it keeps its own size, which rounds to 100x48.
     */
    public static void scaleDecodeSize(int maxWidth, int maxHeight, ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo) {
        Size size = imageInfo.getSize();
        if (size.getWidth() > maxWidth || size.getHeight() > maxHeight) {
            float aspectRatio = imageInfo.getSize().getWidth() * 1.0f / imageInfo.getSize().getHeight();
            if (aspectRatio > (maxWidth * 1.0f) / maxHeight) {
                maxHeight = Math.round(maxWidth / aspectRatio);
            } else {
                maxWidth = Math.round(maxHeight * aspectRatio);
            }
        } else {
            maxWidth = size.getWidth();
            maxHeight = size.getHeight();
        }
        imageDecoder.setTargetSize(maxWidth / 4 * 4, maxHeight / 4 * 4);
    }

    /**
     * Draws the current frame of the animated drawable into rgbaBuffer and converts it into the
     * overlay's Y and UV buffers.
     */
    public static void renderDrawable(WatermarkOverlay watermarkOverlay, Drawable drawable) {
        if (drawable == null) {
            return;
        }
        // The frame is drawn and converted under the lock that release and refreshOverlay take, so
        // neither recycles the bitmap mid-draw, and a drawable they dropped since this render was
        // queued draws nothing and brings no overlay buffers back.
        synchronized (watermarkOverlay) {
            if (drawable != watermarkOverlay.animatedDrawable) {
                return;
            }
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            Bitmap bitmap = watermarkOverlay.rgbaBuffer;
            // A change in the drawable's size drops both the bitmap and its canvas, so the steps
            // below create them again at the new size.
            if (bitmap != null && (bitmap.getWidth() != width || watermarkOverlay.rgbaBuffer.getHeight() != height)) {
                watermarkOverlay.rgbaBuffer.recycle();
                watermarkOverlay.rgbaBuffer = null;
                watermarkOverlay.rgbaCanvas = null;
            }
            if (width <= 0 || height <= 0) {
                return;
            }
            if (watermarkOverlay.rgbaBuffer == null) {
                watermarkOverlay.rgbaBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            if (watermarkOverlay.rgbaCanvas == null) {
                watermarkOverlay.rgbaCanvas = new Canvas(watermarkOverlay.rgbaBuffer);
                // Bounds are set only when a canvas is created, which is once for each bitmap
                // size.
                drawable.setBounds(0, 0, width, height);
            }
            // Clears to transparent first, so the alpha of earlier frames does not remain under a
            // frame that has transparent pixels.
            watermarkOverlay.rgbaCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawable.draw(watermarkOverlay.rgbaCanvas);
            watermarkOverlay.overlayWidth = width;
            watermarkOverlay.overlayHeight = height;
            int bufferSize = width * height * 2;
            Buffer buffer = watermarkOverlay.overlayY;
            // The existing buffers are kept when they are already big enough, so steady frames
            // allocate nothing.
            if (buffer == null || buffer.capacity() < bufferSize) {
                watermarkOverlay.overlayY = ByteBuffer.allocateDirect(bufferSize);
            }
            Buffer buffer2 = watermarkOverlay.overlayUV;
            if (buffer2 == null || buffer2.capacity() < bufferSize) {
                watermarkOverlay.overlayUV = ByteBuffer.allocateDirect(bufferSize);
            }
            Decoder.nativeBitmapRGBAToI420Alpha(watermarkOverlay.rgbaBuffer, watermarkOverlay.overlayY, watermarkOverlay.overlayUV);
        }
    }

    /**
     * Returns an ARGB_8888 bitmap that fits in width by height, with both sides rounded down to a
     * multiple of 4, or null. The watermark file is used when it exists and decodes. An exception
     * while doing so falls through to the launcher icon, but a file whose fitted size is under 4
     * pixels returns null with no fallback.
     */
    public final Bitmap loadWatermarkBitmap(int width, int height) {
        Bitmap bitmapTmp;
        BaseServerActivity activity = this.contextRef.get();
        if (activity == null) {
            return null;
        }
        File f = PicturePickerPreference.getWatermarkFile(activity);
        Matrix matrix;
        int orientation=ExifInterface.ORIENTATION_NORMAL;
        if (f.exists()) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
                // An image already smaller than the box on both sides is decoded at full size and
                // only trimmed to multiples of 4, and no EXIF rotation is applied on this path.
                if (width > opts.outWidth && height > opts.outHeight) {
                    int roundedWidth = opts.outWidth / 4 * 4;
                    int roundedHeight = opts.outHeight / 4 * 4;
                    opts.inJustDecodeBounds = false;
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmapTmp2 = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
                    if(roundedWidth != bitmapTmp2.getWidth()|| roundedHeight != bitmapTmp2.getHeight()) {
                        Bitmap bitmapTmp1 = Bitmap.createScaledBitmap(bitmapTmp2, roundedWidth, roundedHeight, true);
                        bitmapTmp2.recycle();
                        bitmapTmp2 = bitmapTmp1;
                    }
                    return bitmapTmp2;
                }
                try {
                    ExifInterface exif = new ExifInterface(f.getAbsolutePath());
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } catch (Exception ignored) {
                }
                // A picture turned a quarter below (orientation 6 or 8) is fitted to the box
                // turned the same way, so it fits the box once rotated.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    int boxWidth = width;
                    width = height;
                    height = boxWidth;
                }
                // Fits the image's aspect into the box. Example: a 4000x3000 image in an 800x800
                // box has aspect 1.33, which is above 1.0, so the target is 800 wide and
                // round(800/1.33)=600 high.
                float w_h = opts.outWidth * 1.0f / opts.outHeight;
                int targetHeight;
                int targetWidth;
                if (w_h > (width * 1.0f) / height) {
                    targetHeight = Math.round(width / w_h);
                    targetWidth = width;
                } else {
                    targetWidth = Math.round(height * w_h);
                    targetHeight = height;
                }
                if (targetHeight >= 4 && targetWidth >= 4) {
                    int scaledWidth = targetWidth / 4 * 4;
                    int scaledHeight = targetHeight / 4 * 4;
                    Bitmap tmp_bitmap;
                    // Largest power-of-two sample size that still keeps the decoded image above the target size
                    int sample = 1;
                    if (opts.outHeight > scaledHeight || opts.outWidth > scaledWidth) {
                        while (opts.outHeight / sample >= scaledHeight && opts.outWidth / sample >= scaledWidth) {
                            sample *= 2;
                        }
                    }
                    // The loop stops at the first power of two that drops below the target, so it
                    // is halved again here. Example: 4000x3000 aimed at 800x600 goes through 2, 4
                    // and then 8 (500 is under 800), and the decode uses 4, which gives 1000x750
                    // before scaling to 800x600.
                    opts.inSampleSize = sample;
                    if (sample >= 2) {
                        opts.inSampleSize = sample / 2;
                    }
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    opts.inJustDecodeBounds = false;
                    tmp_bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
                    bitmapTmp = tmp_bitmap;
                    Bitmap bitmapTmp1 = Bitmap.createScaledBitmap(tmp_bitmap, scaledWidth, scaledHeight, true);
                    // createScaledBitmap can return the same object when the size already matches,
                    // and recycling it then would destroy the result.
                    if (!bitmapTmp.equals(bitmapTmp1)) {
                        bitmapTmp.recycle();
                        bitmapTmp = bitmapTmp1;
                    }
                    // The rotation is applied after scaling, so a quarter turn swaps the fitted
                    // sides back into the caller's box.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_UNDEFINED:
                        case ExifInterface.ORIENTATION_NORMAL:
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix = new Matrix();
                            matrix.postRotate(180.0f);
                            Bitmap tmp1 = bitmapTmp;
                            bitmapTmp = Bitmap.createBitmap(bitmapTmp, 0, 0, bitmapTmp.getWidth(), bitmapTmp.getHeight(), matrix, true);
                            tmp1.recycle();
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix = new Matrix();
                            matrix.postRotate(90.0f);
                            Bitmap tmp2 = bitmapTmp;
                            bitmapTmp = Bitmap.createBitmap(bitmapTmp, 0, 0, bitmapTmp.getWidth(), bitmapTmp.getHeight(), matrix, true);
                            tmp2.recycle();
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix = new Matrix();
                            matrix.postRotate(270.0f);
                            Bitmap tmp3 = bitmapTmp;
                            bitmapTmp = Bitmap.createBitmap(bitmapTmp, 0, 0, bitmapTmp.getWidth(), bitmapTmp.getHeight(), matrix, true);
                            tmp3.recycle();
                            break;
                        // Any other orientation value is copied through an identity matrix, which
                        // can return the same bitmap, so the old one is recycled only if it is not.
                        default:
                            matrix = new Matrix();
                            Bitmap tmp4 = bitmapTmp;
                            bitmapTmp = Bitmap.createBitmap(bitmapTmp, 0, 0, bitmapTmp.getWidth(), bitmapTmp.getHeight(), matrix, true);
                            if (tmp4 != bitmapTmp) tmp4.recycle();
                            break;
                    }
                    return bitmapTmp;
                }
                return null;
            } catch (Exception ignored) {
            }
        }
        // inScaled=false keeps the icon at its stored pixel size instead of scaling it for screen
        // density.
        BitmapFactory.Options staticOptions = new BitmapFactory.Options();
        staticOptions.inScaled = false;
        bitmapTmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher, staticOptions);
        int bitmapWidth = bitmapTmp.getWidth();
        int bitmapHeight = bitmapTmp.getHeight();
        // An icon smaller than the box on both sides is returned unscaled, without rounding to
        // multiples of 4.
        if (width > bitmapWidth && height > bitmapHeight) {
            return bitmapTmp;
        }
        float bw_h = bitmapWidth * 1.0f / bitmapHeight;
        int targetHeight2;
        int targetWidth2;
        if (bw_h > (width * 1.0f) / height) {
            targetHeight2 = Math.round(width / bw_h);
            targetWidth2 = width;
        } else {
            targetWidth2 = Math.round(height * bw_h);
            targetHeight2 = height;
        }
        if (targetHeight2 < 4 || targetWidth2 < 4) {
            return null;
        }
        height = targetHeight2 / 4 * 4;
        bitmapWidth = targetWidth2 / 4 * 4;
        Bitmap bitmap1 = bitmapTmp;
        Bitmap bitmapTmp1 = Bitmap.createScaledBitmap(bitmap1, bitmapWidth, height, true);
        // Recycles the original only when scaling produced a new object. The swap through
        // bitmapTmp1 leaves the scaled copy in bitmapTmp.
        if (!bitmap1.equals(bitmapTmp1)) {
            bitmapTmp = bitmapTmp1;
            bitmapTmp1 = bitmap1;
            bitmapTmp1.recycle();
        } else {
            bitmapTmp = bitmapTmp1;
        }
        return bitmapTmp;
    }

    /**
     * Rebuilds the overlay for a video of the given size. The old animation and buffers are
     * dropped under the lock first, so blendOverlay sees no overlay until the new one is ready, or
     * any longer if the preference is off.
     */
    public final void refreshOverlay(int videoWidth, int videoHeight) {
        synchronized (this) {
            if (Build.VERSION.SDK_INT >= 28 && this.animatedDrawable != null) {
                this.animatedDrawable.stop();
            }
            this.animatedDrawable = null;
            this.overlayY = null;
            this.overlayUV = null;
        }

        if (!this.prefs.getBoolean("watermark_overlay", false)) {
            return;
        }

        this.position = AppUtils.parseIntOrDefault(0, this.prefs.getString("watermark_position", "0"));
        this.padding = this.prefs.getInt("watermark_padding_int", 0);
        // The percentage is applied to each side on its own. Example: at 1280x720 with the default
        // 36, the box is 460x259 (460.8 and 259.2 truncated).
        int maxAreaPercent = this.prefs.getInt("watermark_max_area_occupied_int", 36);
        int maxWidth = (videoWidth * maxAreaPercent) / 100;
        int maxHeight = (videoHeight * maxAreaPercent) / 100;

        if (Build.VERSION.SDK_INT >= 28) {
            BaseServerActivity activity = this.contextRef.get();
            if (activity == null) {
                return;
            }
            AnimatedImageDrawable animatedImageDrawable = null;
            try {
                Drawable gifDrawable = ImageDecoder.decodeDrawable(
                        ImageDecoder.createSource(PicturePickerPreference.getWatermarkFile(activity)),
                        new TargetSizeListener(maxWidth, maxHeight));

                // Only an animated result is kept. A still image decoded here is left unused and
                // is loaded again below through loadWatermarkBitmap.
                if (gifDrawable instanceof AnimatedImageDrawable) {
                    animatedImageDrawable = (AnimatedImageDrawable) gifDrawable;
                    animatedImageDrawable.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                    animatedImageDrawable.start();
                }
            } catch (Exception ignored) {
            }

            if (animatedImageDrawable != null) {
                this.animatedDrawable = animatedImageDrawable;
                // The thread is created only once and outlives refreshes; only release quits it.
                if (this.overlayThread == null) {
                    this.overlayThread = new HandlerThread("overlay_wm");
                    this.overlayThread.start();
                    this.overlayHandler = new Handler(this.overlayThread.getLooper());
                }
                // The animated path returns with no Y and UV buffers; they are filled only once
                // renderDrawable runs for a posted frame.
                return;
            }
        }

        try {
            Bitmap overlayBitmap = loadWatermarkBitmap(maxWidth, maxHeight);

            if (overlayBitmap == null) {
                return;
            }

            // Sizes and buffers are set together under the lock so a concurrent blend never pairs
            // new sizes with old buffers.
            synchronized (this) {
                this.overlayWidth = overlayBitmap.getWidth();
                this.overlayHeight = overlayBitmap.getHeight();

                if (this.overlayWidth <= 0 || this.overlayHeight <= 0) {
                    overlayBitmap.recycle();
                    return;
                }

                this.overlayY =
                        ByteBuffer.allocateDirect(overlayWidth * overlayHeight * 2);
                this.overlayUV =
                        ByteBuffer.allocateDirect(overlayWidth * overlayHeight * 2);

                Decoder.nativeBitmapRGBAToI420Alpha(
                        overlayBitmap,
                        overlayY,
                        overlayUV);
            }
        } catch (Exception ignored) {
            this.overlayY = null;
            this.overlayUV = null;
        }
    }

    /**
     * Blends the overlay into the I420 frame in y, which is width by height, and for an animated
     * watermark asks for a new overlay frame no more than once every 30 ms.
     */
    public final void blendOverlay(ByteBuffer y, int width, int height) {
        if (Build.VERSION.SDK_INT >= 28) {
            if (this.overlayHandler != null && !this.frameQueued && this.animatedDrawable != null) {
                long now = System.currentTimeMillis();
                if (now - this.lastFrameTime >= 30) {
                    this.lastFrameTime = now;
                    this.frameQueued = true;
                    this.overlayHandler.post(this.frameUpdater);
                }
            }
        }

        // This unlocked check skips taking the lock when there is no overlay. The check is
        // repeated inside the lock because refreshOverlay or release may null the buffers in
        // between.
        if (this.overlayY == null || this.overlayUV == null) {
            return;
        }

        synchronized (this) {
            if (this.overlayY == null || this.overlayUV == null) {
                return;
            }
            Decoder.nativeI420Blend(
                    y, width, height,
                    this.overlayY, this.overlayUV,
                    this.overlayWidth, this.overlayHeight,
                    this.position, this.padding);
        }
    }

    /**
     * Stops the animation and drops the buffers under the lock, then clears pending posts and
     * quits the thread with quitSafely. rgbaBuffer is recycled last, under the lock, so a render
     * that holds the lock finishes before the bitmap is freed.
     */
    public final void release() {
        synchronized (this) {
            if (Build.VERSION.SDK_INT >= 28 && this.animatedDrawable != null) {
                this.animatedDrawable.stop();
            }
            this.animatedDrawable = null;
            this.overlayY = null;
            this.overlayUV = null;
        }

        if (this.overlayHandler != null) {
            this.overlayHandler.removeCallbacksAndMessages(null);
        }
        this.overlayHandler = null;

        if (this.overlayThread != null) {
            this.overlayThread.quitSafely();
            this.overlayThread = null;
        }

        this.rgbaCanvas = null;

        synchronized (this) {
            if (this.rgbaBuffer != null) {
                this.rgbaBuffer.recycle();
                this.rgbaBuffer = null;
            }
        }
    }
}
