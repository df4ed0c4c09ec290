// Stand-in for an ADAL token cache session (Microsoft ADAL, not served): b = the cached token holder (g3_2: b token, e expiry), c = the cache that refreshes it, d = its logger.
package q5;

import androidx.appcompat.widget.g3_2;

public class t_2 {
    public g3_2 b;
    public Object c;
    public Object d;
}
