package color;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.gallalio.android.WebCam.PrefFragment.CharTypeInputFilter;
import com.gallalio.android.WebCamPro.R;

/**
 * Preference listener group; the kind picks the role. 7: single-line text field binder, 8: decimal
 * bitrate field binder, 9: whole-number (minutes / MB, 0 = off) change check, 10: host name field
 * binder (no emoji), 11: text colour change summary.
 */
public final class ColorPrefChangeListener implements Preference.OnPreferenceChangeListener, EditTextPreference.OnBindEditTextListener {
    public final int kind;

    public ColorPrefChangeListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onBindEditText(@NonNull EditText editText) {
        switch (kind) {
            case 8:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case 10:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setFilters(new InputFilter[] {new CharTypeInputFilter()});
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
        editText.setSingleLine(true);
        editText.setSelection(editText.getText().length());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case 9: {
                final String value = ((String) newValue).trim();
                try {
                    if (Integer.parseInt(value) >= 0) {
                        preference.setSummary(value);
                        return true;
                    }
                } catch (NumberFormatException ignored) {
                }
                Toast.makeText(preference.getContext(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                return false;
            }
            case 11:
                // Shown as eight hex digits, e.g. white gives "#FFFFFFFF".
                preference.setSummary(String.format("#%08X", (Integer) newValue));
                return true;
            default:
                return true;
        }
    }
}
