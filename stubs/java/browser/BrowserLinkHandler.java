// Stand-in for ADAL's web client (Microsoft ADAL, not served): opens browser:// links of the sign-in page from its context.
package browser;

import android.content.Context;

public class BrowserLinkHandler {
    public Context context;

    public BrowserLinkHandler(Context context) {
        this.context = context;
    }
}
