// Stand-in for the OneDrive SDK MSAAuthenticator (OneDrive SDK / Microsoft sign-in, not served): signs in through AuthClient, which answers as an unreachable service.
package watermark;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicReference;

import auth.AuthClient;
import service.ServiceProvider;
import service.Throttle;

public class MSAAuthenticator {
    public boolean initialized;
    public ServiceProvider provider;
    public Activity activity;
    public Throttle logger;
    public AuthClient authClient;
    // The saved account id ("userId" in MSAAuthenticatorPrefs), null when none
    public final AtomicReference<String> userId = new AtomicReference<>();

    /** Sign-in with the saved account; null when there is none. */
    public ServiceProvider authenticateSilently() {
        final String id = userId.get();
        if (id == null) return null;
        provider.account = authClient.loginSilent(id);
        return provider;
    }

    /** Interactive sign-in on the activity. */
    public ServiceProvider authenticateInteractively() {
        provider.account = authClient.login(userId.get());
        return provider;
    }

    public void logout() {
        authClient.logout();
        userId.set(null);
        if (provider != null) provider.account = null;
    }
}
