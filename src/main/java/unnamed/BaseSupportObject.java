package unnamed;

/**
 * The root of the support objects; it adds no members.
 */
public abstract class BaseSupportObject {
}
