// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: a plug-in loaded from a jar, its
// description, data folder (plugins/<name>), config.yml and bundled resources.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private static PluginDescriptionFile nextDescription;
    private static File nextDataFolder;

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    protected JavaPlugin() {
        this.description = nextDescription;
        this.dataFolder = nextDataFolder;
        this.logger = Bukkit.getServer().newLogger(description.getName());
    }

    /** Called by the loader before it builds the plug-in, so its field initialisers see these. */
    public static void prepare(PluginDescriptionFile description, File dataFolder) {
        nextDescription = description;
        nextDataFolder = dataFolder;
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> type) {
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        throw new IllegalArgumentException(type.getName() + " is not loaded");
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final void setEnabled(boolean enable) {
        if (enabled != enable) {
            enabled = enable;
            if (enable) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    /** Copies a resource of the jar into the data folder, keeping a file already there unless replace. */
    public void saveResource(String name, boolean replace) {
        File target = new File(dataFolder, name);
        // An existing file is kept silently, where Paper logs a warning that it already exists.
        if (target.exists() && !replace) {
            return;
        }
        try (InputStream in = getResource(name)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            }
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A copy failure throws here, where Paper only logs it.
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // The jar's own config.yml is not set as defaults, so keys missing from the file read as
        // absent, unlike Paper.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }
}
