package app.inject;

/**
 * One component in a dependency chain.
 */
public final class DependencyNode<T> {
}
