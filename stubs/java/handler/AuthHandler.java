// Stand-in for the OneDrive SDK authentication request interceptor (OneDrive SDK, not served): adds the signed-in account's token to requests.
package handler;

import service.Throttle;
import watermark.MSAAuthenticator;

public class AuthHandler {
    public final MSAAuthenticator authenticator;
    public final int retries;
    public final Throttle logger;

    public AuthHandler(MSAAuthenticator authenticator, int retries, Throttle logger) {
        this.authenticator = authenticator;
        this.retries = retries;
        this.logger = logger;
    }
}
