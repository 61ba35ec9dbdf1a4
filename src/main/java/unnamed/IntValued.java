/*
 * Implemented by constants that carry an int code, read through getValue.
 */
package unnamed;

/**
 * A constant with a number.
 */
public interface IntValued {
    int getValue();
}
