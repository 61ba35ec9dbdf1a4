/*
 * Abstract access to a message type's extension storage. findExtension resolves a field number
 * against a registry, and the parse methods take an extension object, reading from a Reader or
 * from bytes and adding the result to the given ExtensionFields.
 */
package unnamed;

import java.io.IOException;

/**
 * Reaches and parses the extensions of a message type.
 */
public abstract class ExtensionSchema {

    public abstract boolean hasExtensions(DefaultMessage defaultInstance);

    public abstract ExtensionFields extensionsOf(Object msg);

    /** The message's extensions, ready to be changed. */
    public abstract ExtensionFields mutableExtensions(Object msg);

    public abstract void markImmutable(Object msg);

    /** The extension with the given field number, or null when the registry has none. */
    public abstract Object findExtension(ExtensionRegistryLite extensionRegistry, DefaultMessage defaultInstance,
            int fieldNumber);

    public abstract void parseExtension(Reader reader, Object extension, ExtensionRegistryLite extensionRegistry,
            ExtensionFields extensionFields) throws IOException;

    public abstract void parseExtensionFrom(ByteString data, Object extension,
            ExtensionRegistryLite extensionRegistry, ExtensionFields extensionFields) throws IOException;
}
