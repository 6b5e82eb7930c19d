/*
 * Stand-in for Paper's FileConfiguration, not the real one: the top-level values of a YAML file,
 * read through the getters the plugin calls, each falling back to the caller's default.
 */
package org.bukkit.configuration.file;

import java.util.Map;

/** A loaded config.yml. */
public class FileConfiguration {

    private final Map<String, Object> values;

    /** @param values as SnakeYAML loaded them; null for an empty file. */
    public FileConfiguration(Map<String, Object> values) {
        this.values = values == null ? Map.of() : values;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean flag ? flag : def;
    }
}
