/*
 * Animator listener that forwards animation start and end to its e instance, depending on mode.
 */
package transformation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import j2.d_2;
import j2.e;

public final class SpringAnimatorListener extends AnimatorListenerAdapter {
    public final int mode;
    public final e spring;

    public SpringAnimatorListener(e spring, int mode) {
        super();
        this.mode = mode;
        this.spring = spring;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // In mode 0 the end reads d(), sets its c to Float.MAX_VALUE and passes it back through f.
        // Any other mode calls g on end.
        switch (this.mode) {
            case 0:
                e target = this.spring;
                d_2 params = target.d();
                params.c = Float.MAX_VALUE;
                target.f(params);
                return;
            default:
                this.spring.g();
                return;
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // Only mode 1 acts on start, by calling j. Other modes keep the adapter's default.
        switch (this.mode) {
            case 1:
                this.spring.j();
                return;
            default:
                super.onAnimationStart(animator);
                return;
        }
    }
}
