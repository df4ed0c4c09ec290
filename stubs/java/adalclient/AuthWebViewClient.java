// Stand-in for ADAL's BasicWebViewClient (Microsoft ADAL, not served): the sign-in page's client, with its request and activity.
package adalclient;

import com.microsoft.aad.adal.AuthenticationActivity;

public class AuthWebViewClient {
    public AuthRequestInfo requestInfo;
    public AuthenticationActivity activity;
}
