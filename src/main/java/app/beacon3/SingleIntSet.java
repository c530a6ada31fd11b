/*
 * HashSet of Integer holding just the one value given to the constructor.
 */
package app.beacon3;

import java.util.HashSet;

public final class SingleIntSet extends HashSet<Integer> {
    public SingleIntSet(final int first) {
        this.add(first);
    }
}
