package unnamed;

import java.io.IOException;

/**
 * Reads the fields of a serialized message one at a time.
 */
public interface Reader {
    /** The number of the current field, or 0x7fffffff when the message or group has ended. */
    int getFieldNumber() throws IOException;

    int getTag();

    ByteString readBytes() throws IOException;

    int readInt32() throws IOException;

    /** Skips the current field; returns false at the end of a group. */
    boolean skipField() throws IOException;
}
