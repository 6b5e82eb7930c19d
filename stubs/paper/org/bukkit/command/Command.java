/* Stand-in for Paper's Command, not the real one: the plugin only receives it. */
package org.bukkit.command;

/** A command that a plugin declared in plugin.yml. */
public abstract class Command {}
