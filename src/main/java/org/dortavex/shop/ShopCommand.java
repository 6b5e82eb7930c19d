package org.dortavex.shop;

/**
 * One queued command as the Dortavex API describes it.
 */
public record ShopCommand(
        /** Id used to acknowledge the command. */
        String id,
        /** Console command to run. */
        String command,
        String playerName,
        String playerUuid,
        /** When true this waits until the player is online on this server. */
        boolean requireOnline,
        /** What the command was issued for, shown in log lines. */
        String trigger) {}
