// Stand-in for ADAL's sign-in web view client (Microsoft ADAL, not served): e is the authentication activity it serves.
package v3;

import com.microsoft.aad.adal.AuthenticationActivity;

public class c_2 {
    public AuthenticationActivity e;
}
