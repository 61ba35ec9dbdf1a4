package unnamed;

/**
 * Subclassed anonymously to capture a type in its generic superclass.
 */
public abstract class TypeCapture {
}
