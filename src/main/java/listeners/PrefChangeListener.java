package listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.gallalio.android.WebCam.PrefFragment.DialogClickListener;
import com.gallalio.android.WebCam.PrefFragment.FontAdapter;
import com.gallalio.android.WebCam.PrefFragment.PicturePickerPreference;
import com.gallalio.android.WebCam.PrefFragment.VideoOverlayFragment;
import com.gallalio.android.WebCamPro.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.webcam.AppUtils;

/**
 * Preference listener group of the settings screens; the kind picks the role and the types of
 * owner and arg. 15: QR scan for the FTP URL (fragment, context), 16: dual camera layout change
 * enabling the picture-in-picture settings (pip size, pip padding), 17: date format check (overlay
 * fragment, format preference), 18: font list (overlay fragment, context), 19: watermark picture
 * pick or remove (overlay fragment, picture preference).
 */
public final class PrefChangeListener implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    public final int kind;
    public final Object owner;
    public final Object arg;

    public PrefChangeListener(Object owner, Object arg, int kind, boolean unused) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    public PrefChangeListener(Object owner, int kind, Object arg) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case 16: {
                // Picture-in-picture size and padding apply only to the overlay modes below 9.
                final boolean pip = AppUtils.parseIntOrDefault(0, (String) newValue) < 9;
                ((Preference) owner).setEnabled(pip);
                ((Preference) arg).setEnabled(pip);
                final ListPreference listPreference = (ListPreference) preference;
                final int index = listPreference.findIndexOfValue((String) newValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                return true;
            }
            case 17: {
                final String format = ((String) newValue).trim();
                if (TextUtils.isEmpty(format)) {
                    ((Preference) arg).setSummary("yyyy-MM-dd E HH:mm:ss");
                    return true;
                }
                try {
                    new SimpleDateFormat(format).format(new Date());
                    ((Preference) arg).setSummary(format);
                    return true;
                } catch (IllegalArgumentException e) {
                    Toast.makeText(preference.getContext(), R.string.invalid_date_format, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            default:
                return true;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (kind) {
            case 15: {
                // The scanner app returns the text as EXTRA_TEXT to the fragment for request 3.
                final Fragment fragment = (Fragment) owner;
                try {
                    fragment.startActivityForResult(new Intent("BarMaker.Scanner"), 3);
                } catch (Exception e) {
                    AppUtils.showRequireBarmakerDialog((Context) arg);
                }
                return true;
            }
            case 18: {
                final VideoOverlayFragment fragment = (VideoOverlayFragment) owner;
                final Context context = (Context) arg;
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                final int style = AppUtils.parseIntOrDefault(Typeface.NORMAL, prefs.getString("font_style", String.valueOf(Typeface.NORMAL)));
                final String selected = prefs.getString("text_font", VideoOverlayFragment.DEFAULT_FONT);
                // Each font is listed in its own typeface; the list order is FONTS, as the click
                // handler indexes it.
                new AlertDialog.Builder(context).setTitle(R.string.pref_text_font)
                        .setAdapter(new FontAdapter(context, VideoOverlayFragment.FONTS, context, style, selected),
                                new DialogClickListener(fragment, 2, context))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
                return true;
            }
            case 19: {
                final VideoOverlayFragment fragment = (VideoOverlayFragment) owner;
                final PicturePickerPreference picturePreference = (PicturePickerPreference) arg;
                final Context context = preference.getContext();
                final File file = PicturePickerPreference.getWatermarkFile(context);
                if (file.exists()) {
                    new AlertDialog.Builder(context).setTitle(R.string.pref_watermark_picker)
                            .setMessage(R.string.watermark_remove_summary)
                            .setPositiveButton(android.R.string.yes, new DialogClickListener(picturePreference, 0, file))
                            .setNegativeButton(android.R.string.no, null)
                            .create().show();
                } else {
                    final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    fragment.startActivityForResult(intent, 5);
                }
                return true;
            }
            default:
                return false;
        }
    }
}
