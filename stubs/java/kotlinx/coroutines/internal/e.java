// Stand-in for kotlinx.coroutines' DispatchedContinuation (kotlinx.coroutines, not served): i() hands out a reusable cancellable continuation, if any.
package kotlinx.coroutines.internal;

import androidx.window.layout.b0_2;

public class e extends a6.d_2 {
    public p6.d_2 reusable;

    public e(b0_2 delegate) {
        super(delegate);
    }

    public p6.d_2 i() {
        return reusable;
    }
}
