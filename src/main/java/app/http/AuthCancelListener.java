/*
 * When the dialog is canceled, cancels the WebView HTTP-auth request held in the shared
 * AuthChallenge, logs it, and reports result code 2001 with an empty Intent through the host's
 * delegate, cast to j4.e.
 */
package app.http;

import android.content.DialogInterface;
import android.content.Intent;

import com.gallalio.android.WebCam.PrefFragment.PrefDelegateHost;

import j4.e;

import logging.AdalLogger;

public final class AuthCancelListener implements DialogInterface.OnCancelListener {

    public final PrefDelegateHost owner;
    public final AuthChallenge holder;

    public AuthCancelListener(final PrefDelegateHost owner, final AuthChallenge challenge) {
        this.owner = owner;
        this.holder = challenge;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        // The handler must be stored in the challenge before the dialog can be canceled; a null
        // handler throws here.
        this.holder.authHandler.cancel();
        AdalLogger.log("c", "Sending intent to cancel authentication activity");
        ((e) this.owner.delegate).a(2001, new Intent());
    }
}
