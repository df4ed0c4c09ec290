package com.gallalio.android.WebCam.PrefFragment;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects any pasted or typed chunk that contains surrogate, other-symbol or non-spacing-mark
 * characters.
 */
public final class CharTypeInputFilter implements InputFilter {
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // rejects the whole input if it holds surrogates, other symbols or non-spacing marks (e.g. emoji)
        for (; start < end; start++) {
            int charType = Character.getType(source.charAt(start));
            switch (charType) {
                case Character.SURROGATE:
                case Character.OTHER_SYMBOL:
                case Character.NON_SPACING_MARK:
                    // Returning an empty string drops the entire inserted range, not just the
                    // offending character.
                    return "";
            }
        }
        // null tells the framework to keep the input unchanged.
        return null;
    }
}
