// Stand-in for the OneDrive SDK client configuration (OneDrive SDK, not served): a = authenticator, b = service provider, c = HTTP provider, d = logger, e = serializer, f = auth handler.
package androidx.appcompat.widget;

import service.Throttle;

public class w {
    public Object a;
    public Object b;
    public Object c;
    public Object d;
    public Object e;
    public Object f;

    /** The logger, made on first use. */
    public Throttle c() {
        if (d == null) d = new Throttle(0);
        return (Throttle) d;
    }
}
