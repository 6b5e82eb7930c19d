/* Stand-in for Paper's ConsoleCommandSender, not the real one. */
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {}
