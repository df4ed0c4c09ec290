/*
 * Reads the head of an HTTP-style request from a stream, one byte at a time. The first line is
 * split on spaces into an upper-cased method and a path. Header lines that follow go into a map
 * under lower-cased names until a blank line or end of stream. A line equal to the
 * policy-file-request tag sets only policyRequest and stops reading.
 */
package app.watermark;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class SocketRequestReader extends DataInputStream {

    public final HashMap headers = new HashMap<>();

    public boolean policyRequest = false;
    public String method = "";
    public String path = "";

    public SocketRequestReader(InputStream inputStream) {
        super(new BufferedInputStream(inputStream, 4096));
    }

    public final void readRequest() {
        String line = readRawLine();
        if (line.equalsIgnoreCase("<policy-file-request/>")) {
            policyRequest = true;
            return;
        }
        // With fewer than two tokens, method, path and headers keep their previous values.
        final String[] tokens = line.split(" ");
        if (tokens.length >= 2) {
            method = tokens[0].toUpperCase();
            path = tokens[1];
            headers.clear();
            // CR and LF are stripped by readRawLine, so a blank separator line reads as empty and
            // ends the loop. End of stream also yields an empty line.
            while ((line = readRawLine()).length() > 0) {
                // The name ends at the first colon; the value may hold more, such as "Host: a:8080".
                final int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                if (line.equalsIgnoreCase("\r\n")) {
                    return;
                }
            }
        }
    }

    /**
     * Builds a line from bytes up to LF, NUL, or a read error such as end of stream. CR bytes are
     * dropped, and each byte becomes one char with the same code. A failure returns whatever was
     * read so far, possibly an empty string.
     */
    public final String readRawLine() {
        final StringBuilder sb = new StringBuilder(256);
        while (true) {
            try {
                final int b = readUnsignedByte();
                if (b == 10 || b == 0) {
                    break;
                }
                if (b == 13) {
                    continue;
                }
                sb.append((char) b);
            } catch (IOException e) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Matching ignores case because keys are stored lower-cased. A header that was never seen
     * returns null.
     */
    public final String getHeader(String name) {
        return (String) headers.get(name.toLowerCase());
    }
}
