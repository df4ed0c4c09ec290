package actions;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

/**
 * Change listener of the *_format lists (kind 29): the summary shows the chosen format. Formats the
 * device cannot encode fall back to H.264 when the server starts.
 */
public final class FormatChangeListener implements Preference.OnPreferenceChangeListener {
    public final int kind;
    public final Object owner;

    public FormatChangeListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final ListPreference listPreference = (ListPreference) preference;
        final int index = listPreference.findIndexOfValue((String) newValue);
        preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        return true;
    }
}
