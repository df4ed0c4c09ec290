// Stand-in for ADAL's pending web-view HTTP authentication (Microsoft ADAL, not served): b is the HttpAuthHandler, c the web view client it belongs to.
package o4;

public class d_2 {
    public Object b;
    public Object c;
}
