// Stand-in for an ADAL holder object (Microsoft ADAL, not served): h holds the pending web-view authentication; b and e the token value and its expiry.
package androidx.appcompat.widget;

public class g3_2 {
    public Object b;
    public Object e;
    public Object h;
}
