/*
 * An IOException subtype, so parsing that declares IOException can throw it; invalidEndTag builds
 * the mismatched end-group tag case.
 */
package unnamed;

import java.io.IOException;

/**
 * Thrown when serialized message data is malformed.
 */
public class InvalidProtocolBufferException extends IOException {

    public InvalidProtocolBufferException(String message) {
        super(message);
    }

    public static InvalidProtocolBufferException invalidEndTag() {
        return new InvalidProtocolBufferException("Protocol message end-group tag did not match expected tag.");
    }
}
