/*
 * Tracks one XmlCommand while it waits for its reply. response and errorMessage start out empty,
 * and getResponse returns null until ready is set.
 */
package app.onvif;

import java.util.Objects;

public final class PendingRequest {
    public final XmlCommand request;
    public boolean ready;
    public String response;
    public String errorMessage;

    public PendingRequest(XmlCommand xmlCommand) {
        Objects.requireNonNull(xmlCommand, "request");
        this.request = xmlCommand;
        this.response = "";
        this.errorMessage = "";
    }

    public final String getResponse() {
        return this.ready ? this.response : null;
    }
}
