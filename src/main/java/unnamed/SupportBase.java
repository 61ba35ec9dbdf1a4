/*
 * Declares an abstract class with no members of its own that extends BaseSupportObject.
 */
package unnamed;

public abstract class SupportBase extends BaseSupportObject {}
