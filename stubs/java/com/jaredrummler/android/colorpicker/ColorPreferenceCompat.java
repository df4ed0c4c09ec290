// Stand-in for com.jaredrummler.android.colorpicker.ColorPreferenceCompat (jaredrummler colorpicker, not served): a preference storing an ARGB int, chosen from a simple list of colours.
package com.jaredrummler.android.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class ColorPreferenceCompat extends Preference {
    private static final int[] COLORS = {
            Color.WHITE, Color.BLACK, Color.RED, Color.GREEN, Color.BLUE,
            Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GRAY};
    private static final String[] NAMES = {
            "White", "Black", "Red", "Green", "Blue", "Yellow", "Cyan", "Magenta", "Grey"};

    private int color = Color.BLACK;

    public ColorPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPreferenceCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onClick() {
        int checked = -1;
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) checked = i;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(NAMES, checked, (dialog, which) -> {
                    saveValue(COLORS[which]);
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Stores the colour when the change listener accepts it. */
    public void saveValue(int color) {
        if (callChangeListener(color)) {
            this.color = color;
            persistInt(color);
            notifyChanged();
        }
    }

    public int getColor() {
        return color;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        color = getPersistedInt(defaultValue instanceof Integer ? (Integer) defaultValue : Color.BLACK);
    }
}
