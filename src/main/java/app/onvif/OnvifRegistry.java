/*
 * Holds one static OnvifDevice that any code may read or replace.
 */
package app.onvif;

public abstract class OnvifRegistry {
    public static OnvifDevice current = new OnvifDevice("", "", "");
}
