package unnamed;

/**
 * A message type that answers the operations its schema asks of it.
 */
public abstract class ProtoMessage {

    public enum Operation {
        NEW_MUTABLE_INSTANCE
    }

    public abstract Object invoke(Operation operation);
}
