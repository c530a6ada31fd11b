/*
 * Unchecked error for the object graph, optionally wrapping the reflective failure that caused it.
 */
package app.inject;

public final class GraphException extends RuntimeException {
        public GraphException(String message) {
                super(message);
        }

        public GraphException(String message, ReflectiveOperationException cause) {
                super(message, cause);
        }
}
