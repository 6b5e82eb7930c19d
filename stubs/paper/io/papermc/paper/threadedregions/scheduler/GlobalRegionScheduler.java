/* Stand-in for Paper's GlobalRegionScheduler, not the real one: only what the plugin calls. */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks in order on the server thread. */
public interface GlobalRegionScheduler {

    void execute(Plugin plugin, Runnable run);
}
