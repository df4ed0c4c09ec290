// Stand-in for the OneDrive SDK HeaderOption (OneDrive SDK, not served): one request header, a = name, b = value.
package z4;

public class a_2 {
    public final String a;
    public final String b;

    public a_2(String name, String value) {
        this.a = name;
        this.b = value;
    }
}
