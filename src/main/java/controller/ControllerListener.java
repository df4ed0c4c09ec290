package controller;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.gallalio.android.WebCam.PrefFragment.CharTypeInputFilter;
import com.gallalio.android.WebCamPro.R;

/**
 * Preference listener group; the kind picks the role. 7: text change (summary shows the value),
 * 8: number field binder, 9: list change (summary shows the chosen entry), 10: port change (1 to
 * 65535), 11: overlay custom text field binder (no emoji).
 */
public final class ControllerListener implements Preference.OnPreferenceChangeListener, EditTextPreference.OnBindEditTextListener {
    public final int kind;

    public ControllerListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onBindEditText(@NonNull EditText editText) {
        switch (kind) {
            case 8:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setSingleLine(true);
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setFilters(new InputFilter[] {new CharTypeInputFilter()});
                break;
        }
        editText.setSelection(editText.getText().length());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case 7:
                preference.setSummary((String) newValue);
                return true;
            case 9: {
                final ListPreference listPreference = (ListPreference) preference;
                final int index = listPreference.findIndexOfValue((String) newValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                return true;
            }
            case 10: {
                final String value = ((String) newValue).trim();
                try {
                    final int port = Integer.parseInt(value);
                    if (port > 0 && port <= 65535) {
                        preference.setSummary(value);
                        return true;
                    }
                } catch (NumberFormatException ignored) {
                }
                Toast.makeText(preference.getContext(), R.string.invalid_value, Toast.LENGTH_SHORT).show();
                return false;
            }
            default:
                return true;
        }
    }
}
