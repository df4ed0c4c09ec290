// Stand-in for the OneDrive SDK serializer's pending write (OneDrive SDK, not served): the value and its format.
package streaming;

public class WriteJob {
    public final Object value;
    public final Object format;

    public WriteJob(Object value, Object format) {
        this.value = value;
        this.format = format;
    }
}
