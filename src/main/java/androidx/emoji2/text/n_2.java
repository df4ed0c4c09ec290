package androidx.emoji2.text;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.gallalio.android.WebCam.PrefFragment.MailOrImageTask;
import com.gallalio.android.WebCam.PrefFragment.MainFragment;
import com.gallalio.android.WebCamPro.R;
import com.gallalio.android.common.about.AboutActivity;

import java.net.URL;

/**
 * Settings listener group holding a context in b; the kind picks the role. 1: FTP URL change
 * check, 2: test mail click, 3: about click, 4: host name change summary, 5: page title change
 * summary, 6: page title field binder.
 */
public final class n_2 implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, EditTextPreference.OnBindEditTextListener {
    public final Context b;
    public final int kind;

    public n_2(Context context, int kind) {
        this.b = context;
        this.kind = kind;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (kind) {
            case 2:
                new MailOrImageTask(b).execute();
                return true;
            case 3:
                AboutActivity.launch(b);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String value = newValue == null ? "" : ((String) newValue).trim();
        switch (kind) {
            case 1:
                // Only an ftp:// URL with a host is taken.
                try {
                    final URL url = new URL(value);
                    if (url.getProtocol().equalsIgnoreCase("ftp") && !TextUtils.isEmpty(url.getHost())) {
                        preference.setSummary(value);
                        return true;
                    }
                } catch (Exception ignored) {
                }
                Toast.makeText(b, R.string.invalid_value, Toast.LENGTH_SHORT).show();
                return false;
            case 4:
                // e.g. "My Phone => my-phone.local"; empty falls back to the generated name.
                preference.setSummary(TextUtils.isEmpty(value) ? MainFragment.getDefaultHostname(b)
                        : value + " => " + MainFragment.toLocalHostname(value));
                return true;
            case 5:
                preference.setSummary(TextUtils.isEmpty(value) ? MainFragment.getDefaultPageTitle(b) : value);
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onBindEditText(@NonNull EditText editText) {
        // The default page title is shown as a hint while the field is empty.
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine(true);
        editText.setHint(MainFragment.getDefaultPageTitle(b));
        editText.setSelection(editText.getText().length());
    }
}
