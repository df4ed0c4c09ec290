// Stand-in for ConstraintLayout 2.1's Carousel (the 2.0.4 library in this build has none): a motion helper that keeps the MotionLayout it drives.
package androidx.constraintlayout.helper.widget;

import android.content.Context;

import androidx.constraintlayout.motion.widget.MotionHelper;
import androidx.constraintlayout.motion.widget.MotionLayout;

public class Carousel extends MotionHelper {
    public MotionLayout motionLayout;

    public Carousel(Context context) {
        super(context);
    }
}
