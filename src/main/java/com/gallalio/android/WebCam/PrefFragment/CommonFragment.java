/*
 * Base for the settings screens: it owns listener objects that the subclasses attach to their
 * preferences, and it opens nested preference screens itself. When a clicked preference names a
 * fragment class, that class is created through the fragment manager's factory and given the
 * preference's extras. It then replaces this screen in the same container, with slide animations
 * and a back-stack entry, so Back returns here.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import actions.FormatChangeListener;
import color.ColorPrefChangeListener;
import controller.ControllerListener;
import throttle.Throttle;

public abstract class CommonFragment extends PreferenceFragmentCompat implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Each listener is created once per fragment instance, and subclasses attach the same object
     * to several preferences, so one instance serves many entries. The integer given to each
     * constructor is passed on as it is.
     */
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

    /**
     * Sub-screens are opened by this fragment itself, so it is its own callback fragment.
     */
    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    /**
     * Because getCallbackFragment returns this fragment, the preference library calls this method
     * when a preference that names a fragment is clicked. Returning true marks the click as
     * handled, so the library does no navigation of its own.
     */
    @Override
    public final boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference p) {
        // The fragment attribute names the class of the screen to open.
        String fragmentName = p.getFragment();
        // A preference with no fragment names no screen to open, so the click is left unhandled.
        if (fragmentName == null) return false;
        // Using the parent manager puts the new screen in the same container that holds this one,
        // rather than nesting it inside this fragment.
        FragmentManager fm = getParentFragmentManager();

        Bundle args = p.getExtras();
        FragmentFactory factory = fm.getFragmentFactory();
        // The factory loads the class by name. A name that cannot be resolved or instantiated
        // throws here, before any transaction starts.
        Fragment f = factory.instantiate(requireActivity().getClassLoader(), fragmentName);
        // The extras bundle from the preference becomes the new screen's arguments, so values set
        // on the preference reach the sub-screen.
        f.setArguments(args);
        // Setting this fragment as the target lets the sub-screen refer back to the screen that
        // opened it.
        f.setTargetFragment(this, 0);
        // Replace the current screen with the sub-screen, sliding it in and adding it to the back stack
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The four animators are, in order, enter and exit for going forward, then enter and exit
        // for the pop when Back is pressed.
        transaction.setCustomAnimations(com.gallalio.android.WebCamPro.R.animator.fragment_slide_left_enter,
                com.gallalio.android.WebCamPro.R.animator.fragment_slide_left_exit,
                com.gallalio.android.WebCamPro.R.animator.fragment_slide_right_enter,
                com.gallalio.android.WebCamPro.R.animator.fragment_slide_right_exit);
        // The container id comes from the parent of this fragment's view. requireView throws if
        // the view does not exist yet, so this works only while the screen is shown.
        transaction.replace(((View) requireView().getParent()).getId(), f);
        // Without a back-stack entry, Back would leave the activity instead of returning to this
        // screen.
        transaction.addToBackStack(null);
        // commit schedules the change asynchronously. Committing after the activity has saved its
        // state throws IllegalStateException.
        transaction.commit();

        return true;
    }
}
