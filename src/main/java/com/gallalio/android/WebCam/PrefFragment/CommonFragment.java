package com.gallalio.android.WebCam.PrefFragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.t_2;

import actions.FormatChangeListener;
import color.ColorPrefChangeListener;
import controller.ControllerListener;
import throttle.Throttle;

/**
 * Base for the preference screens; holds shared change listeners and summary providers that
 * subclasses attach to their preferences, and opens nested screens on preference click.
 */
public abstract class CommonFragment extends PreferenceFragmentCompat implements t_2 {

    public final ColorPrefChangeListener trimmingConverter = new ColorPrefChangeListener(7);
    public final Throttle summaryUpdater = new Throttle(7);
    public final ControllerListener portValidator = new ControllerListener(8);
    public final ColorPrefChangeListener bitrateConverter = new ColorPrefChangeListener(8);
    public final Throttle passwordSummaryProvider = new Throttle(8);
    public final ControllerListener listChangeListener = new ControllerListener(9);
    public final ColorPrefChangeListener segmentLengthValidator = new ColorPrefChangeListener(9);
    public final Throttle numericValidator = new Throttle(9);
    public final ControllerListener numberValidator = new ControllerListener(10);
    public final FormatChangeListener formatChangeListener = new FormatChangeListener(29, this);
    public final ControllerListener textValidator = new ControllerListener(7);

    @Override
    public final boolean e(PreferenceFragmentCompat caller, Preference p) {
        String key = p.n;
        // A preference with no key names no fragment to open, so the click is left unhandled.
        if (key == null) return false;
        FragmentManager fm = q();

        Bundle args = p.e();
        FragmentFactory factory = fm.D();
        P().getClassLoader();
        // The preference key doubles as the fragment class name passed to the factory.
        Fragment f = factory.a(key);
        f.T(args);
        // This fragment is set as the target of the new screen.
        f.U(this);
        // Replace the current screen with the sub-screen, sliding it in and adding it to the back stack
        BackStackRecord transaction = new BackStackRecord(fm);
        transaction.f = FragmentTransaction.TRANSIT_FRAGMENT_OPEN;
        transaction.b = com.gallalio.android.WebCamPro.R.animator.fragment_slide_left_enter;
        transaction.c = com.gallalio.android.WebCamPro.R.animator.fragment_slide_left_exit;
        transaction.d = com.gallalio.android.WebCamPro.R.animator.fragment_slide_right_enter;
        transaction.e = com.gallalio.android.WebCamPro.R.animator.fragment_slide_right_exit;
        // The sub-screen replaces the fragment in this view's parent container.
        transaction.i(((View) R().getParent()).getId(), f);
        // Added to the back stack so Back returns to this screen.
        transaction.c();
        transaction.e(false);

        return true;
    }
}
