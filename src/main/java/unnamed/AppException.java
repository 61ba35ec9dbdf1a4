/*
 * Checked exception with an optional message, so callers must catch or declare it.
 */
package unnamed;

/**
 * An error of the app's services.
 */
public class AppException extends Exception {

    public AppException() {
    }

    public AppException(String message) {
        super(message);
    }
}
