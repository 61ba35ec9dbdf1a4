package unnamed;

/**
 * The type of a message field, as given to a field writer.
 */
public class FieldType {
}
