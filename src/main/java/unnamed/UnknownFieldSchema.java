package unnamed;

import java.io.IOException;

/**
 * Reaches the fields of a message that its type does not know.
 */
public abstract class UnknownFieldSchema {

    public abstract Object getFields(Object msg);

    public abstract void setFields(Object msg, Object fields);

    /** The fields of both, the second's after the first's. */
    public abstract Object merge(Object fields, Object other);

    public abstract int sizeOf(Object fields);

    public abstract void writeTo(Object fields, Writer writer);

    public abstract void markImmutable(Object msg);

    /** A changeable copy of the message's fields, to parse into. */
    public abstract Object toBuilder(Object msg);

    public abstract void setBuilder(Object msg, Object builder);

    /** Reads the reader's current field into the builder; returns false at the end of a group. */
    public abstract boolean mergeOneField(Object builder, Reader reader) throws IOException;

    public abstract void addLengthDelimited(Object builder, int fieldNumber, ByteString data);
}
