package unnamed;

/** The factory used to create new mutable instances. */
public final class MutableInstanceFactory implements MessageFactory {
  @Override
  public Object newMutableInstance(final Object defaultInstanceData) {
    // The argument must be a ProtoMessage, or the cast throws ClassCastException.
    final ProtoMessage msg = (ProtoMessage) defaultInstanceData;
    return msg.invoke(ProtoMessage.Operation.NEW_MUTABLE_INSTANCE);
  }
}
