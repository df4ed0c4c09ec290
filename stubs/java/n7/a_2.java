// Stand-in for ADAL's PKeyAuth challenge data (Microsoft ADAL, not served): a = context, b = version, submitUrl = where the answer goes.
package n7;

public class a_2 {
    public String a;
    public Object b;
    public String submitUrl;
}
