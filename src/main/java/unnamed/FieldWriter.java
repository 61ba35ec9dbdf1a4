/*
 * Writes typed values for fields identified by a FieldType; each method returns a FieldWriter so
 * calls can be chained, and any of them may throw IOException.
 */
package unnamed;

import java.io.IOException;

public interface FieldWriter
{

	public abstract FieldWriter writeObject(FieldType fieldType, Object value)
        throws IOException;

    public abstract FieldWriter writeBool(FieldType fieldType, boolean value)
        throws IOException;

    public abstract FieldWriter writeInt32(FieldType fieldType, int value)
        throws IOException;

    public abstract FieldWriter writeDouble(FieldType fieldType, double value)
        throws IOException;

    public abstract FieldWriter writeInt64(FieldType fieldType, long value)
        throws IOException;
	
}
