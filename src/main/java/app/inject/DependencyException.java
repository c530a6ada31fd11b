/*
 * Dependency error that carries only a message.
 */
package app.inject;

public final class DependencyException extends BaseDependencyException {
        public DependencyException(String string) {
                super(string);
        }
}
