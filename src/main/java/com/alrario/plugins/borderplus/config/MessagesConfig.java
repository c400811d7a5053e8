package com.alrario.plugins.borderplus.config;

import com.alrario.plugins.borderplus.BorderPlus;
import com.alrario.plugins.borderplus.utils.color.ColorParser;

import java.io.File;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The texts of messages.yml in the data folder, which is copied out of the jar when absent. Each
 * %name% in a text is replaced by its value and the result is coloured.
 */
public class MessagesConfig {
    private final BorderPlus plugin;
    private FileConfiguration messages;

    public MessagesConfig(BorderPlus plugin) {
        this.plugin = plugin;
        reloadMessages();
    }

    public void reloadMessages() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        this.messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * The placeholders may be null. A key with no text gives "Message not found" with the key.
     */
    public String getMessage(String key, Map<String, String> placeholders) {
        String message = messages.getString(key);
        if (message == null) {
            return ColorParser.hex("&cMessage not found: " + key);
        }
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                message = message.replace("%" + entry.getKey() + "%", String.valueOf(entry.getValue()));
            }
        }
        return ColorParser.hex(message);
    }
}
