/*
 * Keeps extension payloads keyed by field number in a TreeMap, so iteration, equality and size all
 * follow ascending field number. Each value is a message's bytes, and size sums the message-set
 * encoding of every entry.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The extensions set on a message: each extension's field number and its message bytes.
 */
public final class ExtensionFields {

    /**
     * Public and mutable; put accepts a null value, which isInitialized reports and size assumes
     * is absent.
     */
    public final Map<Integer, ByteString> fields = new TreeMap<>();

    public void put(int fieldNumber, ByteString value) {
        fields.put(fieldNumber, value);
    }

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    /** True when every extension holds a value. */
    public boolean isInitialized() {
        return !fields.containsValue(null);
    }

    /** The entries, field number to value, in field number order. */
    public Iterator iterator() {
        return fields.entrySet().iterator();
    }

    /** The bytes the extensions take when written as message-set items. */
    public int size() {
        int size = 0;
        // E.g. field 5 with 200 bytes: 4 + 1 + 2 + 200 = 207 bytes.
        for (Map.Entry<Integer, ByteString> entry : fields.entrySet()) {
            int length = entry.getValue().size();
            // item start, type id and message tags, item end: one byte each
            size += 4 + varintSize(entry.getKey()) + varintSize(length) + length;
        }
        return size;
    }

    /** Adds the other's extensions; the other's value wins for a field set in both. */
    public void mergeFrom(ExtensionFields other) {
        // A field present in both is replaced, not combined.
        fields.putAll(other.fields);
    }

    /**
     * Counts 7-bit groups: 127 takes 1 byte, 128 takes 2, 16384 takes 3, and a negative int shifts
     * unsigned and takes 5.
     */
    private static int varintSize(int value) {
        int size = 1;
        while ((value & ~0x7f) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ExtensionFields && fields.equals(((ExtensionFields) other).fields);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }
}
