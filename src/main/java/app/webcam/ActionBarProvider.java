package app.webcam;

/**
 * Exposes the server screen's preview size choices (labels and selected index) to the HTTP server.
 */
public interface ActionBarProvider {
      androidx.appcompat.app.k_2 getSizeChoices();
}
