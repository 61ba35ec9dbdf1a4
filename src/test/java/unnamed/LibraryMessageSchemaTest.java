/*
 * Tests a message schema over a message whose unknown fields are a list of strings and whose
 * extensions are a field map, both wired in through small schema implementations. The
 * unknown-field schema merges by joining lists, measures size as the total character count, and
 * writes each string as message-set item 0. The extension schema resolves only extension 5, so any
 * other type id falls back to the unknown fields. A token reader feeds tag/value pairs to the
 * schema's parser, so message-set groups can be built without real wire bytes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** MessageSchema over a message holding its unknown fields as strings and its extensions. */
public class LibraryMessageSchemaTest {

    /**
     * The fields are not final, so the schema's setters can replace them.
     */
    static final class Msg extends DefaultMessage {
        List<String> unknown = new ArrayList<>();
        ExtensionFields extensions = new ExtensionFields();
    }

    static ByteString bytes(String s) {
        return new ByteString(s.getBytes(StandardCharsets.UTF_8));
    }

    static final UnknownFieldSchema UNKNOWN = new UnknownFieldSchema() {
        public Object getFields(Object msg) { return ((Msg) msg).unknown; }
        // Replaces the list outright, which is also how setBuilder stores a builder back on the
        // message.
        public void setFields(Object msg, Object fields) { ((Msg) msg).unknown = (List<String>) fields; }
        public Object merge(Object a, Object b) {
            List<String> all = new ArrayList<>((List<String>) a);
            all.addAll((List<String>) b);
            return all;
        }
        // Size counts characters, not bytes: ["abc", "de"] measures 5.
        public int sizeOf(Object fields) { return String.join("", (List<String>) fields).length(); }
        public void writeTo(Object fields, Writer writer) {
            // Every unknown string is written as item 0, which is why they come out as 0:abc and
            // 0:de.
            for (String field : (List<String>) fields) writer.writeMessageSetItem(0, field);
        }
        public void markImmutable(Object msg) { }
        public Object toBuilder(Object msg) { return new ArrayList<>(((Msg) msg).unknown); }
        public void setBuilder(Object msg, Object builder) { setFields(msg, builder); }
        public boolean mergeOneField(Object builder, Reader reader) throws java.io.IOException {
            return reader.skipField();
        }
        public void addLengthDelimited(Object builder, int number, ByteString data) {
            ((List<String>) builder).add(number + "=" + new String(data.toByteArray(), StandardCharsets.UTF_8));
        }
    };

    static final ExtensionSchema EXTENSIONS = new ExtensionSchema() {
        public boolean hasExtensions(DefaultMessage defaultInstance) { return true; }
        public ExtensionFields extensionsOf(Object msg) { return ((Msg) msg).extensions; }
        public ExtensionFields mutableExtensions(Object msg) { return ((Msg) msg).extensions; }
        public void markImmutable(Object msg) { }
        public Object findExtension(ExtensionRegistryLite registry, DefaultMessage d, int number) {
            // Only number 5 resolves; a null for any other number sends that item to the unknown
            // fields.
            return number == 5 ? "ext5" : null;
        }
        public void parseExtension(Reader reader, Object ext, ExtensionRegistryLite r, ExtensionFields fields)
                throws java.io.IOException {
            // Both parse paths file the payload under 5 whatever extension is passed, which is
            // enough here because 5 is the only one resolved.
            fields.put(5, reader.readBytes());
        }
        public void parseExtensionFrom(ByteString data, Object ext, ExtensionRegistryLite r, ExtensionFields f) {
            f.put(5, data);
        }
    };

    /** Reads tag/value tokens; an end-group tag ends the group. */
    static final class TokenReader implements Reader {
        final Object[] tokens;
        /**
         * Starts at -2 so the first getFieldNumber step lands on index 0; tokens sit in pairs, a
         * tag and then its value.
         */
        int pos = -2;

        TokenReader(Object... tokens) { this.tokens = tokens; }

        public int getFieldNumber() {
            pos += 2;
            // Past the last token, or on an end-group tag, the reader answers Integer.MAX_VALUE as
            // its end marker.
            if (pos >= tokens.length || getTag() == WireFormat.MESSAGE_SET_END) return 0x7fffffff;
            return WireFormat.fieldNumberOf(getTag());
        }
        /**
         * Past the end it answers 0 instead of throwing.
         */
        public int getTag() { return pos < tokens.length ? (Integer) tokens[pos] : 0; }
        /**
         * The value is always the token right after the current tag.
         */
        public ByteString readBytes() { return (ByteString) tokens[pos + 1]; }
        public int readInt32() { return (Integer) tokens[pos + 1]; }
        /**
         * Returns true without moving, so skipping a field consumes nothing beyond its pair.
         */
        public boolean skipField() { return true; }
    }

    /**
     * One schema serves every test, built from a default Msg.
     */
    final MessageSchema schema = MessageSchema.newSchema(UNKNOWN, EXTENSIONS, new Msg());

    @Test
    public void mergesComparesSizesAndWritesUnknownFieldsAndExtensions() {
        Msg a = new Msg();
        a.unknown.add("abc");
        a.extensions.put(5, bytes("hello"));
        Msg b = new Msg();
        b.unknown.add("de");
        b.extensions.put(300, bytes("x"));

        // a ends with b's unknown strings after its own, and with b's extension 300 beside its own
        // extension 5.
        schema.mergeFrom(a, b);
        assertEquals(List.of("abc", "de"), a.unknown);
        // unknown 5 chars; items: 4 tag bytes + 1 + 1 + 5, and 4 + 2 (field 300) + 1 + 1
        assertEquals(5 + 11 + 8, schema.getSerializedSize(a));

        Msg copy = new Msg();
        // Merging a into an empty message must give equal content and hashes; changing only
        // extension 5's bytes must then break equality.
        schema.mergeFrom(copy, a);
        assertTrue(schema.isEqual(a, copy));
        assertEquals(schema.hashOf(a), schema.hashOf(copy));
        copy.extensions.put(5, bytes("other"));
        assertFalse(schema.isEqual(a, copy));

        List<String> written = new ArrayList<>();
        // Records each written number and value, turning ByteString payloads back into text;
        // extensions come out first, then the unknown items.
        schema.writeTo(a, (number, value) -> written.add(number + ":" + (value instanceof ByteString
                ? new String(((ByteString) value).toByteArray(), StandardCharsets.UTF_8) : value)));
        assertEquals(List.of("5:hello", "300:x", "0:abc", "0:de"), written);
    }

    @Test
    public void parsesMessageSetItemsIntoExtensionsOrUnknownFields() throws Exception {
        Msg msg = new Msg();
        // The first item gives its type id before the payload and resolves to extension 5. The
        // second gives its payload before type id 9, which does not resolve, so it reaches the
        // unknown list through addLengthDelimited.
        schema.mergeFromReader(msg, new TokenReader(
                WireFormat.MESSAGE_SET_ITEM, null,
                WireFormat.MESSAGE_SET_TYPE_ID, 5, WireFormat.MESSAGE_SET_MESSAGE, bytes("known"),
                WireFormat.MESSAGE_SET_END, null,
                WireFormat.MESSAGE_SET_ITEM, null,
                WireFormat.MESSAGE_SET_MESSAGE, bytes("later"), WireFormat.MESSAGE_SET_TYPE_ID, 9,
                WireFormat.MESSAGE_SET_END, null), new ExtensionRegistryLite());
        assertEquals(bytes("known"), msg.extensions.fields.get(5));
        assertEquals(List.of("9=later"), msg.unknown);
    }

    @Test(expected = InvalidProtocolBufferException.class)
    public void rejectsAnItemWithoutItsEndTag() throws Exception {
        // The item opens and names type id 5, but the tokens run out before any MESSAGE_SET_END.
        schema.mergeFromReader(new Msg(), new TokenReader(WireFormat.MESSAGE_SET_ITEM, null,
                WireFormat.MESSAGE_SET_TYPE_ID, 5), new ExtensionRegistryLite());
    }
}
