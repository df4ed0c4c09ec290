// Stand-in for kotlin's intercepted() (kotlin stdlib, not served): wraps a continuation.
package e4;

import a6.d_2;
import androidx.window.layout.b0_2;

public final class b_2 {
    public static d_2 T(b0_2 continuation) {
        return continuation instanceof d_2 ? (d_2) continuation : new d_2(continuation);
    }
}
