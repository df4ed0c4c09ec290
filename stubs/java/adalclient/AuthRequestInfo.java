// Stand-in for ADAL's AuthenticationRequest (Microsoft ADAL, not served): the sign-in request carried back in a result Intent.
package adalclient;

import java.io.Serializable;

public class AuthRequestInfo implements Serializable {
}
