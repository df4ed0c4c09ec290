// Stand-in for androidx.core's WindowInsetsAnimationCompat.BoundsCompat (library internal, not public): the bounds of an insets animation.
package viewcompat;

public class BoundsCompat {
}
