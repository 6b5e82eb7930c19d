/*
 * Stand-in for Paper's JavaPlugin, not the real one: only the members the plugin calls or
 * overrides. The stand-in server hands it its data folder and plugin.yml through init; config.yml
 * is read with SnakeYAML.
 */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/** The base class of a plugin's main class. */
public abstract class JavaPlugin implements Plugin {

    private File dataFolder;
    private Map<String, Object> description;
    private FileConfiguration config;

    /** Called by the server once, before onEnable. */
    public final void init(File dataFolder, Map<String, Object> description) {
        this.dataFolder = dataFolder;
        this.description = description;
    }

    public void onEnable() {}

    public void onDisable() {}

    /** Handles a command of plugin.yml. */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    /** Copies the config.yml bundled with the plugin into the data folder when it is missing. */
    public void saveDefaultConfig() {
        Path file = configFile();
        if (Files.exists(file)) return;
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(bundled, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads config.yml from the data folder again; a missing file leaves every default. */
    public void reloadConfig() {
        try (Reader reader = Files.newBufferedReader(configFile())) {
            config = new FileConfiguration(new Yaml().load(reader));
        } catch (NoSuchFileException e) {
            config = new FileConfiguration(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** The version comes from plugin.yml. */
    public PluginMeta getPluginMeta() {
        return () -> String.valueOf(description.get("version"));
    }

    public Logger getLogger() {
        return Logger.getLogger(String.valueOf(description.get("name")));
    }

    /** plugins/&lt;name&gt;/ under the server folder. */
    public File getDataFolder() {
        return dataFolder;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    private Path configFile() {
        return dataFolder.toPath().resolve("config.yml");
    }
}
