/*
 * Set of the two type ids, 93668 and 91, passed to requestScan.
 */
package app.beacon3;

import java.util.HashSet;

public final class ActionTypeSet extends HashSet<Integer> {
    {
        this.add(93668);
        this.add(91);
    }
}
