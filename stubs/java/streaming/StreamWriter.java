// Stand-in for the OneDrive SDK serializer's stream writer (OneDrive SDK, not served): writes a value in a format to a stream.
package streaming;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamWriter {
    void writeTo(Object value, Object format, OutputStream out) throws IOException;
}
