/*
 * Implementations turn default-instance data into a new mutable message object.
 */
package unnamed;

/**
 * Makes new mutable messages from a default instance.
 */
public interface MessageFactory {
    Object newMutableInstance(Object defaultInstanceData);
}
