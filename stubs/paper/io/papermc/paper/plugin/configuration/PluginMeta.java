/* Stand-in for Paper's PluginMeta, not the real one: only what the plugin calls. */
package io.papermc.paper.plugin.configuration;

/** What plugin.yml says of a plugin. */
public interface PluginMeta {

    String getVersion();
}
