/*
 * Makes every subclass activity draw edge to edge and gives it a toolbar. On API 28 and newer,
 * setContentView turns off decor fitting, keeps status and navigation bar icons light, and lets
 * content extend into the display cutout, all before the layout is inflated. It then attaches an
 * InsetsListener to the content view once that view exists. On every version it adds a toolbar
 * from AppUtils to the layout's tb_toolbar container and makes it the action bar.
 */
package com.gallalio.android.Other;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.gallalio.android.WebCamPro.R;

import insets.InsetsListener;

import app.webcam.AppUtils;

public abstract class AppEdgeToEdgeActivity extends AppCompatActivity {
    @Override
    public final void setContentView(int layoutResID) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            Window window = getWindow();
            View view2 = getWindow().getDecorView();
            final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, view2);
            windowInsetsController.setAppearanceLightStatusBars(false);
            windowInsetsController.setAppearanceLightNavigationBars(false);

            WindowManager.LayoutParams a = getWindow().getAttributes();
            // API 30 and newer use ALWAYS, while API 28 and 29 fall back to SHORT_EDGES.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                a.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            else a.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(a);
        }
        super.setContentView(layoutResID);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View v = findViewById(R.id.content);
            ViewCompat.setOnApplyWindowInsetsListener(v, new InsetsListener(12));
        }
        // The layout must contain a LinearLayout with id tb_toolbar, or addView below throws a
        // NullPointerException.
        LinearLayout mTop = findViewById(R.id.tb_toolbar);

        Toolbar toolbar = AppUtils.createToolbar(this);

        mTop.addView(toolbar);

        setSupportActionBar(toolbar);
    }
}
