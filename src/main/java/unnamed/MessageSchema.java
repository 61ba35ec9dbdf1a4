/*
 * Handles messages whose contents are only unknown fields and extensions, in the message-set
 * layout: merging, equality, hashing, size and writing each combine the unknown-field set with the
 * extension set. Extensions count in merge, equality, size and hash only when the default instance
 * reported them at construction. Parsing runs through mergeFromReader, which loops parseField over
 * the reader, sending registered extensions to the extension schema and everything else to an
 * unknown-field builder that is written back to the message at the end.
 */
package unnamed;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class MessageSchema
    implements SchemaSpec
{

	/**
	 * Read once from the default instance; when it is false, extensions are left out of merge,
	 * equality, size and hash.
	 */
	public final boolean hasExtensions;
    public final DefaultMessage defaultInstance;
    public final ExtensionSchema extensionSchema;
    public final UnknownFieldSchema unknownFieldSchema;

    private int getUnknownFieldsSize(UnknownFieldSchema schema, Object msg)
    {
        return schema.sizeOf(schema.getFields(msg));
    }

    /**
     * Reads fields until the reader reports field number Integer.MAX_VALUE or parseField returns
     * false. The finally block stores the builder on the message even when parsing throws, so
     * fields read before the failure are kept.
     */
    private void mergeFromLoop(UnknownFieldSchema unknownFields, ExtensionSchema extensions, Object msg, Reader reader, ExtensionRegistryLite extensionRegistry)
        throws IOException
    {
        Object unknownFieldsBuilder = unknownFields.toBuilder(msg);
        ExtensionFields extensionFields = extensions.mutableExtensions(msg);
        try
        {
            do
            {
                if(reader.getFieldNumber() == 0x7fffffff)
                    break;
                if(!parseField(reader, extensionRegistry, extensions, extensionFields, unknownFields, unknownFieldsBuilder))
                    break;
            } while(true);
        }
        finally
        {
            unknownFields.setBuilder(msg, unknownFieldsBuilder);
        }
    }

    public MessageSchema(UnknownFieldSchema unknownFields, ExtensionSchema extensions, DefaultMessage default_instance)
    {
        unknownFieldSchema = unknownFields;
        hasExtensions = extensions.hasExtensions(default_instance);
        extensionSchema = extensions;
        defaultInstance = default_instance;
    }

    public static MessageSchema newSchema(UnknownFieldSchema unknownFields, ExtensionSchema extensions, DefaultMessage default_instance)
    {
        return new MessageSchema(unknownFields, extensions, default_instance);
    }

    @Override
    public void mergeFrom(Object msg, Object other)
    {
        UnsafeUtil.mergeUnknownFields(unknownFieldSchema, msg, other);
        if(hasExtensions)
            UnsafeUtil.mergeExtensions(extensionSchema, msg, other);
    }

    @Override
    public void mergeFromReader(Object msg, Reader reader, ExtensionRegistryLite extensionRegistry)
        throws IOException
    {
        mergeFromLoop(unknownFieldSchema, extensionSchema, msg, reader, extensionRegistry);
    }

    @Override
    public void makeImmutable(Object msg)
    {
		// Both parts are frozen whatever the value of hasExtensions.
		unknownFieldSchema.markImmutable(msg);
        extensionSchema.markImmutable(msg);
    }

    @Override
    public final boolean isInitialized(Object msg)
    {
        // Only the extensions decide initialization, and they are checked whether or not
        // hasExtensions is set.
        return extensionSchema.extensionsOf(msg).isInitialized();
    }

    @Override
    public boolean isEqual(Object msg, Object other)
    {
        if(!unknownFieldSchema.getFields(msg).equals(unknownFieldSchema.getFields(other)))
            return false;
        if(hasExtensions)
            return extensionSchema.extensionsOf(msg).equals(extensionSchema.extensionsOf(other));
        else
            return true;
    }

    @Override
    public void writeTo(Object msg, Writer writer)
    {
        // Each extension is written as one message-set item keyed by its Integer number, and the
        // unknown fields follow.
        Iterator iterator = extensionSchema.extensionsOf(msg).iterator();
		while(iterator.hasNext())
        {
            Map.Entry extension = (Map.Entry)iterator.next();
            Objects.requireNonNull(extension.getKey());
            writer.writeMessageSetItem((Integer) extension.getKey(), extension.getValue());
        }
        writeUnknownFields(unknownFieldSchema, msg, writer);
    }

    @Override
    public int getSerializedSize(Object msg)
    {
        // Size is the unknown-field size plus, when hasExtensions is set, whatever size() of the
        // extension set returns.
        int size = getUnknownFieldsSize(unknownFieldSchema, msg);
        if(hasExtensions)
            size += extensionSchema.extensionsOf(msg).size();
        return size;
    }

    @Override
    public Object newInstance()
    {
        // buildPartial builds without checking required fields, giving an empty instance of the
        // default's type.
        return defaultInstance.newBuilderForType().buildPartial();
    }

    @Override
    public int hashOf(Object msg)
    {
        // Combines the two hashes as unknown * 53 + extensions; for example, unknown hash 2 and
        // extension hash 3 give 109. Without extensions the hash is the unknown-field hash alone.
        int hash = unknownFieldSchema.getFields(msg).hashCode();
        if(hasExtensions)
            hash = (hash * 53) + extensionSchema.extensionsOf(msg).hashCode();
        return hash;
    }

    /**
     * Handles one field and returns false when the reader or the unknown-field merge reports that
     * reading should stop. Any tag other than the start of a message-set item is handled directly:
     * length-delimited fields (wire type 2) go to a registered extension by field number or else
     * to the unknown fields, and every other wire type is skipped.
     */
    public final boolean parseField(Reader reader, ExtensionRegistryLite extensionRegistry, ExtensionSchema extensions, ExtensionFields extensionFields, UnknownFieldSchema unknownFields, Object unknownFieldsBuilder)
        throws IOException
    {
        ByteString readBytes;
        int tag;
        Object extension;
		int i = reader.getTag();
		if(i != WireFormat.MESSAGE_SET_ITEM)
        {
            if(WireFormat.getWireType(i) == 2)
            {
                extension = extensions.findExtension(extensionRegistry, defaultInstance, WireFormat.fieldNumberOf(i));
                if(extension != null)
                {
                    extensions.parseExtension(reader, extension, extensionRegistry, extensionFields);
                    return true;
                } else
                {
                    return unknownFields.mergeOneField(unknownFieldsBuilder, reader);
                }
            } else
            {
                return reader.skipField();
            }
        }
        // Message set item: a type id followed by the message bytes, in either order.
        extension = null;
        readBytes = null;
        i = 0;
        // Reads inside the item until the reader reports Integer.MAX_VALUE. A type id looks up its
        // extension, a message is parsed at once when its extension is already known and is
        // otherwise kept as raw bytes, and any other field is skipped.
        while(reader.getFieldNumber() != 0x7fffffff) 
        {
			tag = reader.getTag();
            if(tag == WireFormat.MESSAGE_SET_TYPE_ID)
            {
                i = reader.readInt32();
                extension = extensions.findExtension(extensionRegistry, defaultInstance, i);
                continue;
            } else
            if(tag == WireFormat.MESSAGE_SET_MESSAGE)
            {
                if(extension != null)
                {
                    extensions.parseExtension(reader, extension, extensionRegistry, extensionFields);
                    continue;
                }
                readBytes = reader.readBytes();
                continue;
            }
			
            if(!reader.skipField())
                break;
        }
        // The item must close with its end tag, or the input is rejected.
        tag = reader.getTag();
        if(tag != WireFormat.MESSAGE_SET_END)
            throw InvalidProtocolBufferException.invalidEndTag();
        // Bytes that arrived before their type id are handled now: they are parsed into the
        // extension when one matched, or else stored as a length-delimited unknown field under the
        // type id, which stays 0 if none was read. For example, message bytes followed by type id
        // 5 with no registered extension are stored as unknown field 5.
        if(readBytes != null)
        {
            if(extension != null)
                extensions.parseExtensionFrom(readBytes, extension, extensionRegistry, extensionFields);
            else
                unknownFields.addLengthDelimited(unknownFieldsBuilder, i, readBytes);
        }
        return true;
    }

    public final void writeUnknownFields(UnknownFieldSchema unknownFields, Object msg, Writer writer)
    {
        unknownFields.writeTo(unknownFields.getFields(msg), writer);
    }


}
