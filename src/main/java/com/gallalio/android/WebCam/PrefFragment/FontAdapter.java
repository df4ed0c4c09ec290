/*
 * Shows font family names as rows of a single-choice dialog list, drawing each name in its own
 * typeface with the given style. It checks the row whose name equals the selected font. Rows are
 * inflated through the second context passed in, and recycled rows are reused.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

public final class FontAdapter extends ArrayAdapter<String> {

    public final Context context;
    public final int style;
    public final String selectedFont;

    public FontAdapter(Context context, String[] objects, Context context1, int style, String selectedFont) {

        // The same single-choice row layout is handed to the base adapter, but getView inflates
        // and fills its own rows, so the base class only supplies item storage and counts.
        super(context, android.R.layout.select_dialog_singlechoice, objects);

        this.context = context1;
        this.style = style;
        this.selectedFont = selectedFont;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
        }

        String item = getItem(position);
        // A null entry comes back as an unfilled, possibly recycled row.
        if (item == null) {

            return convertView;
        }

        Typeface typeface = Typeface.create(item, this.style);
        if (typeface == null)
            typeface = Typeface.DEFAULT;
        CheckedTextView textView = convertView.findViewById(android.R.id.text1);
        // Only an exact, case-sensitive name match is checked; a null selected font leaves every
        // row unchecked.
        textView.setChecked(item.equals(this.selectedFont));
        textView.setText(item);
        textView.setTypeface(typeface);

        return convertView;
    }
}
