package unnamed;

public interface ClassAdapterResolver {
  /**
   * Returns the MessageSchema2 used for the given message class.
   */
  MessageSchema2 findAdapter(Class messageClass);
}
