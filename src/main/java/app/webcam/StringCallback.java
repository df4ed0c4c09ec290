/*
 * Callback interface that takes a single String through accept.
 */
package app.webcam;

public interface StringCallback {
    void accept(String str);
}
