/*
 * A minimal message type whose builder always produces a new empty instance.
 */
package unnamed;

/**
 * The default instance of a message type; its builder makes new messages of the type.
 */
public class DefaultMessage {

    public Builder newBuilderForType() {
        return new Builder();
    }

    public static class Builder {
        /** The message built so far, without checking that it is complete. */
        public Object buildPartial() {
            // No fields are set, so each call returns a new DefaultMessage with nothing in it.
            return new DefaultMessage();
        }
    }
}
