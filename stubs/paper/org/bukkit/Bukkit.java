/*
 * Stand-in for Paper's Bukkit class, not the real server: only the static members that the plugin
 * calls, answered from the StandInServer that the launcher started.
 */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Arrays;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

/** The server's static entry points. */
public final class Bukkit {

    /** The running server, set when it starts. */
    static StandInServer server;

    private Bukkit() {}

    public static Server getServer() {
        return server;
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server;
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server;
    }

    public static String getName() {
        return "Paper";
    }

    /** Offline mode, so a player's UUID comes from the name, as the console's join does. */
    public static boolean getOnlineMode() {
        return false;
    }

    /** The console prints what it is told to standard output. */
    public static ConsoleCommandSender getConsoleSender() {
        return message -> System.out.println(message);
    }

    public static Player getPlayer(UUID id) {
        return server.players.get(id);
    }

    public static Player getPlayerExact(String name) {
        for (Player player : server.players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /**
     * Runs a command line as the sender: the plugin's own commands go to its onCommand, say and
     * give only print what they were asked to do.
     *
     * @return false, after telling the sender, when no such command is known.
     */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (server.commands.contains(label)) {
            server.plugin.onCommand(sender, new Command() {}, label, args);
        } else if (label.equals("say") || label.equals("give")) {
            System.out.println("[" + label + "] " + String.join(" ", args));
        } else {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        return true;
    }
}
