// A stand-in plug-in as the server lists it (PlaceholderAPI, Vault, PlayerPoints, HeadDatabase,
// Skulls): only its name and whether it is enabled.
package standin;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class StandInPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private boolean enabled;

    public StandInPlugin(String name) {
        this.description = new PluginDescriptionFile(name, "stand-in", null);
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return Bukkit.getLogger();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enable) {
        enabled = enable;
    }
}
