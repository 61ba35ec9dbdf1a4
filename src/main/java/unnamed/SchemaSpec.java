package unnamed;

import java.io.IOException;

/**
 * The operations on messages of one type: merging, parsing, comparing, writing and sizing.
 */
public interface SchemaSpec {
    void mergeFrom(Object msg, Object other);

    void mergeFromReader(Object msg, Reader reader, ExtensionRegistryLite extensionRegistry) throws IOException;

    void makeImmutable(Object msg);

    boolean isInitialized(Object msg);

    boolean isEqual(Object msg, Object other);

    void writeTo(Object msg, Writer writer);

    int getSerializedSize(Object msg);

    Object newInstance();

    int hashOf(Object msg);
}
