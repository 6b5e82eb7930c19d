/*
 * Runs one delivery round per poll. Each round fetches the queue, skips ids already in the
 * DoneLog, holds commands whose player must be online but is not, and runs the rest through
 * Console. It then saves the done log and acknowledges the done, held and failed ids in a single
 * ack. Held commands also stay in a concurrent map, so playerJoined can run them when the matching
 * player arrives instead of waiting for the next poll. The caller supplies Console and Presence,
 * so the loop works without a live server.
 */
package org.dortavex.shop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The core loop, kept free of Bukkit.
 */
public final class Delivery {

    /** Runs commands as console and reports what it did. */
    public interface Console {
        /** @return whether the command was recognised. */
        boolean run(String command) throws Exception;
    }

    public interface Presence {
        /**
         * Either argument may be null, because ShopCommand fields come from the API through
         * null-returning parsing.
         */
        boolean isOnline(String playerUuid, String playerName);
    }

    private final ApiClient api;
    private final DoneLog doneLog;
    private final Console console;
    private final Presence presence;
    private final Logger log;
    private final boolean logCommands;

    /** Commands waiting for their player. */
    private final Map<String, ShopCommand> held = new ConcurrentHashMap<>();

    public Delivery(ApiClient api, DoneLog doneLog, Console console, Presence presence,
                    Logger log, boolean logCommands) {
        this.api = api;
        this.doneLog = doneLog;
        this.console = console;
        this.presence = presence;
        this.log = log;
        this.logCommands = logCommands;
    }

    /** One polling round. @return the interval Dortavex asked for. */
    public int poll(boolean includeHeld) throws Exception {
        ApiClient.Queue queue = api.queue(includeHeld);

        List<String> done = new ArrayList<>();
        List<String> heldNow = new ArrayList<>();
        Map<String, String> failed = new LinkedHashMap<>();

        // Each queued command lands in exactly one of done, heldNow or failed for the ack.
        for (ShopCommand command : queue.commands()) {
            // Checking the done log keeps a command from running twice when the back end sends it
            // again, for example after an ack was lost.
            if (doneLog.contains(command.id())) {
                // Already run earlier; report it as done again.
                done.add(command.id());
                continue;
            }
            if (command.requireOnline() && !presence.isOnline(command.playerUuid(), command.playerName())) {
                // The map is keyed by id, so a command that is queued again while held replaces
                // its old entry rather than adding a duplicate.
                held.put(command.id(), command);
                heldNow.add(command.id());
                continue;
            }
            // It is deliverable now, even if we had been holding it.
            held.remove(command.id());
            runOne(command, done, failed);
        }

        report(done, heldNow, failed);
        // This is the interval from the queue reply, or 60 when the reply lacks it.
        return queue.pollSeconds();
    }

    /** A player joined. Deliver the held commands that belong to them. */
    public int playerJoined(String uuid, String name) throws Exception {
        List<String> done = new ArrayList<>();
        Map<String, String> failed = new LinkedHashMap<>();

        // Looping over a copy lets entries be removed from held inside the loop without disturbing
        // the iteration.
        for (ShopCommand command : new ArrayList<>(held.values())) {
            if (!matches(command, uuid, name)) continue;
            // The command leaves held whether it then succeeds or fails; a failed one is reported
            // and not held again.
            held.remove(command.id());
            if (doneLog.contains(command.id())) {
                done.add(command.id());
            } else {
                runOne(command, done, failed);
            }
        }
        // The held list is empty because this path only delivers and never holds.
        report(done, List.of(), failed);
        // The result counts every matched command, so two that ran plus one unknown command gives
        // 3.
        return done.size() + failed.size();
    }

    public int heldCount() {
        return held.size();
    }

    private void runOne(ShopCommand command, List<String> done, Map<String, String> failed) {
        try {
            if (logCommands) {
                log.info("Running " + command.trigger() + " #" + command.id() + ": " + command.command());
            }
            // If the command throws, the exception is caught below and reported as failed with its
            // class and message, for example "Error: TimeoutException".
            if (console.run(command.command())) {
                // Only a recognised command is marked done; an unknown one is reported as failed.
                doneLog.add(command.id());
                done.add(command.id());
            } else {
                // For "give Steve diamond" the reason is "Unknown command: give".
                failed.put(command.id(), "Unknown command: " + firstWord(command.command()));
            }
        } catch (Exception e) {
            failed.put(command.id(), "Error: " + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage()));
        }
    }

    private void report(List<String> done, List<String> heldNow, Map<String, String> failed)
            throws Exception {
        // Persist before reporting, so a crash between the two still will not replay.
        if (!done.isEmpty()) doneLog.save();
        // If ack throws, the done log has already been saved, and the failure warnings below are
        // skipped for this round.
        api.ack(done, heldNow, failed);
        for (Map.Entry<String, String> f : failed.entrySet()) {
            log.warning("Command #" + f.getKey() + " failed: " + f.getValue());
        }
    }

    static boolean matches(ShopCommand command, String uuid, String name) {
        // The UUID decides when both sides have one; names are compared, ignoring case, only
        // otherwise.
        if (command.playerUuid() != null && uuid != null) {
            return command.playerUuid().equalsIgnoreCase(uuid);
        }
        // A null join name gives false, because equalsIgnoreCase(null) returns false.
        return command.playerName() != null && command.playerName().equalsIgnoreCase(name);
    }

    private static String firstWord(String command) {
        int space = command.indexOf(' ');
        // A command with no space is returned whole.
        return space < 0 ? command : command.substring(0, space);
    }
}
