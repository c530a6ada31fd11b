package app.parcel;

import java.util.concurrent.Callable;

/**
 * Builds a lookup's message when it is asked for.
 */
public interface BleDevice extends Callable<String> {
}
