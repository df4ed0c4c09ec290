/*
 * Holds one string setting and edits it in an AlertDialog wrapped around an EditText. The dialog
 * has an OK button that passes the field to DialogClickListener, a cancel button and a neutral
 * scan button. Every new value goes through applyValue, which asks the change listener, persists
 * the string and updates dependents. The open dialog and its typed text survive recreation:
 * onSaveInstanceState packs the value, whether the dialog is showing and the dialog's own state
 * into SavedState. onRestoreInstanceState then reapplies the value and reopens the dialog.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.preference.Preference;

import listeners.PrefChangeListener;

public class QrInputPreference extends Preference implements DialogInterface.OnDismissListener {
    /**
     * Both are copied onto the EditText each time the dialog is built, so changes take effect from
     * the next opening.
     */
    public boolean singleLine = false;
    public int inputType = 0;
    public String value;
    /**
     * False until a first value is accepted, which separates "never set" from a null value.
     */
    public boolean hasValue;
    public AlertDialog dialog;
    public PrefChangeListener listener;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public QrInputPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public QrInputPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QrInputPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QrInputPreference(Context context) {
        super(context, null);
    }

    @Override
    public boolean shouldDisableDependents() {
        // An empty or null value disables dependent preferences, in addition to the base class's
        // own rule.
        return TextUtils.isEmpty(value) || super.shouldDisableDependents();
    }

    /**
     * The value is stored and persisted only if its listener agrees. Dependents are notified only on a
     * real change; a first assignment of an equal value still persists it and sets hasValue.
     */
    public final void applyValue(String value) {
        if (callChangeListener(value)) {
            boolean valueChanged = !TextUtils.equals(this.value, value);
            if (valueChanged || !hasValue) {
                this.value = value;
                hasValue = true;
                persistString(this.value);
                if (valueChanged) {
                    // Runs after the assignment so dependents see the new value; a change from
                    // "abc" to "" disables them.
                    notifyDependencyChange(shouldDisableDependents());
                    notifyChanged();
                }
            }
        }
    }

    public final void showEditDialog(Bundle state) {
        // The guard keeps repeated clicks from stacking dialogs.
        if (dialog != null && dialog.isShowing()) return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, giving the field 40 px of space on the left and right.
        params.setMargins(40, 0, 40, 0);
        EditText editText = new EditText(getContext());
        // With an id the field's typed text is part of the dialog's saved state.
        editText.setId(android.R.id.edit);
        editText.setInputType(inputType);
        editText.setSingleLine(singleLine);
        editText.setText(value);
        LinearLayout mainGroup = new LinearLayout(getContext());
        mainGroup.addView(editText, params);
        dialog = new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(mainGroup)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(this, 1, editText))
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(com.gallalio.android.WebCamPro.R.string.scan, new androidx.preference.g_2(4, this))
                .setOnDismissListener(this)
                .create();
        if (state != null) {
            // Restoring before show brings back the text the user had typed, found through the
            // field's id.
            dialog.onRestoreInstanceState(state);
        }
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the reference here is what lets saving see the dialog as closed and lets the
        // guard in showEditDialog allow a new one.
        this.dialog = null;
    }

    @Override
    protected void onClick() {
        showEditDialog(null);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default value declared in XML is read as a string.
        return a.getString(index);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // An exact class match is required. Any other state, including the EMPTY_STATE marker
        // returned by saving, goes to the base class only.
        if (!state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState s = (SavedState) state;
        super.onRestoreInstanceState(s.getSuperState());
        // The saved value is reapplied through applyValue, so the change listener is asked again.
        applyValue(s.value);
        if (s.dialogShowing) {
            showEditDialog(s.dialogState);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The base class state is discarded; SavedState wraps EMPTY_STATE instead.
        super.onSaveInstanceState();
        // When persistent and no dialog is open the state is left to the persisted value and only
        // the empty marker is returned.
        if (isPersistent() && (dialog == null || !dialog.isShowing())) {
            return AbsSavedState.EMPTY_STATE;
        } else {
            final SavedState savedState = new SavedState();
            savedState.value = value;
            savedState.dialogShowing = dialog != null && dialog.isShowing();
            // The dialog's Bundle is saved whenever a dialog object exists, but reopening uses it
            // only if the dialog was showing.
            if (dialog != null) {
                savedState.dialogState = dialog.onSaveInstanceState();
            }
            return savedState;
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore the stored value is read with the current value as fallback; otherwise the
        // default from onGetDefaultValue is used.
        applyValue(restoreValue ? getPersistedString(value) : (String) defaultValue);
    }

    public static class SavedState extends BaseSavedState {

        public String value;
        public boolean dialogShowing;
        public Bundle dialogState;

        /**
         * Fields are read in the order writeToParcel writes them: value, the showing flag as 1 or
         * 0, then the Bundle.
         */
        public SavedState(Parcel source) {
            super(source);
            value = source.readString();
            dialogShowing = source.readInt() == 1;
            dialogState = source.readBundle();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
            dest.writeInt(dialogShowing ? 1 : 0);
            dest.writeBundle(dialogState);
        }

        public SavedState() {
            super(EMPTY_STATE);
        }

        /**
         * The platform reads this static field to rebuild SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new SavedStateCreator();
    }

}
