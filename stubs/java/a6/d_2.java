// Stand-in for an intercepted kotlin Continuation (kotlin stdlib, not served).
package a6;

import androidx.window.layout.b0_2;

public class d_2 {
    public final b0_2 delegate;

    public d_2(b0_2 delegate) {
        this.delegate = delegate;
    }
}
