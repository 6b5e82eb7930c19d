/* Stand-in for Paper's Player, not the real one: only what the plugin calls. */
package org.bukkit.entity;

import java.util.UUID;

/** A player online on the server. */
public interface Player {

    UUID getUniqueId();

    String getName();
}
