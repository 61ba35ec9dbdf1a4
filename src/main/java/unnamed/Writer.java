package unnamed;

/**
 * Writes the fields of a message.
 */
public interface Writer {
    /** Writes one message-set item: the extension's field number and its message. */
    void writeMessageSetItem(int fieldNumber, Object value);
}
