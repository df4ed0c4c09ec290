/*
 * Encoder settings form for an ONVIF device. Selecting an encoder name (H264, MPEG4 or JPEG)
 * refills the resolution, profile and frame-rate spinners from capabilities, then, when settings
 * is present, preselects its stored values and fills in its bitrate. capabilities and settings
 * must be assigned before an encoder is selected; while capabilities is null a selection changes
 * nothing.
 */
package com.gallalio.android.WebCam;

import app.onvif.OnvifSettings;
import app.onvif.EncoderOptions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;

import com.gallalio.android.WebCamPro.R;

import java.util.ArrayList;
import java.util.Locale;

public class OnvifOptionsView extends LinearLayout implements AdapterView.OnItemSelectedListener {

    public AppCompatSpinner encoderSpinner;
    public AppCompatSpinner resolutionSpinner;
    public AppCompatSpinner profileSpinner;
    public AppCompatSpinner framerateSpinner;
    public EditText bitrateEdit;

    /**
     * Options offered per encoder; must be non-null for a selection to have any effect.
     */
    public EncoderOptions capabilities;
    /**
     * Stored values to preselect; optional, and without it the spinners keep their starting
     * positions and the bitrate field is untouched.
     */
    public OnvifSettings settings;

    public OnvifOptionsView(Context context) {
        super(context);
    }

    public OnvifOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OnvifOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.onvif_options, this);
        encoderSpinner = findViewById(R.id.sp_encoder);
        resolutionSpinner = findViewById(R.id.sp_resolutions);
        framerateSpinner = findViewById(R.id.sp_framerate);
        profileSpinner = findViewById(R.id.sp_profile);
        bitrateEdit = findViewById(R.id.et_bitrate);
        // Only the encoder spinner is listened to; changing it rebuilds the other three.
        encoderSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The selected label picks the branch; any other name leaves the spinners as they were,
        // though the bitrate is still filled in below.
        final String bm = (String) parent.getItemAtPosition(position);
        if(capabilities != null) {
            final Context context = getContext();
            if ("H264".equals(bm)) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, capabilities.h264Resolutions);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                resolutionSpinner.setAdapter(adapter);

                ArrayAdapter<String> adapter2 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, capabilities.h264Profiles);
                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                profileSpinner.setAdapter(adapter2);
                profileSpinner.setEnabled(true);

                // Every rate from min to max inclusive: min 5 and max 30 gives 26 entries, 5 to
                // 30; a min above max leaves the list empty.
                ArrayList<Integer> frs = new ArrayList<>();
                for(int xx = capabilities.h264MinFrameRate; xx <= capabilities.h264MaxFrameRate; ++ xx) {
                    frs.add(xx);
                }
                ArrayAdapter<Integer> adapter3 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, frs);
                adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                framerateSpinner.setAdapter(adapter3);

                if(settings != null) {
                    // indexOf gives -1 when the stored value is not offered; both -1 and 0 skip
                    // setSelection, leaving the spinner where its new adapter put it.
                    int idx = capabilities.h264Resolutions.indexOf(settings.resolution);
                    if(idx > 0) resolutionSpinner.setSelection(idx);

                    idx = capabilities.h264Profiles.indexOf(settings.h264Profile);
                    if(idx > 0) profileSpinner.setSelection(idx);

                    // A stored rate of 15 in the 5 to 30 list is at index 10.
                    idx = frs.indexOf(settings.frameRate);
                    if(idx > 0) framerateSpinner.setSelection(idx);
                }

            } else if ("MPEG4".equals(bm)) {
                // Same steps as the H264 branch, using the MPEG4 lists and mpeg4Profile.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, capabilities.mpeg4Resolutions);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                resolutionSpinner.setAdapter(adapter);

                ArrayAdapter<String> adapter2 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, capabilities.mpeg4Profiles);
                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                profileSpinner.setAdapter(adapter2);
                profileSpinner.setEnabled(true);

                ArrayList<Integer> frs = new ArrayList<>();
                for(int xx = capabilities.mpeg4MinFrameRate; xx <= capabilities.mpeg4MaxFrameRate; ++ xx) {
                    frs.add(xx);
                }
                ArrayAdapter<Integer> adapter3 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, frs);
                adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                framerateSpinner.setAdapter(adapter3);

                if(settings != null) {
                    int idx = capabilities.mpeg4Resolutions.indexOf(settings.resolution);
                    if(idx > 0) resolutionSpinner.setSelection(idx);

                    idx = capabilities.mpeg4Profiles.indexOf(settings.mpeg4Profile);
                    if(idx > 0) profileSpinner.setSelection(idx);

                    idx = frs.indexOf(settings.frameRate);
                    if(idx > 0) framerateSpinner.setSelection(idx);
                }

            } else if ("JPEG".equals(bm)) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, capabilities.jpegResolutions);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                resolutionSpinner.setAdapter(adapter);
                // JPEG has no profile list here: the spinner is disabled but keeps its previous
                // adapter and selection.
                profileSpinner.setEnabled(false);

                ArrayList<Integer> frs = new ArrayList<>();
                for(int xx = capabilities.jpegMinFrameRate; xx <= capabilities.jpegMaxFrameRate; ++ xx) {
                    frs.add(xx);
                }
                ArrayAdapter<Integer> adapter3 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, frs);
                adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                framerateSpinner.setAdapter(adapter3);

                if(settings != null) {
                    int idx = capabilities.jpegResolutions.indexOf(settings.resolution);
                    if (idx > 0) resolutionSpinner.setSelection(idx);

                    idx = frs.indexOf(settings.frameRate);
                    if (idx > 0) framerateSpinner.setSelection(idx);
                }
            }

            if(settings != null) {
                // Locale.US keeps the number in plain ASCII digits whatever the device locale is.
                bitrateEdit.setText(String.format(Locale.US, "%d", settings.bitrate));
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {

    }
}
