/*
 * Form for one live-stream target: title, server URL, stream key and SRT settings (mode, latency,
 * loss TTL, bandwidths, key length, passphrase). It watches the server field, and whenever the
 * text starts with srt: in any letter case it enables the more-options box and shows the SRT panel
 * if checked; otherwise it disables the box and hides the panel, while the stream-key hint
 * switches between stream-ID and stream-key wording. buildConfig copies every field into a
 * LivePushItem, builds its URL, and returns null when that URL is rejected.
 */
package com.gallalio.android.WebCam;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.textfield.TextInputLayout;
import com.gallalio.android.WebCamPro.R;

import i2.CheckChangeListener;

import app.webcam.AppUtils;

import app.webcam.listeners.LivePushItem;

public class LiveUrlEditorView extends ScrollView implements TextWatcher {

    public View rootView;
    public TextInputLayout streamKeyLayout;
    public EditText titleEdit;
    public EditText serverEdit;
    public EditText streamKeyEdit;
    public EditText latencyEdit;
    public EditText lossMaxTtlEdit;
    public EditText maxBwEdit;
    public EditText oheadBwEdit;
    public EditText passphraseEdit;

    public AppCompatSpinner modeSpinner;
    public AppCompatSpinner keyLengthSpinner;

    public CheckBox moreOptionsBox;

    public View srtOptions;

    /**
     * Spinner labels; modeSpinner's position indexes this array directly in buildConfig.
     */
    public static final String[] MODES = new String[] {
            "caller", "listener", "rendezvous"
    };

    /**
     * Labels only: buildConfig maps positions to lengths itself rather than parsing these strings.
     */
    public static final String[] KEY_LENGTHS = new String[] {
            "16", "24", "32"
    };

    public LiveUrlEditorView(Context context) {
        super(context);
        initViews();
    }

    public LiveUrlEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LiveUrlEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_editor_rtmp, this);
        srtOptions = rootView.findViewById(R.id.ll_srt_options);
        titleEdit = rootView.findViewById(R.id.editTextTitle);
        serverEdit = rootView.findViewById(R.id.editTextLiveServer);
        streamKeyEdit = rootView.findViewById(R.id.editTextLiveStreamKey);
        streamKeyLayout = rootView.findViewById(R.id.textInputLayoutLiveStreamKey);
        latencyEdit = rootView.findViewById(R.id.editTextSrtLatency);
        lossMaxTtlEdit = rootView.findViewById(R.id.editTextSrtLossmaxttl);
        maxBwEdit = rootView.findViewById(R.id.editTextSrtMaxbw);
        oheadBwEdit = rootView.findViewById(R.id.editTextSrtOheadbw);
        passphraseEdit = rootView.findViewById(R.id.editTextSrtPassphrase);
        moreOptionsBox = rootView.findViewById(R.id.checkbox_more_options);
        moreOptionsBox.setOnCheckedChangeListener(new CheckChangeListener(this, 1));
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, MODES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, KEY_LENGTHS);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner = rootView.findViewById(R.id.sp_mode);
        modeSpinner.setAdapter(adapter);
        modeSpinner.setSelection(0);
        keyLengthSpinner = rootView.findViewById(R.id.sp_pbkeylen);
        keyLengthSpinner.setAdapter(adapter2);
        keyLengthSpinner.setSelection(0);
        // An empty URL is not SRT, so this takes the non-SRT branch, which changes views only if
        // the box is enabled at this point.
        updateForUrl("");
        // Added after the initial update, so from now on each edit of the server field reaches
        // updateForUrl through afterTextChanged.
        serverEdit.addTextChangedListener(this);
    }

    public final void updateForUrl(final String url) {
        if(url.toLowerCase().startsWith("srt:")) {
            // The box's enabled state records which mode the form is in, so edits within the same
            // scheme leave views and hint alone and only a switch between SRT and non-SRT touches
            // them.
            if (!moreOptionsBox.isEnabled()) {
                moreOptionsBox.setEnabled(true);
                // Follows the box's current checked state, so the SRT panel comes back as the user
                // left it.
                srtOptions.setVisibility(moreOptionsBox.isChecked() ? View.VISIBLE : View.GONE);
                streamKeyLayout.setHint(
                        streamKeyLayout.getResources().getText(R.string.stream_id_opt));
            }
        }else {
            if(moreOptionsBox.isEnabled()) {
                moreOptionsBox.setEnabled(false);
                srtOptions.setVisibility(View.GONE);
                streamKeyLayout.setHint(
                        streamKeyLayout.getResources().getText(R.string.stream_key_opt));
            }
        }
    }

    public final LivePushItem buildConfig() {
        final LivePushItem config = new LivePushItem();
        config.title = titleEdit.getText().toString();
        config.rtmpServer = serverEdit.getText().toString();
        config.rtmpStreamKey = streamKeyEdit.getText().toString();

        // Position is -1 when nothing is selected; srtModeKey then keeps whatever LivePushItem
        // starts with.
        final int modeIndex = modeSpinner.getSelectedItemPosition();
        if(modeIndex >= 0 && modeIndex < MODES.length) {
            config.srtModeKey = MODES[modeIndex];
        }

        // Unparsable numbers fall back to -1
        long latency;
        // An empty field also lands in the catch, since parseLong rejects an empty string.
        try {
            latency = Long.parseLong(latencyEdit.getText().toString());
        } catch (Exception e) {
            latency = -1L;
        }
        config.srtLatency = latency;
        config.srtLossMaxTtl = AppUtils.parseIntOrDefault(0, lossMaxTtlEdit.getText().toString());
        // Same fallback as latency, done by presetting the value the catch leaves in place.
        long maxBw = -1L;
        try {
            maxBw = Long.parseLong(maxBwEdit.getText().toString());
        } catch (Exception e) {
        }
        config.srtMaxBw = maxBw;
        config.srtOheadBw = AppUtils.parseIntOrDefault(-1, oheadBwEdit.getText().toString());
        // Position 0 (the 16 label) stays -1, not 16; positions 1 and 2 give 24 and 32.
        config.srtKeyLength = -1;
        if(keyLengthSpinner.getSelectedItemPosition() == 1) {
            config.srtKeyLength = 24;
        }else if(keyLengthSpinner.getSelectedItemPosition() == 2) {
            config.srtKeyLength = 32;
        }
        config.srtPassphrase = passphraseEdit.getText().toString();
        // The URL is derived from the finished config, so every field above must be filled in
        // first.
        config.rtmpUrl = AppUtils.buildStreamUrl(config);

        // On a rejected URL the server field gets focus and the caller receives null, so callers
        // must check for null.
        if(!AppUtils.isStreamUrl(config.rtmpUrl)) {
            serverEdit.requestFocus();
            return null;
        }

        return config;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Only this callback does work; the other two TextWatcher methods are empty.
        updateForUrl(s.toString());
    }
}
