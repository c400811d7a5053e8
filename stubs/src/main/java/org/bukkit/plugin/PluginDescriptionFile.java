// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: what plugin.yml declares.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    /** Reads the map that plugin.yml holds. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Map<String, Object> yaml) {
        // Missing keys become the text null rather than an error, where Paper rejects a plugin.yml
        // without name, version or main.
        this(String.valueOf(yaml.get("name")), String.valueOf(yaml.get("version")), String.valueOf(yaml.get("main")));
        if (yaml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, settings) -> commands.put(String.valueOf(command),
                    settings instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of()));
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
