package com.gallalio.android.WebCam.Activities;

import ApplicazioniCR0.ApplicazioniCR;
import ApplicazioniCR0.hidden.Hidden0;

import app.onvif.ActivityListener;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.textfield.u_2;
import com.gallalio.android.WebCam.BaseAppActivity;
import com.gallalio.android.WebCam.PrefFragment.PrefDelegateHost;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Camera list screen. Its lifecycle, menu and data methods are native and have no Java bodies.
 */
public final class WebCamActivity extends BaseAppActivity implements ActivityListener {

    static {
        // Registers the native implementations when the class loads, before any lifecycle method
        // can be called.
        ApplicazioniCR.registerNativesForClass(0, WebCamActivity.class);
        Hidden0.special_clinit_0_210(WebCamActivity.class);
    }

    /**
     * Static, so the flag is shared by every instance and outlives a single activity.
     */
    public static boolean active;
    public SearchView searchView;
    public u_2 bottomSheet;
    public int selectedPosition;
    public final ArrayList items = new ArrayList();
    public final PrefDelegateHost prefHelper = new PrefDelegateHost(this);
    public Menu optionsMenu;
    /**
     * Weak references, so these holders do not keep their targets alive.
     */
    public WeakReference primaryRef;
    public WeakReference secondaryRef;

    @Override
    public final native void onCreate(Bundle savedInstanceState);

    @Override
    public final native void onNewIntent(Intent newIntent);

    @Override
    public final native void onResume();

    @Override
    public final native void onActivityResult(int requestCode, int resultCode, Intent data);

    @Override
    public final native void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    @Override
    public final native void onDestroy();

    public final native boolean r();

    public final native void v(Intent newIntent);

    public final native boolean s();

    public final native void x(final String str, final String name, final String deviceProfile, final String value, final boolean deviceUsesHevc);

    @Override
    public final native boolean onContextItemSelected(MenuItem item);

    @Override
    public final native boolean onCreateOptionsMenu(Menu menu);

    @Override
    public final native boolean onOptionsItemSelected(MenuItem item);

    public final native void z(final JSONArray array);

    public final native void y(final int n, final String title, final String url, final String user, final String passwd, final String extra);

    public final native JSONArray u();

    public final native void w(final JSONArray array);

    public final native void A();

    public final native Class t();

    public static native void q(WebCamActivity activity, JSONObject jsonObject);

}
