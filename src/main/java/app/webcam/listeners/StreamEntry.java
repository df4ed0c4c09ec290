/*
 * Plain holder for one saved stream's title, URL, credentials and ONVIF value.
 */
package app.webcam.listeners;

public final class StreamEntry {
    public String title, url, user, passwd, onvif;
}
