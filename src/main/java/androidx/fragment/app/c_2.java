package androidx.fragment.app;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Runnable shared by several owners; the kind picks the step. Kind 1 scrolls a preference screen
 * to the preference with the given key; kind 8 hands a result to a consumer.
 */
public final class c_2 implements Runnable {
    public final Object owner;
    public final Object value;
    public final int kind;

    public c_2(Object owner, int kind, Object value) {
        this.owner = owner;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                ((PreferenceFragmentCompat) owner).scrollToPreference((String) value);
                break;
            case 8:
                // A background call's result handed to its consumer on the poster's thread.
                ((androidx.core.util.Consumer) owner).accept(value);
                break;
            default:
                break;
        }
    }
}
