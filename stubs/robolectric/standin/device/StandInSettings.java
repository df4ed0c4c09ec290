// Stand-in for the phone's global settings under Robolectric, whose device has no name: the device
// name (Settings.Global.DEVICE_NAME), until one is set, is the model's, as on a phone.
package standin.device;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

@Implements(Settings.Global.class)
public class StandInSettings extends ShadowSettings.ShadowGlobal {

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        return getStringForUser(resolver, name, 0);
    }

    @Implementation
    protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
        String value = ShadowSettings.ShadowGlobal.getStringForUser(resolver, name, userHandle);
        return value == null && Settings.Global.DEVICE_NAME.equals(name) ? Build.MODEL : value;
    }
}
