package com.gallalio.android.WebCam.PrefFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import colors.ColorPrefChangeListener;
import controllers.ControllerListener;
import documents.DocumentFile;
import listeners.PrefChangeListener;
import permissions.PermissionHelper;
import app.webcam.AppUtils;

public class VideoOverlayFragment extends CommonFragment {
    public static final String[] FONTS = new String[] {"sans-serif", "sans-serif-condensed", "sans-serif-smallcaps", "serif", "serif-monospace", "monospace", "casual", "cursive"};
    public static final String DEFAULT_FONT = FONTS[0];

    /**
     * Returns the custom font copied into the app's external files dir, falling back to internal
     * storage, or null if none is set or the file is gone. The base dir choice must match the one
     * used when copying in y().
     */
    public static File getCustomFontFile(Context context) {
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String customFontFileName = mPrefs.getString("custom_font", "");
        if (!TextUtils.isEmpty(customFontFileName)) {
            File baseDir = context.getExternalFilesDir(null);
            if (baseDir == null) baseDir = context.getFilesDir();
            final File targetFile = new File(baseDir, customFontFileName);
            if (targetFile.exists()) return targetFile;
        }
        return null;
    }

    @Override
    public void G(int requestCode, String[] permissions, int[] grantResults) {
        final Context context = o();
        if (context == null) return;
        if (requestCode == 200) {
            // Bounded by the shorter array because a cancelled request can return empty results.
            for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                final String permission = permissions[i];
                if ("android.permission.ACCESS_FINE_LOCATION".equals(permission)) {
                    final SwitchPreferenceCompat displayLocationPref = (SwitchPreferenceCompat) d("display_gps_location");
                    // The GPS overlay switch follows the grant result, so a denial turns it off.
                    displayLocationPref.E(grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(context, com.gallalio.android.WebCamPro.R.string.gps_disable_by_permission, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void y(int requestCode, int resultCode, Intent extras) {
        final Context context = o();
        if (context == null) return;
        if (resultCode != Activity.RESULT_OK) return;
        try {
            // 5: watermark image picked, 6: custom font file picked
            if (requestCode == 5) {
                final Uri imageUri = extras.getData();
                if (imageUri != null) {
                    final InputStream is = context.getContentResolver().openInputStream(imageUri);
                    if (is != null) {
                        final File watermarkFile = PicturePickerPreference.getWatermarkFile(context);
                        // The old watermark is deleted first so the new image fully replaces it.
                        if (watermarkFile.exists()) watermarkFile.delete();
                        final FileOutputStream fos = new FileOutputStream(watermarkFile);
                        AppUtils.copyStream(is, fos);
                        is.close();
                        fos.close();
                        ((PicturePickerPreference) d("watermark_picker")).updateWatermarkImage();
                    }
                }
            } else if (requestCode == 6) {
                final Uri fontUri = extras.getData();
                if (fontUri != null) {
                    DocumentFile documentFile = DocumentFile.fromUri(context, fontUri);
                    String fileName = documentFile.getName();
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = fontUri.getLastPathSegment();
                    }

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
                        final File targetFile = new File(baseDir, fileName);
                        final FileOutputStream fos = new FileOutputStream(targetFile);
                        AppUtils.copyStream(is, fos);
                        is.close();
                        fos.close();
                        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor e = mPrefs.edit();
                        // The stored name is what getCustomFontFile resolves later, so it must be
                        // the sanitised name used for the file.
                        e.putString("custom_font", fileName);
                        e.commit();
                        // A custom font takes over, so the built-in font list is disabled.
                        d("text_font").z(false);
                        d("custom_font").B(fileName);
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void X(String s) {
        Y(com.gallalio.android.WebCamPro.R.xml.preferences_video_overlay, s);

        final ListPreference lp1 = (ListPreference) d("speed_unit");
        lp1.e_2 = listChangeListener;
        // Each list shows its current entry as its summary at start.
        lp1.B(lp1.F());

        final ListPreference lp2 = (ListPreference) d("text_position");
        lp2.e_2 = listChangeListener;
        lp2.B(lp2.F());

        final EditTextPreference tp1 = (EditTextPreference) d("text_custom");
        tp1.e_2 = textValidator;
        tp1.B(tp1.T);
        tp1.z = true;
        tp1.A = false;
        tp1.U = new ControllerListener(11);

        final Context context = o();
        // The preferences above need no context; the remaining setup reads SharedPreferences and
        // permissions, so it is skipped when detached.
        if (context == null) return;

        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        final EditTextPreference mEditPrefFormat = (EditTextPreference) d("custom_dt_format");

        if (!TextUtils.isEmpty(mEditPrefFormat.T)) {
            mEditPrefFormat.B(mEditPrefFormat.T);
        } else {
            // The summary falls back to this pattern when no format is set.
            mEditPrefFormat.B("yyyy-MM-dd E HH:mm:ss");
        }

        mEditPrefFormat.U = trimmingConverter;
        mEditPrefFormat.e_2 = new PrefChangeListener(this, mEditPrefFormat, 17, false);

        final SwitchPreferenceCompat mGpsDisplayPref = (SwitchPreferenceCompat) d("display_gps_location");
        // If GPS display was left on but the location permission has since been revoked, it is
        // turned off and the user is told why.
        if (mGpsDisplayPref.N) {
            if (PermissionHelper.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                mGpsDisplayPref.E(false);
                Toast.makeText(context, com.gallalio.android.WebCamPro.R.string.gps_disable_by_permission, Toast.LENGTH_LONG).show();
            }
        }
        mGpsDisplayPref.e_2 = new GpsPrefChangeListener(this);

        ColorPreferenceCompat colorPreferenceCompat = (ColorPreferenceCompat) d("text_color");
        // The stored ARGB int is shown as eight hex digits, e.g. white 0xFFFFFFFF gives
        // "#FFFFFFFF".
        colorPreferenceCompat.B(String.format("#%08X", mPrefs.getInt("text_color", 0xFFFFFFFF)));
        colorPreferenceCompat.e_2 = new ColorPrefChangeListener(11);

        final Preference fontOverlay = d("text_font");
        fontOverlay.f = new PrefChangeListener(this, context, 18, false);
        fontOverlay.B(mPrefs.getString("text_font", DEFAULT_FONT));

        final String customFontFileName = mPrefs.getString("custom_font", "");
        final Preference customFontPref = d("custom_font");
        // The built-in font list is enabled only while no custom font is set.
        if (!TextUtils.isEmpty(customFontFileName)) {
            fontOverlay.z(false);
            customFontPref.B(customFontFileName);
        } else {
            fontOverlay.z(true);
        }
        customFontPref.f = new FontPrefChangeListener(this, mPrefs, context, fontOverlay, customFontPref);

        final ListPreference fsp1 = (ListPreference) d("font_style");
        fsp1.e_2 = listChangeListener;
        fsp1.B(fsp1.F());

        final ListPreference lp3 = (ListPreference) d("watermark_position");
        lp3.e_2 = listChangeListener;
        lp3.B(lp3.F());

        final PicturePickerPreference picturePickerPreference = (PicturePickerPreference) d("watermark_picker");
        picturePickerPreference.f = new PrefChangeListener(this, picturePickerPreference, 19, false);
    }


}
