package throttle;

import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.gallalio.android.WebCam.PrefFragment.MainFragment;
import com.gallalio.android.WebCamPro.R;

import java.lang.ref.WeakReference;

import callbacks.ResultCallback;
import client.ClientException;

/**
 * Preference listener group; the kind picks the role. 7: mail address field binder, 8: password
 * field binder, 9: bitrate change (a number above 0, in Mbps), 10: result of the OneDrive drive
 * request of the settings screen (held weakly), which enables its OneDrive entry again.
 */
public final class Throttle implements Preference.OnPreferenceChangeListener, EditTextPreference.OnBindEditTextListener, ResultCallback {
    public final int kind;
    public final WeakReference<MainFragment> fragmentRef;

    public Throttle(int kind) {
        this.kind = kind;
        this.fragmentRef = null;
    }

    public Throttle(int kind, WeakReference<MainFragment> fragmentRef) {
        this.kind = kind;
        this.fragmentRef = fragmentRef;
    }

    @Override
    public void success(Object result) {
        final MainFragment fragment = fragmentRef == null ? null : fragmentRef.get();
        if (fragment != null && fragment.oneDrivePreference != null) fragment.oneDrivePreference.setEnabled(true);
    }

    @Override
    public void failure(ClientException error) {
        final MainFragment fragment = fragmentRef == null ? null : fragmentRef.get();
        if (fragment != null && fragment.getContext() != null) {
            Toast.makeText(fragment.getContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            if (fragment.oneDrivePreference != null) fragment.oneDrivePreference.setEnabled(true);
        }
    }

    @Override
    public void onBindEditText(@NonNull EditText editText) {
        switch (kind) {
            case 7:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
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
                    if (Float.parseFloat(value) > 0) {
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
