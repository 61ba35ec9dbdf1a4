/*
 * Interface that maps a Request to a result, or returns a result directly.
 */
package unnamed;

public interface ResultSource {
    Object resolve(final Request request);

    Object get();
}
