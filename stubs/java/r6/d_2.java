// Stand-in for kotlinx.coroutines channel constants (kotlinx.coroutines, not served): d = "no value could be polled".
package r6;

import androidx.emoji2.text.r_2;

public final class d_2 {
    public static final r_2 d = new r_2("POLL_FAILED");
}
