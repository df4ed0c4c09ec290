/*
 * Mutable holder, so the pending HttpAuthHandler can be set after the cancel listener already
 * holds this object.
 */
package app.http;

import android.webkit.HttpAuthHandler;

public final class AuthChallenge {

    public HttpAuthHandler authHandler;
}
