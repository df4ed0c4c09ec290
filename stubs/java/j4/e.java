// Stand-in for ADAL's AuthenticationDialog web view client (Microsoft ADAL, not served): a(resultCode, data) ends the sign-in with that result; a.a0 marks a PKeyAuth challenge in progress.
package j4;

import android.content.Intent;

public abstract class e {
    public final Status a = new Status();

    public abstract void a(int resultCode, Intent data);

    public static final class Status {
        public boolean a0;
    }
}
