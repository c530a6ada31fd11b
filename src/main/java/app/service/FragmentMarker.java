package app.service;

/**
 * Marks the session-state event objects a session posts to its ServiceHandles.
 */
public interface FragmentMarker {
}
