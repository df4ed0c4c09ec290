// Stand-in for ADAL's telemetry singleton (Microsoft ADAL, not served): nothing is recorded.
package w3;

public final class b_2 {
    public static final b_2 INSTANCE = new b_2();
}
