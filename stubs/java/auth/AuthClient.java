// Stand-in for the Microsoft account (MSA/ADAL) auth client (Microsoft sign-in, not served): no sign-in service can be reached, so every login fails as an unreachable service does.
package auth;

import android.app.Activity;

import java.util.List;

import client.ClientException;

public class AuthClient {
    public final Activity activity;
    public final List<String> scopes;

    public AuthClient(Activity activity, List<String> scopes) {
        this.activity = activity;
        this.scopes = scopes;
    }

    /** Interactive login: the sign-in page cannot be reached. */
    public Object login(String userId) {
        throw new ClientException("Unable to reach the Microsoft account sign-in service (login.live.com)",
                new java.net.UnknownHostException("login.live.com"));
    }

    /** Silent login with a saved account: the token service cannot be reached. */
    public Object loginSilent(String userId) {
        throw new ClientException("Unable to reach the Microsoft account token service (login.live.com)",
                new java.net.UnknownHostException("login.live.com"));
    }

    public void logout() {
    }
}
