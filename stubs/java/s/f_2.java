// Stand-in for a ConstraintLayout solver variable (ConstraintLayout solver, not on the classpath): h = its nine goal strengths.
package s;

public class f_2 {
    public final float[] h = new float[9];
}
