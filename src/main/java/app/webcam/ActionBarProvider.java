package app.webcam;

/**
 * Exposes an activity's appcompat delegate.
 */
public interface ActionBarProvider {
      androidx.appcompat.app.k_2 getDelegate();
}
