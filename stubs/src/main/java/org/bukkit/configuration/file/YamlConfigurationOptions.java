// Stand-in for Paper's org.bukkit.configuration.file.YamlConfigurationOptions: the options bStats
// sets; defaults are always copied, and the header is not written.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    public YamlConfigurationOptions header(String header) {
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean copy) {
        return this;
    }
}
