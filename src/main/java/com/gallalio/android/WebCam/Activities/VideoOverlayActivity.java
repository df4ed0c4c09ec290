/*
 * Shows the video overlay settings fragment in the dialog layout with one close button: the OK
 * button is renamed close, cancel is hidden, and the result starts as cancelled.
 */
package com.gallalio.android.WebCam.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.gallalio.android.WebCam.PrefFragment.VideoOverlayFragment;
import com.gallalio.android.WebCamPro.R;

import app.webcam.listeners.OverlayClickListener;

public class VideoOverlayActivity extends AppCompatActivity {
    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content, new VideoOverlayFragment());
        transaction.commit();
        final Button okButton = findViewById(R.id.buttonOk);
        // Both buttons use the same listener class, told apart by 0 and 1.
        okButton.setOnClickListener(new OverlayClickListener(this, 0));
        okButton.setText(R.string.close);
        final View cancelButton = findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new OverlayClickListener(this, 1));
        cancelButton.setVisibility(View.GONE);
        setResult(RESULT_CANCELED);
    }
}
