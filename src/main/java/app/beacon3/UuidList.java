/*
 * ArrayList of UUID that starts with the single UUID passed in.
 */
package app.beacon3;

import java.util.ArrayList;
import java.util.UUID;

public final class UuidList
extends ArrayList<UUID>
{
    public UuidList(final UUID uuid) {
        this.add(uuid);
    }
}
