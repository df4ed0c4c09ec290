/*
 * Holds one XML command text with a type code and a value. The constructor rejects null text and a
 * zero type, and the fields cannot change afterwards.
 */
package app.onvif;

import java.util.Objects;

public final class XmlCommand {
    public final String command;
    public final int type;
    public final int value;

    public XmlCommand(String xmlCommand, int type, int value) {
        Objects.requireNonNull(xmlCommand, "xmlCommand");
        StringUtils.checkNotZero(type, "type");
        this.command = xmlCommand;
        this.type = type;
        this.value = value;
    }
}
