// Stand-in for kotlinx.coroutines' CancellableContinuationImpl (kotlinx.coroutines, not served): holds the result once resumed; c = resume mode.
package p6;

public class d_2 {
    public final a6.d_2 delegate;
    public final int c;
    public Object handler;
    public Object result;
    public boolean resumed;

    public d_2(a6.d_2 delegate, int resumeMode) {
        this.delegate = delegate;
        this.c = resumeMode;
    }

    /** Registers what runs on cancellation. */
    public void o(Object cancelHandler) {
        handler = cancelHandler;
    }

    /** Ready for reuse when not resumed yet. */
    public boolean r() {
        return !resumed;
    }

    public void s(Object value, int resumeMode, Object onCancellation) {
        result = value;
        resumed = true;
        if (delegate != null && delegate.delegate != null) delegate.delegate.resumeWith(value);
    }

    /** The result, or null while suspended. */
    public Object n() {
        return result;
    }
}
