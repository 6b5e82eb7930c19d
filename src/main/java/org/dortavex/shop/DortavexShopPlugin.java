/*
 * Connects Delivery to a Paper server. On enable it reads config.yml and builds the API client,
 * the done log and Delivery. On the async scheduler it then sends hello and a first poll that
 * includes held commands, after which it schedules fixed-rate polls. Commands run on the global
 * region scheduler while the polling thread waits for them, and player joins trigger a delayed
 * delivery of held commands. start and stop swap the volatile fields, so each task reads delivery
 * once into a local, and the polling flag keeps rounds from overlapping.
 */
package org.dortavex.shop;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Polls Dortavex for the commands the shop has sold and runs them as the server
 * console. The plugin only talks outbound, so the server never opens a port.
 */
public final class DortavexShopPlugin extends JavaPlugin implements Listener {

    /**
     * This is null when no key is set, after stop, or after the key was refused; pollOnce and
     * onJoin then do nothing.
     */
    private volatile Delivery delivery;
    private volatile ScheduledTask pollTask;
    private volatile String lastError;
    private volatile long lastPollAt;
    /**
     * Only one poll round runs at a time; a tick that arrives during a round returns at once.
     */
    private final AtomicBoolean polling = new AtomicBoolean(false);

    @Override
    public void onEnable() {
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);
        start();
    }

    @Override
    public void onDisable() {
        stop();
    }

    private void start() {
        reloadConfig();
        String key = getConfig().getString("shop-key", "").trim();
        if (key.isEmpty()) {
            getLogger().warning("No shop key yet. Create one in your Dortavex dashboard "
                    + "(Shop tab), put it in config.yml and run /discordiumshop reload.");
            lastError = "No shop key in config.yml";
            return;
        }

        String version = getPluginMeta().getVersion();
        ApiClient api = new ApiClient(
                getConfig().getString("api-url", "https://api.dortavex.org/api/v1"),
                key, version);
        // Done ids are kept in done.txt in the plugin's data folder, so they survive restarts.
        DoneLog doneLog = new DoneLog(getDataFolder().toPath().resolve("done.txt"));

        delivery = new Delivery(api, doneLog, this::runOnConsole, this::isOnline,
                getLogger(), getConfig().getBoolean("log-commands", true));
        // Kept so this start's task acts only while its delivery is still the current one.
        Delivery started = delivery;

        // The value is clamped to 30..300 seconds: 10 becomes 30, 600 becomes 300, and a missing
        // value gives 60.
        int configured = Math.max(30, Math.min(300, getConfig().getInt("poll-seconds", 60)));

        // hello, then a first poll that includes held commands.
        Bukkit.getAsyncScheduler().runNow(this, task -> {
            try {
                // The server name in lower case is sent as the platform.
                api.hello(version, Bukkit.getName().toLowerCase(), Bukkit.getOnlineMode());
                getLogger().info("Connected to Dortavex.");
                pollOnce(true);
            } catch (ApiClient.InvalidKeyException e) {
                fail(e.getMessage());
                // A refused key stops this start, unless a reload has replaced it, and returns
                // without scheduling, so nothing polls until a reload. Any other error falls
                // through to schedule, so polling keeps retrying.
                synchronized (this) { if (delivery == started) stop(); }
                return;
            } catch (Exception e) {
                fail("Could not reach Dortavex: " + e.getMessage() + ". Retrying.");
            }
            schedule(started, configured);
        });
    }

    private synchronized void schedule(Delivery started, int seconds) {
        // Scheduling is skipped when delivery has been cleared or replaced since this start, by
        // stop or a reload; stop shares the lock, so it cannot slip in before pollTask is set.
        if (delivery != started) return;
        // Because the initial delay equals the period, the first scheduled run comes one full
        // interval later.
        pollTask = Bukkit.getAsyncScheduler().runAtFixedRate(this,
                task -> pollOnce(false), seconds, seconds, TimeUnit.SECONDS);
    }

    private synchronized void stop() {
        if (pollTask != null) pollTask.cancel();
        pollTask = null;
        delivery = null;
    }

    private void pollOnce(boolean includeHeld) {
        Delivery current = delivery;
        // delivery is read once so a concurrent stop cannot null it mid-round, and compareAndSet
        // makes an overlapping call return without running.
        if (current == null || !polling.compareAndSet(false, true)) return;
        try {
            current.poll(includeHeld);
            lastPollAt = System.currentTimeMillis();
            lastError = null;
        } catch (ApiClient.InvalidKeyException e) {
            fail(e.getMessage());
            // After a refused key, polling stops entirely until the plugin is reloaded.
            stop();
        } catch (Exception e) {
            fail("Poll failed: " + e.getMessage());
        } finally {
            // The flag is cleared in finally so an exception never leaves it set and blocks every
            // later round.
            polling.set(false);
        }
    }

    private void fail(String message) {
        // A message equal to the last one is not logged again; a successful poll resets lastError,
        // so the next failure is logged.
        if (!message.equals(lastError)) getLogger().warning(message);
        lastError = message;
    }

    /** Runs the command on the global region scheduler and waits up to 30 seconds for the result. */
    private boolean runOnConsole(String command) throws Exception {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Bukkit.getGlobalRegionScheduler().execute(this, () -> {
            try {
                // A false result means the command was not recognised, which Delivery reports as
                // an unknown command.
                result.complete(Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // After 30 seconds get throws TimeoutException, which runOne reports as failed; the
        // scheduled task is not cancelled.
        return result.get(30, TimeUnit.SECONDS);
    }

    private boolean isOnline(String uuid, String name) {
        if (uuid != null) {
            // A malformed UUID string throws IllegalArgumentException, which is ignored so the
            // name check still runs.
            try {
                Player player = Bukkit.getPlayer(UUID.fromString(uuid));
                if (player != null) return true;
            } catch (IllegalArgumentException ignored) { }
        }
        return name != null && Bukkit.getPlayerExact(name) != null;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Delivery current = delivery;
        // Nothing is scheduled when no commands are held.
        if (current == null || current.heldCount() == 0) return;
        String uuid = event.getPlayer().getUniqueId().toString();
        String name = event.getPlayer().getName();
        // Deliver a few seconds after the join.
        Bukkit.getAsyncScheduler().runDelayed(this,
                task -> {
                    try {
                        current.playerJoined(uuid, name);
                    } catch (Exception e) {
                        fail("Delivering to " + name + " failed: " + e.getMessage());
                    }
                },
                3, TimeUnit.SECONDS);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No argument means status, and any unrecognised sub-command also shows the status.
        String sub = args.length > 0 ? args[0].toLowerCase() : "status";
        if (sub.equals("reload")) {
            stop();
            // start reloads config.yml, so a changed key or URL takes effect.
            start();
            sender.sendMessage("Dortavex shop reloaded.");
            return true;
        }
        Delivery current = delivery;
        // The poll age is shown in whole seconds, so 125000 ms elapsed shows "125 s ago".
        sender.sendMessage("Dortavex shop " + getPluginMeta().getVersion() + ": "
                + (current == null ? "not running" : "running")
                + (lastPollAt > 0 ? ", last poll " + (System.currentTimeMillis() - lastPollAt) / 1000 + " s ago" : "")
                + (current != null ? ", " + current.heldCount() + " waiting for players" : ""));
        if (lastError != null) sender.sendMessage("Last problem: " + lastError);
        return true;
    }
}
