/*
 * Boots the plugin and then acts as the shared holder that commands, listeners, placeholders and
 * GUI code reach through its getters. onEnable stops early and disables the plugin when
 * PlaceholderAPI is absent. Otherwise it loads messages and border settings, makes sure GUI files
 * exist, and scans each world's GUI file for head materials to decide whether GUI loading must
 * wait for HeadDatabase or Skulls. Storage, the placeholder and world-context maps, the rotation
 * manager, listeners, commands and the economy follow, and placeholders are registered last.
 */
package com.alrario.plugins.borderplus;

import ca.tweetzy.skulls.Skulls;

import com.alrario.plugins.borderplus.commands.BorderCommand;
import com.alrario.plugins.borderplus.commands.BorderCommandCompleter;
import com.alrario.plugins.borderplus.config.BorderConfig;
import com.alrario.plugins.borderplus.config.GUIConfig;
import com.alrario.plugins.borderplus.config.MessagesConfig;
import com.alrario.plugins.borderplus.db.SQLiteManager;
import com.alrario.plugins.borderplus.listeners.MenuListener;
import com.alrario.plugins.borderplus.placeholders.Placeholders;
import org.bstats.bukkit.Metrics;
import com.alrario.plugins.borderplus.utils.econony.EconomyHandler;
import com.alrario.plugins.borderplus.utils.gui.GUIFileManager;
import com.alrario.plugins.borderplus.utils.gui.GUIRotationManager;
import com.alrario.plugins.borderplus.utils.upd.UpdateChecker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import me.arcaniax.hdb.api.DatabaseLoadEvent;

import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class BorderPlus extends JavaPlugin implements Listener {

    private BorderConfig borderConfig;
    private GUIConfig guiConfig;
    private MessagesConfig messagesConfig;
    private SQLiteManager sqliteManager;
    /**
     * Filled through setPlaceholderData with any object type, so readers must cast what they get
     * back.
     */
    private Map<String, Object> placeholderData;
    /**
     * Maps a player name to a world name; an entry stays until clearPlayerWorldContext removes it.
     */
    private Map<String, String> playerWorldContext;
    /**
     * This field and playerPointsAPI are assigned only when economy is enabled in the config;
     * otherwise they stay null.
     */
    private Economy economy;
    private PlayerPointsAPI playerPointsAPI;
    private GUIRotationManager guiRotationManager;
    /**
     * Prefix for console messages, wrapped in ANSI colour escapes and ending with a reset and a
     * space.
     */
    public static final String PREFIX = "\u001B[37m[\u001B[90mBorderPlus\u001B[37m]\u001B[0m ";
    /**
     * Read from the plugin description when the instance is constructed, before onEnable runs.
     */
    String version = getDescription().getVersion();

    @Override
    public void onEnable() {
        // Проверяем наличие PlaceholderAPI в первую очередь
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            // Checked before anything else so no config, database or listener is created when the
            // plugin cannot run; the return keeps the rest of onEnable from running after the
            // disable call.
            logWarning();
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        ConsoleCommandSender console = getServer().getConsoleSender();
        console.sendMessage(" ");
        console.sendMessage(PREFIX + "==============================");
        console.sendMessage(PREFIX + "Плагин BorderPlus начинает свой путь на вашем сервере");
        console.sendMessage(PREFIX + "Version:\u001B[90m " + version + " \u001B[0m| Author: \u001B[90mexampledev\u001B[0m");
        console.sendMessage(PREFIX + " ");
        console.sendMessage(PREFIX + " Initialization of objects:");
        int pluginId = 23466;
        // Starts bStats metrics for this plugin under the given id.
        new Metrics(this, pluginId);

        // Сохранение конфигурационных файлов
        saveDefaultConfig();
        this.messagesConfig = new MessagesConfig(this);
        this.borderConfig = new BorderConfig(this);
        // Must be loaded before the head scans below, which read its world settings map.
        this.borderConfig.loadConfig();

        // Проверяем и создаем GUI файлы
        GUIFileManager guiFileManager = new GUIFileManager(this);
        // Runs before the head scans so each world's GUI file can be on disk when checked; a file
        // that is still missing is simply skipped by the scans.
        guiFileManager.checkAndCreateGUIs();

        // The version check runs off the main thread, 60 ticks after enable.
        Bukkit.getScheduler().runTaskLaterAsynchronously(this, () -> UpdateChecker.checkVersion(version), 60L);

        boolean hasHeadDatabaseItems = checkForHeadDatabaseItems();
        boolean hasSkullItems = checkForSkullsItems();

        // Обработка загрузки GUIConfig с учетом HDB и Skulls
        if (hasHeadDatabaseItems && Bukkit.getPluginManager().isPluginEnabled("HeadDatabase")) {
            console.sendMessage(PREFIX + "HeadDatabase detected and HDB items found. Waiting for HeadDatabase to load...");
            getServer().getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onDatabaseLoad(DatabaseLoadEvent event) {
                    console.sendMessage(PREFIX + "HeadDatabase fully loaded. Loading GUI with HDB support.");
                    // Runs on every DatabaseLoadEvent, so each later load event builds a fresh GUI
                    // config.
                    guiConfig = new GUIConfig(BorderPlus.this);
                }
            }, this);
        } else if (hasSkullItems && Bukkit.getPluginManager().isPluginEnabled("Skulls")) {
            console.sendMessage(PREFIX + "Skulls detected. Waiting for skulls to finish loading...");
            // Polls on the main thread every 20 ticks, starting at once; the first run that finds
            // Skulls no longer loading builds the GUI config and cancels the task.
            Bukkit.getScheduler().runTaskTimer(this, task -> {
                if (!Skulls.getSkullManager().isLoading()) {
                    console.sendMessage(PREFIX + "Skulls fully loaded. Loading GUI with Skulls support.");
                    guiConfig = new GUIConfig(this);
                    task.cancel();
                }
            }, 0L, 20L);
        } else {
            if (Bukkit.getPluginManager().isPluginEnabled("HeadDatabase")) {
                console.sendMessage(PREFIX + "HeadDatabase found, but no HDB items in GUI files. Loading GUI immediately.");
            } else {
                console.sendMessage(PREFIX + "HeadDatabase and Skulls not found. Loading GUI immediately.");
            }
            // No head plugin to wait for, so the GUI config is ready before commands and listeners
            // are registered below.
            guiConfig = new GUIConfig(this);
        }

        this.sqliteManager = new SQLiteManager(this);
        this.placeholderData = new HashMap<>();
        this.playerWorldContext = new HashMap<>();
        // Инициализируем менеджер ротации GUI
        this.guiRotationManager = new GUIRotationManager(this);

        // Регистрация событий
        getServer().getPluginManager().registerEvents(new MenuListener(this), this);

        // Регистрация команд
        Objects.requireNonNull(this.getCommand("borderplus")).setExecutor(new BorderCommand(this));
        // requireNonNull turns a command that is not declared for this plugin into a
        // NullPointerException during enable.
        Objects.requireNonNull(this.getCommand("borderplus")).setTabCompleter(new BorderCommandCompleter(this));

        // Настройка экономики
        EconomyHandler economyHandler = new EconomyHandler(this);
        // Stays false when economy is disabled, so only the enabled branch reports a setup result.
        boolean economySetup = false;
        if (borderConfig.isEconomyEnabled()) {
            economySetup = economyHandler.setupEconomy(borderConfig.getPreferredEconomy());
            // Both API fields are copied from the handler whether or not setup succeeded.
            this.playerPointsAPI = economyHandler.getPlayerPointsAPI();
            this.economy = economyHandler.getEconomy();
            if (economySetup) {
                console.sendMessage(PREFIX + "\u001B[32mEconomy connected successfully.\u001B[0m");
            } else {
                console.sendMessage(PREFIX + "\u001B[31mEconomy is enabled in config but could not be set up!\u001B[0m");
            }
        } else {
            console.sendMessage(PREFIX + "Economy is disabled in the configuration.");
        }

        console.sendMessage(PREFIX + "\u001B[32mBorderPlus plugin successfully loaded\u001B[0m");
        console.sendMessage(PREFIX + "==============================");
        console.sendMessage(" ");

        // Registered last, after every piece of state created above exists.
        new Placeholders(this).register();
    }

    @Override
    public void onDisable() {
        // Корректно останавливаем ротацию при выключении плагина
        if (guiRotationManager != null) {
            // The null check covers the early return in onEnable when PlaceholderAPI is missing,
            // where the manager is never created.
            guiRotationManager.shutdown();
        }
    }

    public static void logInfo(String message) {
        // Static so classes without a plugin reference can log; it adds a second space after the
        // one already ending PREFIX.
        Bukkit.getConsoleSender().sendMessage(PREFIX + " " + message);
    }

    private void logWarning() {
        getServer().getConsoleSender().sendMessage(PREFIX + "\u001B[31m========================================================\u001B[0m");
        getServer().getConsoleSender().sendMessage(PREFIX + " Could not find PlaceholderAPI! Disabling plugin. ");
        getServer().getConsoleSender().sendMessage(PREFIX + "\u001B[31m========================================================\u001B[0m");
    }

    private void logEconomyError() {
        ConsoleCommandSender console = getServer().getConsoleSender();
        console.sendMessage(PREFIX + "\u001B[31mNeither PlayerPoints nor Vault found! Disabling plugin.\u001B[0m");
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * Returns true on the first border menu item, in any world's GUI file, whose material starts
     * with hdb-. Worlds whose file does not exist are skipped. Example: items a with STONE and b
     * with hdb-x give true when b is reached; a file with only STONE items falls through to false.
     */
    private boolean checkForHeadDatabaseItems() {
        for (String worldKey : borderConfig.getWorldSettingsMap().keySet()) {
            String guiFileName = borderConfig.getWorldSettings(worldKey).getGuiName();
            File configFile = new File(getDataFolder(), guiFileName);

            if (configFile.exists()) {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
                // A file without border menu items has no heads to wait for; GUIConfig reports it.
                if (config.getConfigurationSection("menus.border_menu.items") == null) continue;
                // getKeys(false) lists only direct children, so each key is one menu item.
                for (String key : config.getConfigurationSection("menus.border_menu.items").getKeys(false)) {
                    String materialString = config.getString("menus.border_menu.items." + key + ".material");
                    if (materialString != null && materialString.startsWith("hdb-")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same scan as checkForHeadDatabaseItems but matching the skull- prefix; several worlds
     * sharing one file load and scan it once per world.
     */
    private boolean checkForSkullsItems() {
        for (String worldKey : borderConfig.getWorldSettingsMap().keySet()) {
            String guiFileName = borderConfig.getWorldSettings(worldKey).getGuiName();
            File configFile = new File(getDataFolder(), guiFileName);
            if (configFile.exists()) {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
                // A file without border menu items has no heads to wait for; GUIConfig reports it.
                if (config.getConfigurationSection("menus.border_menu.items") == null) continue;
                for (String key : config.getConfigurationSection("menus.border_menu.items").getKeys(false)) {
                    String materialString = config.getString("menus.border_menu.items." + key + ".material");
                    if (materialString != null && materialString.startsWith("skull-")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public BorderConfig getBorderConfig() {
        return borderConfig;
    }

    /**
     * Null until the GUI config is built, which the head plugin waits in onEnable can delay past
     * the end of enable.
     */
    public GUIConfig getGUIConfig() {
        return guiConfig;
    }

    public SQLiteManager getSQLiteManager() {
        return sqliteManager;
    }

    /**
     * Returns the live map, so callers can change it directly as well as through
     * setPlaceholderData.
     */
    public Map<String, Object> getPlaceholderData() {
        return placeholderData;
    }

    public Economy getEconomy() {
        return this.economy;
    }

    public MessagesConfig getMessagesConfig() {
        return this.messagesConfig;
    }

    public PlayerPointsAPI getPlayerPointsAPI() {
        return this.playerPointsAPI;
    }

    // Менеджер ротации GUI
    public GUIRotationManager getGUIRotationManager() {
        return this.guiRotationManager;
    }

    public void setPlaceholderData(String key, Object value) {
        placeholderData.put(key, value);
    }

    /**
     * A later call for the same player replaces the earlier world.
     */
    public void setPlayerWorldContext(String playerName, String worldName) {
        playerWorldContext.put(playerName, worldName);
    }

    /**
     * Returns null for a player with no stored world.
     */
    public String getPlayerWorldContext(String playerName) {
        return playerWorldContext.get(playerName);
    }

    public void clearPlayerWorldContext(String playerName) {
        playerWorldContext.remove(playerName);
    }
}
