// Stand-in for emoji2's FontRequestMetadataLoader (emoji2 is not in this build): it has no emoji font parser, so loading from the provider fails through the callback, on the loading executor f when one is set.
package androidx.emoji2.text;

import android.content.pm.ProviderInfo;

import java.util.concurrent.ThreadPoolExecutor;

public class t_2 implements k_2 {
    public final Object d = new Object();
    public ThreadPoolExecutor f;
    public final ProviderInfo provider;

    public t_2(ProviderInfo provider) {
        this.provider = provider;
    }

    @Override
    public void b(final m_2 callback) {
        final Runnable load = new Runnable() {
            @Override
            public void run() {
                callback.onFailed(new RuntimeException("Cannot read the emoji font of " + provider.authority));
            }
        };
        synchronized (d) {
            if (f != null) {
                f.execute(load);
                return;
            }
        }
        load.run();
    }
}
