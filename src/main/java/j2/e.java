package j2;

/**
 * An animated spring whose parameters (d_2) can be read and set, and which can be finished (g)
 * or started (j); SpringAnimatorListener drives it from an Animator.
 */
public interface e {
    d_2 d();

    void f(d_2 params);

    void g();

    void j();
}
