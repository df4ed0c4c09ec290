// Stand-in for an ADAL token cache (Microsoft ADAL, not served): a() is the cached session (null when nobody signed in), c() a refreshed one.
package e5;

import q5.t_2;

public class d_2 {
    public t_2 session;

    public t_2 a() {
        return session;
    }

    public t_2 c() {
        return session;
    }
}
