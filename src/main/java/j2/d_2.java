package j2;

/**
 * Parameters of a j2.e spring; c is the value SpringAnimatorListener sets to Float.MAX_VALUE.
 */
public class d_2 {
    public float c;
}
