/* Stand-in for Paper's PluginManager, not the real one: only what the plugin calls. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Hands the server's events to the plugins. */
public interface PluginManager {

    /** From now on the listener's @EventHandler methods receive the events they take. */
    void registerEvents(Listener listener, Plugin plugin);
}
