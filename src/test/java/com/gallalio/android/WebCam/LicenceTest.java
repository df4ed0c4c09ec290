package com.gallalio.android.WebCam;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.gallalio.android.WebCam.Activities.WebCamActivity;
import com.gallalio.android.WebCam.PrefFragment.PrefDelegateHost;
import com.gallalio.android.WebCamPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Test
    public void launcherShowsCameraListThenLicenceRefusal() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit()
                .putString("pref_stream_list", "[{\"title\":\"Door\",\"url\":\"http://127.0.0.1:8081/video\",\"user\":\"\",\"passwd\":\"\",\"onvif\":\"\"}]")
                .commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(activity instanceof WebCamActivity);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.add), ((TextView) activity.findViewById(R.id.buttonAdd)).getText().toString());
        // setup() runs the main looper, so the checker's posted refusal has arrived.
        assertEquals(activity.getString(R.string.licensing_error) + " P:561", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusalAndErrorShowTheirOwnCode() {
        Activity refused = Robolectric.buildActivity(WebCamActivity.class).setup().get();
        new PrefDelegateHost(refused).dontAllow(291);
        assertEquals(refused.getString(R.string.licensing_error) + " P:291", ShadowToast.getTextOfLatestToast());

        Activity failed = Robolectric.buildActivity(WebCamActivity.class).setup().get();
        new PrefDelegateHost(failed).applicationError(3);
        assertEquals(failed.getString(R.string.licensing_error) + " E:3", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
    }
}
