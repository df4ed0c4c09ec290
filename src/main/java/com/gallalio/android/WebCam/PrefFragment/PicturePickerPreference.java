/*
 * Preference row with its own layout that shows a thumbnail of the watermark image stored in the
 * app's files directory. Each bind looks up the summary and image views again and reloads the
 * file. If the image decodes, the summary offers removal; if the file is missing or cannot be
 * decoded, the app icon and the "choose" summary are shown instead. The views are null until the
 * first bind, so updateWatermarkImage requires onBindViewHolder to have run.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.gallalio.android.WebCamPro.R;

import java.io.File;

public final class PicturePickerPreference extends Preference {
    public TextView summaryView;
    public ImageView imageView;

    public PicturePickerPreference(Context context)
    {
        // The one-argument form passes null attributes to the constructor that sets the custom
        // layout.
        this(context, null);
    }

    public PicturePickerPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setLayoutResource(R.layout.picturepicker);
    }
    public PicturePickerPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.picturepicker);
    }

    /**
     * The app-specific external directory is used; getExternalFilesDir returns null when external
     * storage is unavailable, and then the internal files directory is used instead. The file name
     * is fixed, so saving and loading agree on it.
     */
    public static File getWatermarkFile(Context context) {
        File extStorageDir = context.getExternalFilesDir(null);
        if (extStorageDir == null) extStorageDir = context.getFilesDir();

        return new File(extStorageDir, "wtermark.logo");
    }

    public final void updateWatermarkImage() {
        File file = getWatermarkFile(getContext());

        try {
            // From API 28, ImageDecoder reads the file, sizes the result through
            // ThumbnailSizeListener, and returns an AnimatedImageDrawable for animated images,
            // which is started so it plays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.Source source = ImageDecoder.createSource(file);
                Drawable drawable = ImageDecoder.decodeDrawable(source, new ThumbnailSizeListener());
                imageView.setImageDrawable(drawable);
                if (drawable instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) drawable).start();
                }
            } else {
                // Below API 28, a missing file throws straight into the fallback branch.
                if (file.exists()) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // This first pass reads only the dimensions; no pixels are decoded.
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    final int THUMBNAIL_SIZE = 300;
                    final int height = options.outHeight;
                    final int width = options.outWidth;

                    int inSampleSize = 1;
                    // The sample size doubles while both sides stay at 300 or more. For 1200x900
                    // it goes 1, then 2 (600x450), then 4 (300x225) and stops because 225 is below
                    // 300. For 400x200 the loop never runs, since 200 is already below 300, so the
                    // sample size stays 1.
                    if (height > THUMBNAIL_SIZE || width > THUMBNAIL_SIZE) {
                        while ((height / inSampleSize) >= THUMBNAIL_SIZE && (width / inSampleSize) >= THUMBNAIL_SIZE) {
                            inSampleSize *= 2;
                        }
                    }

                    options.inSampleSize = inSampleSize;
                    options.inJustDecodeBounds = false;
                    imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
                } else throw new Exception();
            }
        } catch (Exception e) {
            // Any failure, including a missing file on either path, shows the app icon and the
            // summary asking to choose a picture.
            imageView.setImageResource(R.drawable.ic_appicon_alpha);
            summaryView.setText(R.string.watermark_choice_summary);
            return;
        }

        // This is reached only when no exception was thrown.
        summaryView.setText(R.string.watermark_remove_summary);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The views are looked up on each bind because the holder can be a recycled row.
        this.summaryView = (TextView) holder.findViewById(android.R.id.summary);
        this.imageView = (ImageView)holder.findViewById(R.id.imageView);
        updateWatermarkImage();
    }
}
