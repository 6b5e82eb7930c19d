/*
 * Stand-in for a Paper server, not the real one: a launcher that does the server's part for the
 * plugin and no more. Given a server folder, it reads plugin.yml from the classpath, creates the
 * main class and enables it; async tasks run on a thread pool and global-region tasks in order on
 * one server thread. Then it reads console lines from standard input: join <name> [uuid], quit
 * <name>, stop, or a command run as the console.
 */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Loads one plugin and plays the server around it. */
public final class StandInServer implements Server, PluginManager, AsyncScheduler, GlobalRegionScheduler {

    final Map<UUID, Player> players = new ConcurrentHashMap<>();
    final Set<String> commands;
    final JavaPlugin plugin;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4);
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor();

    /** Creates and enables the plugin of plugin.yml, its data folder plugins/&lt;name&gt;/ in the folder. */
    @SuppressWarnings("unchecked")
    public StandInServer(Path folder) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        commands = ((Map<String, Object>) yml.get("commands")).keySet();
        Bukkit.server = this;
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(folder.resolve("plugins").resolve((String) yml.get("name")).toFile(), yml);
        plugin.onEnable();
    }

    /** Starts on the server folder given, else the current one, and reads the console until stop. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "."));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.console(line.trim());
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
    }

    /** Handles one console line other than stop. */
    public void console(String line) throws Exception {
        String[] words = line.split("\\s+");
        if (words[0].equals("join") && words.length > 1) {
            // Without a UUID, the offline-mode one made from the name.
            UUID id = words.length > 2 ? UUID.fromString(words[2])
                    : UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
            Player player = new OnlinePlayer(id, words[1]);
            players.put(id, player);
            callEvent(new PlayerJoinEvent(player));
        } else if (words[0].equals("quit") && words.length > 1) {
            players.values().removeIf(player -> player.getName().equalsIgnoreCase(words[1]));
        } else if (!line.isEmpty()) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
        }
    }

    /** Disables the plugin and ends the server's threads. */
    public void stop() {
        plugin.onDisable();
        async.shutdownNow();
        serverThread.shutdownNow();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(task, 0, 0, TimeUnit.SECONDS);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return schedule(task, delay, 0, unit);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay,
                                        long period, TimeUnit unit) {
        return schedule(task, initialDelay, period, unit);
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        serverThread.execute(run);
    }

    /** A period of 0 runs the task once. */
    private ScheduledTask schedule(Consumer<ScheduledTask> body, long delay, long period, TimeUnit unit) {
        // The task can be handed to its body before the executor has returned its future.
        CompletableFuture<Future<?>> future = new CompletableFuture<>();
        ScheduledTask task = () -> {
            future.join().cancel(false);
            return ScheduledTask.CancelledState.CANCELLED_BY_CALLER;
        };
        Runnable run = () -> body.accept(task);
        future.complete(period > 0 ? async.scheduleAtFixedRate(run, delay, period, unit)
                : async.schedule(run, delay, unit));
        return task;
    }

    private void callEvent(Object event) throws Exception {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    private record OnlinePlayer(UUID getUniqueId, String getName) implements Player {}
}
