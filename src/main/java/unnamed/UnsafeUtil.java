package unnamed;

/**
 * Merging helpers of the message schemas.
 */
public final class UnsafeUtil {

    private UnsafeUtil() {
    }

    public static void mergeUnknownFields(UnknownFieldSchema schema, Object msg, Object other) {
        schema.setFields(msg, schema.merge(schema.getFields(msg), schema.getFields(other)));
    }

    public static void mergeExtensions(ExtensionSchema schema, Object msg, Object other) {
        ExtensionFields otherExtensions = schema.extensionsOf(other);
        if (!otherExtensions.isEmpty()) {
            schema.mutableExtensions(msg).mergeFrom(otherExtensions);
        }
    }
}
