/* Stand-in for Paper's Server, not the real one: only what the plugin calls. */
package org.bukkit;

import org.bukkit.plugin.PluginManager;

/** The running server. */
public interface Server {

    PluginManager getPluginManager();
}
