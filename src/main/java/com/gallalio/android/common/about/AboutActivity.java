/*
 * Shows an About screen that launch() starts with the app icon and name resource IDs and the
 * version string as extras. onCreate closes at once unless all three extras are present. Otherwise
 * it fills the text views by using their layout text as format templates and routes four buttons
 * through onClick. applyWindowInsets pads a view clear of the system bars, and on Android 15 and
 * above an InsetsListener is attached to the content view.
 */
package com.gallalio.android.common.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.gallalio.android.WebCamPro.R;

import java.util.Calendar;

import insets.InsetsListener;

public class AboutActivity extends Activity implements View.OnClickListener {
    public Button sinaButton, twitterButton, donateButton, noButton;

    /**
     * Pads by the navigation and status bar insets. Display-cutout insets are added only when the
     * cutout intrudes on the left or right edge, and every other case falls through to the
     * bars-only padding.
     */
    public static void applyWindowInsets(View view, WindowInsets windowInsets) {
        final DisplayCutout displayCutout;

        if ((displayCutout = windowInsets.getDisplayCutout()) != null
                && (displayCutout.getSafeInsetLeft() > 0 | displayCutout.getSafeInsetRight() > 0))
        {
            Insets safeBounds = windowInsets.getInsets(WindowInsets.Type.navigationBars()
                    | WindowInsets.Type.statusBars()
                    | WindowInsets.Type.displayCutout());

            view.setPadding(safeBounds.left, safeBounds.top, safeBounds.right, safeBounds.bottom);

            return;
        }

        Insets safeBounds = windowInsets.getInsets(WindowInsets.Type.navigationBars()
                | WindowInsets.Type.statusBars());

        view.setPadding(safeBounds.left, safeBounds.top, safeBounds.right, safeBounds.bottom);
    }

    /**
     * Returns "" when the package lookup throws or the version name is null or empty, so callers
     * always get a non-null string.
     */
    public static String getVersionName(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionName != null && packageInfo.versionName.length() > 0
                    ? packageInfo.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The icon and name go in as resource IDs, which onCreate resolves.
     */
    public static void launch(Context context) {
        Intent home = new Intent(context, AboutActivity.class);
        home.putExtra("app_icon", R.drawable.ic_launcher);
        home.putExtra("app_name", R.string.app_name);
        home.putExtra("app_ver", getVersionName(context));
        context.startActivity(home);
    }

    @Override
    public void onClick(View view) {
        try {
            // Buttons are matched by identity against the fields set in onCreate. The first opens
            // this package's store listing in a new task.
            if (view == sinaButton) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(goMarket);
            } else if (view == twitterButton) {
                Uri uri = Uri.parse("http://www.appmaker.example/");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } else if (view == donateButton) {
                Uri uri =
                        Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&business=donations@mail.example&item_name=Donate");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                // Donate closes the screen after opening the page, and the last button just closes
                // it. An exception from startActivity, such as no app able to handle the link, is
                // swallowed.
                finish();
            } else if (view == noButton) {
                finish();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // VANILLA_ICE_CREAM is API level 35.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new InsetsListener());
        }
        Intent intent = getIntent();
        // A start that doesn't carry all three extras closes immediately, before any view is
        // looked up.
        if (intent == null || !intent.hasExtra("app_name") || !intent.hasExtra("app_icon") || !intent.hasExtra("app_ver")) {
            finish();
            return;
        }
        sinaButton = (Button) findViewById(R.id.button_sina);
        twitterButton = (Button) findViewById(R.id.button_twitter);
        donateButton = (Button) findViewById(R.id.button_donate);
        noButton = (Button) findViewById(R.id.button_no);
        TextView tvApp = (TextView) findViewById(R.id.textView_app);
        TextView tvInfo = (TextView) findViewById(R.id.textView_info);
        TextView tvVer = (TextView) findViewById(R.id.textView_ver);
        sinaButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        donateButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        String tvAppName = getString(intent.getIntExtra("app_name", R.string.app_name));
        Drawable appIcon = getResources().getDrawable(intent.getIntExtra("app_icon", R.drawable.ic_launcher));
        // setCompoundDrawables draws using the drawable's bounds, so they are set to its minimum
        // size first.
        appIcon.setBounds(0, 0, appIcon.getMinimumWidth(), appIcon.getMinimumHeight());
        tvApp.setText(tvAppName);
        tvApp.setCompoundDrawables(appIcon, null, null, null);
        // The layout text is the format template, so a template of "About %s" fills in the app
        // name; the version line works the same way.
        tvInfo.setText(String.format(tvInfo.getText().toString(), tvAppName));
        tvVer.setText(String.format(tvVer.getText().toString(), intent.getStringExtra("app_ver")));
        ((TextView) findViewById(R.id.textView_cp)).setText(String.format(getString(R.string.cp), Calendar.getInstance().get(Calendar.YEAR)));
        // An optional brightness extra overrides the window's brightness, and the current value is
        // kept when it can't be read as a float.
        if (intent.hasExtra("app_Brightness")) {
            Window window = getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.screenBrightness = intent.getFloatExtra("app_Brightness", attributes.screenBrightness);
            window.setAttributes(attributes);
        }
    }
}
