// Stand-in for emoji2's DefaultEmojiCompatConfig.create (emoji2 is not in this build): finds the system emoji font provider the way emoji2 does; null when the device has none.
package app.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;

import androidx.emoji2.text.g_2;
import androidx.emoji2.text.t_2;

import java.util.List;

public final class DefaultEmojiCompatConfig {

    public static g_2 create(Context context) {
        List<ResolveInfo> providers = context.getPackageManager()
                .queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0);
        for (ResolveInfo info : providers) {
            ProviderInfo provider = info.providerInfo;
            if (provider != null && provider.applicationInfo != null
                    && (provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return new g_2(new t_2(provider));
            }
        }
        return null;
    }
}
