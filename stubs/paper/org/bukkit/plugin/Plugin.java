/* Stand-in for Paper's Plugin, not the real one: the plugin only hands it on. */
package org.bukkit.plugin;

/** A plugin, as the server's schedulers and events know it. */
public interface Plugin {}
