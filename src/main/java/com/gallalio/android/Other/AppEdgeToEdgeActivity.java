package com.gallalio.android.Other;

import android.os.Build;
import android.support.v4.media.a_2;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.activity.n_2;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.serenegiant.common.R;
import com.gallalio.android.WebCam.PrefFragment.PrefDelegateHost;

import compat.InsetsControllerApi23;
import compat.InsetsControllerApi26;
import compat.InsetsControllerApi30;
import compat.InsetsControllerLegacy;
import compat.ListenerRegistry;
import compat.ListenerRegistryUtils;

import insets.InsetsController;

import java.util.WeakHashMap;

import app.webcam.AppUtils;

/**
 * Sets the window up edge to edge before the layout is inflated, then adds a toolbar into the
 * layout's tb_toolbar container.
 */
public abstract class AppEdgeToEdgeActivity extends AppCompatActivity {
    @Override
    public final void setContentView(int view) {

        if(Build.VERSION.SDK_INT >= 28) {
            n_2.a(this);
            final InsetsController windowInsetsController;
            int sdk = Build.VERSION.SDK_INT;
            Window window = getWindow();
            View view2 = getWindow().getDecorView();
            PrefDelegateHost viewGroup = new PrefDelegateHost(view2);
            // Picks the insets controller for the running API level; below 28 none of this runs.
            if (sdk >= 30) {
                windowInsetsController = new InsetsControllerApi30(window, viewGroup);
            } else if (sdk >= 26) {
                windowInsetsController = new InsetsControllerApi26(window, viewGroup);
            } else if (sdk >= 23) {
                windowInsetsController = new InsetsControllerApi23(window, viewGroup);
            } else {
                windowInsetsController = new InsetsControllerLegacy(window, viewGroup);
            }
            // False on both bars asks for light icons over dark bars.
            windowInsetsController.setLightStatusBars(false);
            windowInsetsController.setLightNavigationBars(false);

            WindowManager.LayoutParams a = getWindow().getAttributes();
            if(Build.VERSION.SDK_INT >= 30)
                a_2.j(a,3);
            else a_2.j(a,1);
            getWindow().setAttributes(a);
        }
        // The content view must exist before findViewById can find the content and toolbar views.
        super.setContentView(view);
        if(Build.VERSION.SDK_INT >= 28) {
            View v = findViewById(R.id.content);
            listeners.ColorPrefChangeListener listener = new listeners.ColorPrefChangeListener(12);
            WeakHashMap viewMap = ListenerRegistry.viewMap;
            ListenerRegistryUtils.setListener(v, listener);
        }
        // The layout passed in must contain tb_toolbar, otherwise addView fails on null.
        LinearLayout mTop = findViewById(com.gallalio.android.WebCamPro.R.id.tb_toolbar);

        Toolbar toolbar = AppUtils.createToolbar(this);

        mTop.addView(toolbar);

        setSupportActionBar(toolbar);
    }
}
