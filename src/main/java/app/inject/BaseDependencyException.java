package app.inject;

/**
 * Base of the dependency errors.
 */
public class BaseDependencyException extends RuntimeException {
    public BaseDependencyException(String message) {
        super(message);
    }
}
