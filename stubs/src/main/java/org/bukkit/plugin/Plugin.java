// Stand-in for Paper's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    PluginDescriptionFile getDescription();

    Logger getLogger();

    boolean isEnabled();

    /**
     * Not on Bukkit's Plugin interface.
     */
    void setEnabled(boolean enabled);

    default String getName() {
        return getDescription().getName();
    }
}
