package i2;

import android.view.View;
import android.widget.CompoundButton;

import com.gallalio.android.WebCam.LiveUrlEditorView;

/**
 * Check listener group; the kind picks the role. Kind 1: the "more options" box of the push
 * target editor shows or hides the SRT options.
 */
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final Object owner;
    public final int kind;

    public CheckChangeListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 1:
                ((LiveUrlEditorView) owner).srtOptions.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            default:
                break;
        }
    }
}
