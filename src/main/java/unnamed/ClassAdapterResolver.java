package unnamed;

public interface ClassAdapterResolver {
  /**
   * Returns the SchemaSpec used for the given message class.
   */
  SchemaSpec findAdapter(Class messageClass);
}
