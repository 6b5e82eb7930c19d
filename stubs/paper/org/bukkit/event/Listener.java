/* Stand-in for Paper's Listener, not the real one. */
package org.bukkit.event;

/** An object whose @EventHandler methods receive events. */
public interface Listener {}
