/* Stand-in for Paper's CommandSender, not the real one: only what the plugin calls. */
package org.bukkit.command;

/** Whoever ran a command, and is told the answer. */
public interface CommandSender {

    void sendMessage(String message);
}
