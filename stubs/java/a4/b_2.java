// Stand-in for ADAL's AuthenticationException (Microsoft ADAL, not served): a failed sign-in step, handed back to the sign-in screen.
package a4;

public class b_2 extends Exception {
    public b_2(String message) {
        super(message);
    }
}
