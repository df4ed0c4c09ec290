package overlay;

/**
 * Centre and radius of a circular reveal; a radius of Float.MAX_VALUE covers the whole view.
 */
public final class OverlayPoint {
    public float x;
    public float y;
    public float radius;

    public OverlayPoint(float x, float y, float radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    public OverlayPoint(OverlayPoint other) {
        this(other.x, other.y, other.radius);
    }
}
