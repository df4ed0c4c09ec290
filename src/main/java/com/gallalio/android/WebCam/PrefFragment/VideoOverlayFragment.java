/*
 * Builds the video overlay settings screen and keeps its summaries, enabled states and listeners
 * in step with the stored preferences. onCreatePreferences wires each preference. Pickers started
 * from them return through onActivityResult, which copies a chosen watermark image or font file
 * into app storage. The location switch returns through onRequestPermissionsResult. A custom font
 * is remembered only by its file name under "custom_font"; getCustomFontFile rebuilds the path
 * from the same base directory, and a stored name disables the built-in "text_font" choice.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import color.ColorPrefChangeListener;
import controller.ControllerListener;
import androidx.documentfile.provider.DocumentFile;
import listeners.PrefChangeListener;
import androidx.core.content.ContextCompat;
import app.webcam.AppUtils;

public class VideoOverlayFragment extends CommonFragment {
    /**
     * Built-in font family names for the overlay text. The first one doubles as the summary when
     * no font is stored.
     */
    public static final String[] FONTS = new String[] {"sans-serif", "sans-serif-condensed", "sans-serif-smallcaps", "serif", "serif-monospace", "monospace", "casual", "cursive"};
    public static final String DEFAULT_FONT = FONTS[0];

    /**
     * Returns the custom font copied into the app's external files dir, falling back to internal
     * storage, or null if none is set or the file is gone. The base dir choice must match the one
     * used when copying in onActivityResult.
     */
    public static File getCustomFontFile(Context context) {
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String customFontFileName = mPrefs.getString("custom_font", "");
        if (!TextUtils.isEmpty(customFontFileName)) {
            File baseDir = context.getExternalFilesDir(null);
            if (baseDir == null) baseDir = context.getFilesDir();
            final File targetFile = new File(baseDir, customFontFileName);
            // The existence check means a name whose file was deleted yields null rather than a
            // path to nothing.
            if (targetFile.exists()) return targetFile;
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final Context context = getContext();
        if (context == null) return;
        // Only request code 200 is handled; results for other codes are left untouched.
        if (requestCode == 200) {
            // Bounded by both arrays, so an empty grantResults, which the platform can deliver
            // when the request is interrupted, is never indexed.
            for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                final String permission = permissions[i];
                if ("android.permission.ACCESS_FINE_LOCATION".equals(permission)) {
                    final SwitchPreferenceCompat displayLocationPref = findPreference("display_gps_location");
                    // The switch follows the grant, so a denial turns it off and a toast explains
                    // why.
                    displayLocationPref.setChecked(grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(context, com.gallalio.android.WebCamPro.R.string.gps_disable_by_permission, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent extras) {
        final Context context = getContext();
        if (context == null) return;
        // A canceled picker changes nothing.
        if (resultCode != Activity.RESULT_OK) return;
        try {
            // 5: watermark image picked, 6: custom font file picked
            if (requestCode == 5) {
                final Uri imageUri = extras.getData();
                if (imageUri != null) {
                    final InputStream is = context.getContentResolver().openInputStream(imageUri);
                    if (is != null) {
                        final File watermarkFile = PicturePickerPreference.getWatermarkFile(context);
                        // The previous watermark file is removed before the copy so the new image
                        // fully replaces it.
                        if (watermarkFile.exists()) watermarkFile.delete();
                        final FileOutputStream fos = new FileOutputStream(watermarkFile);
                        try {
                            AppUtils.copyStream(is, fos);
                        } finally {
                            is.close();
                            fos.close();
                        }
                        ((PicturePickerPreference) findPreference("watermark_picker")).updateWatermarkImage();
                    }
                }
            } else if (requestCode == 6) {
                final Uri fontUri = extras.getData();
                if (fontUri != null) {
                    // The file name comes from the document's display name first, then the URI's
                    // last path segment, then "custom.ttf".
                    DocumentFile documentFile = DocumentFile.fromSingleUri(context, fontUri);
                    String fileName = documentFile.getName();
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = fontUri.getLastPathSegment();
                    }

                    // Cleaning turns "my:font?.ttf" into "my_font_.ttf". Control characters become
                    // spaces, and leading and trailing spaces are trimmed.
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = "custom.ttf";
                    } else {
                        // Replace characters that are not allowed in file names
                        fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("[\0-\u001f]", " ").trim();
                    }

                    final InputStream is = context.getContentResolver().openInputStream(fontUri);
                    if (is != null) {
                        File baseDir = context.getExternalFilesDir(null);
                        if (baseDir == null) baseDir = context.getFilesDir();
                        // Uses the same base directory rule as getCustomFontFile, so the saved
                        // name resolves back to this file. An existing file with the same name is
                        // overwritten.
                        final File targetFile = new File(baseDir, fileName);
                        final FileOutputStream fos = new FileOutputStream(targetFile);
                        try {
                            AppUtils.copyStream(is, fos);
                        } finally {
                            is.close();
                            fos.close();
                        }
                        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor e = mPrefs.edit();
                        e.putString("custom_font", fileName);
                        // commit writes synchronously, so getCustomFontFile sees the new name as
                        // soon as this returns.
                        e.commit();
                        // A custom font overrides the built-in list, so that choice is disabled
                        // and the custom font's name is shown.
                        findPreference("text_font").setEnabled(false);
                        findPreference("custom_font").setSummary(fileName);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while opening, copying or saving is shown in a toast with the
            // exception's own message.
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(com.gallalio.android.WebCamPro.R.xml.preferences_video_overlay, rootKey);

        // List preferences share listChangeListener and show their current entry as the summary.
        final ListPreference speedUnitPref = findPreference("speed_unit");
        speedUnitPref.setOnPreferenceChangeListener(listChangeListener);
        speedUnitPref.setSummary(speedUnitPref.getEntry());

        final ListPreference textPositionPref = findPreference("text_position");
        textPositionPref.setOnPreferenceChangeListener(listChangeListener);
        textPositionPref.setSummary(textPositionPref.getEntry());

        final EditTextPreference customTextPref = findPreference("text_custom");
        customTextPref.setOnPreferenceChangeListener(textValidator);
        customTextPref.setSummary(customTextPref.getText());
        customTextPref.setSingleLineTitle(false);
        customTextPref.setOnBindEditTextListener(new ControllerListener(11));

        final Context context = getContext();
        // Without a context the rest of the screen stays unwired, while the preferences set up
        // above already work.
        if (context == null) return;

        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        final EditTextPreference dateFormatPref = findPreference("custom_dt_format");

        if (!TextUtils.isEmpty(dateFormatPref.getText())) {
            dateFormatPref.setSummary(dateFormatPref.getText());
        } else {
            // The summary shows this pattern when no custom format is stored.
            dateFormatPref.setSummary("yyyy-MM-dd E HH:mm:ss");
        }

        dateFormatPref.setOnBindEditTextListener(trimmingConverter);
        dateFormatPref.setOnPreferenceChangeListener(new PrefChangeListener(this, dateFormatPref, 17, false));

        final SwitchPreferenceCompat gpsDisplayPref = findPreference("display_gps_location");
        // A switch left on without location permission is turned off on load, so the stored
        // setting matches what can be displayed.
        if (gpsDisplayPref.isChecked()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                gpsDisplayPref.setChecked(false);
                Toast.makeText(context, com.gallalio.android.WebCamPro.R.string.gps_disable_by_permission, Toast.LENGTH_LONG).show();
            }
        }
        gpsDisplayPref.setOnPreferenceChangeListener(new GpsPrefChangeListener(this));

        ColorPreferenceCompat colorPreferenceCompat = findPreference("text_color");
        // The ARGB int prints as eight hex digits: the default 0xFFFFFFFF gives "#FFFFFFFF", and
        // opaque red gives "#FFFF0000".
        colorPreferenceCompat.setSummary(String.format("#%08X", mPrefs.getInt("text_color", 0xFFFFFFFF)));
        colorPreferenceCompat.setOnPreferenceChangeListener(new ColorPrefChangeListener(11));

        final Preference fontOverlay = findPreference("text_font");
        fontOverlay.setOnPreferenceClickListener(new PrefChangeListener(this, context, 18, false));
        fontOverlay.setSummary(mPrefs.getString("text_font", DEFAULT_FONT));

        final String customFontFileName = mPrefs.getString("custom_font", "");
        final Preference customFontPref = findPreference("custom_font");
        // A stored custom font name disables the built-in font list and becomes the custom font's
        // summary.
        if (!TextUtils.isEmpty(customFontFileName)) {
            fontOverlay.setEnabled(false);
            customFontPref.setSummary(customFontFileName);
        } else {
            fontOverlay.setEnabled(true);
        }
        customFontPref.setOnPreferenceClickListener(new OverlayHelper(this, mPrefs, context, fontOverlay, customFontPref));

        final ListPreference fontStylePref = findPreference("font_style");
        fontStylePref.setOnPreferenceChangeListener(listChangeListener);
        fontStylePref.setSummary(fontStylePref.getEntry());

        final ListPreference watermarkPositionPref = findPreference("watermark_position");
        watermarkPositionPref.setOnPreferenceChangeListener(listChangeListener);
        watermarkPositionPref.setSummary(watermarkPositionPref.getEntry());

        final PicturePickerPreference picturePickerPreference = findPreference("watermark_picker");
        picturePickerPreference.setOnPreferenceClickListener(new PrefChangeListener(this, picturePickerPreference, 19, false));
    }


}
