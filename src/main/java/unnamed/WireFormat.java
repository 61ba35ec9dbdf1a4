package unnamed;

/**
 * Tags of the protocol buffer wire format: a field number shifted left by 3 and a 3-bit wire type.
 */
public final class WireFormat {

    /** Start group of field 1, the message-set item. */
    public static final int MESSAGE_SET_ITEM = (1 << 3) | 3;
    /** End group of field 1. */
    public static final int MESSAGE_SET_END = (1 << 3) | 4;
    /** Varint field 2, the item's type id (the extension's field number). */
    public static final int MESSAGE_SET_TYPE_ID = 2 << 3;
    /** Length-delimited field 3, the item's message. */
    public static final int MESSAGE_SET_MESSAGE = (3 << 3) | 2;

    private WireFormat() {
    }

    public static int getWireType(int tag) {
        return tag & 7;
    }

    public static int fieldNumberOf(int tag) {
        return tag >>> 3;
    }
}
