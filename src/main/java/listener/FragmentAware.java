package listener;

/**
 * Marks the event objects that PacketSyncHandler hands to its EventListeners.
 */
public interface FragmentAware {
}
