/*
 * Reads the plugin's Bukkit configuration into global options and a per-world table of
 * WorldSettings records, then answers lookups over that table. loadConfig must run before the
 * getters reflect the file; until then they return Java defaults such as false, null and 0, and
 * the table is empty. Each world entry can link to other worlds in two ways: its own expand list,
 * or another world's depends_on naming it. getWorldsDependingOn merges both links, and
 * getDisplayNameForWorld resolves labels across entries. Message text is delegated to a
 * MessagesConfig built in the constructor.
 */
package com.alrario.plugins.borderplus.config;

import com.alrario.plugins.borderplus.BorderPlus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class BorderConfig {
    private final BorderPlus plugin;
    private boolean economyEnabled;
    /**
     * Keyed by the exact child key under settings.worlds, which is case-sensitive, so
     * getWorldSettings needs that same spelling.
     */
    private final Map<String, WorldSettings> worldSettingsMap = new HashMap<>();
    private final MessagesConfig messagesConfig;
    private boolean showTitle;
    private String preferredEconomy;
    private Sound titleSound;
    /**
     * Global fallback goal, used both as the per-world read default and by
     * getCollectiveGoal(String) when a world's own goal is not positive.
     */
    private int defaultCollectiveGoal;
    private int collectiveExpansionAmount;
    private int worldBorderExpandDuration;

    public BorderConfig(BorderPlus plugin) {
        this.plugin = plugin;
        this.messagesConfig = new MessagesConfig(plugin);
    }

    public void loadConfig() {
        final FileConfiguration config = plugin.getConfig();

        // Each global option falls back to the shown literal when its key is missing.
        this.showTitle = config.getBoolean("settings.show_title", true);
        this.preferredEconomy = config.getString("settings.preferred_economy", "vault");
        this.economyEnabled = config.getBoolean("settings.economy_enabled", true);
        this.defaultCollectiveGoal = config.getInt("settings.collective_goal", 1000);
        this.collectiveExpansionAmount = config.getInt("settings.collective_expansion_amount", 100);

        this.worldBorderExpandDuration = config.getInt("settings.world_border_expand_duration", 10);

        // With no settings.worlds section, no world entries are added, but the global options
        // above are already set.
        ConfigurationSection worldsSection = config.getConfigurationSection("settings.worlds");
        if (worldsSection == null) {
            return;
        }
        for (String worldKey : worldsSection.getKeys(false)) {
            String guiName = config.getString("settings.worlds." + worldKey + ".gui");
            String collectiveGuiName = config.getString("settings.worlds." + worldKey + ".collective_gui");
            // A missing max_size becomes Integer.MAX_VALUE, so the world has no practical cap
            // unless one is configured.
            int maxRadius = config.getInt("settings.worlds." + worldKey + ".max_size", Integer.MAX_VALUE);
            String displayName = config.getString("settings.worlds." + worldKey + ".name", worldKey);
            int collectiveGoal = config.getInt("settings.worlds." + worldKey + ".collective_goal", defaultCollectiveGoal);

            String dependsOn = config.getString("settings.worlds." + worldKey + ".depends_on");
            // Left null rather than defaulted, so that getExpansionRatio can tell "not configured"
            // apart from a configured value and fall back to the world's environment; unlike
            // expand-list values, this number is not passed through parseRatio.
            Double dependsRatio = config.contains("settings.worlds." + worldKey + ".depends_ratio")
                ? config.getDouble("settings.worlds." + worldKey + ".depends_ratio")
                : null;
            // automatically_expand_worlds takes precedence, and expand_worlds is read only when
            // the first key is absent or yields no usable entries.
            Map<String, Double> expandWorlds = loadExpandWorlds(config, "settings.worlds." + worldKey + ".automatically_expand_worlds", worldKey);
            if (expandWorlds.isEmpty()) {
                expandWorlds = loadExpandWorlds(config, "settings.worlds." + worldKey + ".expand_worlds", worldKey);
            }
            Map<String, String> expandWorldsNames = loadExpandWorldsNames(config, "settings.worlds." + worldKey + ".expand_worlds_names");

            // The lookups above run before this check, but a world without a gui key is only
            // logged with its key as a placeholder and never stored.
            if (guiName == null) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("worldKey", worldKey);
                plugin.getLogger().severe(messagesConfig.getMessage("world_load_error", placeholders));
                continue;
            }
            BorderPlus.logInfo("Loading world: " + worldKey + " with GUI: " + guiName);
            worldSettingsMap.put(worldKey, new WorldSettings(worldKey, guiName, collectiveGuiName, maxRadius, displayName, collectiveGoal, dependsOn, dependsRatio, expandWorlds, expandWorldsNames));
        }
    }

    /**
     * Accepts three shapes at the path and returns target world name mapped to ratio, in config
     * order because of the LinkedHashMap. A section gives numbers through parseRatio and strings
     * as a null ratio; other value types are dropped. A plain list gives names with null ratios. A
     * raw map gives parsed numbers or null. The source world is skipped, ignoring case, so a world
     * never lists itself.
     */
    private Map<String, Double> loadExpandWorlds(FileConfiguration config, String path, String sourceWorldName) {
        Map<String, Double> result = new LinkedHashMap<>();
        if (!config.contains(path)) return result;
        ConfigurationSection section = config.getConfigurationSection(path);
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (key.equalsIgnoreCase(sourceWorldName)) continue;
                if (section.get(key) instanceof Number) {
                    result.put(key, parseRatio(section.getDouble(key)));
                } else if (section.isString(key)) {
                    result.put(key, null);
                }
            }
            return result;
        }
        // This point is reached only when the path exists but is not a section, for example a YAML
        // list of world names.
        Object raw = config.get(path);
        if (raw instanceof List<?>) {
            for (Object item : (List<?>) raw) {
                if (item instanceof String && !((String) item).equalsIgnoreCase(sourceWorldName)) {
                    result.put((String) item, null);
                }
            }
        } else if (raw instanceof Map) {
            for (var e : ((Map<?, ?>) raw).entrySet()) {
                String key = String.valueOf(e.getKey());
                if (key.equalsIgnoreCase(sourceWorldName)) continue;
                Object val = e.getValue();
                // NaN marks a non-numeric value, so such entries are stored with a null ratio
                // instead of being dropped as in the section branch.
                double parsed = val instanceof Number ? parseRatio(((Number) val).doubleValue()) : Double.NaN;
                result.put(key, Double.isNaN(parsed) ? null : parsed);
            }
        }
        return result;
    }

    /**
     * Keeps only string values under a section; a path holding a list or scalar instead gives an
     * empty map.
     */
    private Map<String, String> loadExpandWorldsNames(FileConfiguration config, String path) {
        Map<String, String> result = new LinkedHashMap<>();
        if (!config.contains(path)) return result;
        ConfigurationSection section = config.getConfigurationSection(path);
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (section.isString(key)) {
                    result.put(key, section.getString(key));
                }
            }
        }
        return result;
    }

    // Values in [1, 2) are read as 1/n, where n is the first decimal digit (e.g. 1.8 -> 1/8)
    private double parseRatio(double value) {
        if (value >= 1d && value < 2d) {
            // Example: 1.25 gives round(2.5) = 3, so the ratio is 1/3; 1.0 gives divisor 0, which
            // returns 1.0 and avoids division by zero. Values outside [1, 2), such as 0.5 or 8,
            // are returned unchanged.
            int divisor = (int) Math.round((value - 1d) * 10);
            return divisor <= 0 ? 1.0d : 1.0d / divisor;
        }
        return value;
    }

    public int getCollectiveExpansionAmount() {
        return collectiveExpansionAmount;
    }

    /**
     * Returns the internal map itself, not a copy, so changes made by callers affect every later
     * lookup here.
     */
    public Map<String, WorldSettings> getWorldSettingsMap() {
        return worldSettingsMap;
    }

    public WorldSettings getWorldSettings(String worldName) {
        return worldSettingsMap.get(worldName);
    }

    public String getMessage(String key, Map<String, String> placeholders) {
        return messagesConfig.getMessage(key, placeholders);
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public String getPreferredEconomy() {
        return preferredEconomy;
    }

    public boolean isEconomyEnabled() {
        return economyEnabled;
    }

    public Sound getTitleSound() {
        return titleSound;
    }

    /**
     * Example: a world built with the four-argument constructor has goal -1, and a configured 0 is
     * also not positive, so both return the global default.
     */
    public int getCollectiveGoal(String worldName) {
        WorldSettings settings = worldSettingsMap.get(worldName);
        return settings != null && settings.getCollectiveGoal() > 0 ? settings.getCollectiveGoal() : defaultCollectiveGoal;
    }

    public int getCollectiveGoal() {
        return defaultCollectiveGoal;
    }
    public int getWorldBorderExpandDuration() {
        return worldBorderExpandDuration;
    }

    /**
     * Combines the source's expand-list targets with every world whose depends_on equals the
     * source name. That match is exact and case-sensitive, unlike the case-insensitive self-filter
     * on expand lists. The HashSet removes duplicates, so the order of the returned list is
     * unspecified.
     */
    public List<String> getWorldsDependingOn(String sourceWorldName) {
        Set<String> result = new HashSet<>();

        WorldSettings source = worldSettingsMap.get(sourceWorldName);
        if (source != null && !source.getExpandWorlds().isEmpty()) {
            result.addAll(source.getExpandWorlds().keySet());
        }

        for (Map.Entry<String, WorldSettings> entry : worldSettingsMap.entrySet()) {
            if (sourceWorldName.equals(entry.getValue().getDependsOn())) {
                result.add(entry.getKey());
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Lookup order is the source world's expand_worlds_names override, then the target's
     * configured display name, then the raw world name.
     */
    public String getDisplayNameForWorld(String sourceWorldName, String worldName) {
        WorldSettings source = worldSettingsMap.get(sourceWorldName);
        if (source != null && source.getExpandWorldsNames().containsKey(worldName)) {
            return source.getExpandWorldsNames().get(worldName);
        }
        WorldSettings settings = worldSettingsMap.get(worldName);
        return settings != null ? settings.getDisplayName() : worldName;
    }

    /**
     * Immutable per-world record; the two map fields are never null, because null arguments are
     * replaced with empty immutable maps.
     */
    public static class WorldSettings {
        public static final double NETHER_RATIO = 0.125d;

        private final String worldName;
        private final String guiName;
        private final String collectiveGuiName;
        private final int maxRadius;
        private final String displayName;
        private final int collectiveGoal;
        private final String dependsOn;
        private final Double dependsRatio;
        private final Map<String, Double> expandWorlds;
        private final Map<String, String> expandWorldsNames;

        public WorldSettings(String worldName, String guiName, String collectiveGuiName, int maxRadius, String displayName, int collectiveGoal, String dependsOn, Double dependsRatio, Map<String, Double> expandWorlds, Map<String, String> expandWorldsNames) {
            this.worldName = worldName;
            this.guiName = guiName;
            this.collectiveGuiName = collectiveGuiName;
            this.maxRadius = maxRadius;
            this.displayName = displayName;
            this.collectiveGoal = collectiveGoal;
            this.dependsOn = dependsOn;
            this.dependsRatio = dependsRatio;
            this.expandWorlds = expandWorlds != null ? expandWorlds : Map.of();
            this.expandWorldsNames = expandWorldsNames != null ? expandWorldsNames : Map.of();
        }

        /**
         * The -1 goal is not positive, so BorderConfig.getCollectiveGoal(String) uses the global
         * default for such worlds.
         */
        public WorldSettings(String worldName, String guiName, int maxRadius, String displayName) {
            this(worldName, guiName, null, maxRadius, displayName, -1, null, null, Map.of(), Map.of());
        }

        public Map<String, Double> getExpandWorlds() {
            return expandWorlds;
        }

        public Map<String, String> getExpandWorldsNames() {
            return expandWorldsNames;
        }

        public String getDependsOn() {
            return dependsOn;
        }

        /**
         * An explicit depends_ratio always wins. Otherwise, a null world gives 1.0, a Nether
         * environment gives 0.125, and every other environment gives 1.0.
         */
        public double getExpansionRatio(World world) {
            if (dependsRatio != null) return dependsRatio;
            if (world == null) return 1.0d;
            return world.getEnvironment() == World.Environment.NETHER ? NETHER_RATIO : 1.0d;
        }

        public String getWorldName() {
            return worldName;
        }

        public String getCollectiveGuiName() {
            return collectiveGuiName;
        }

        public String getGuiName() {
            return guiName;
        }

        public int getMaxRadius() {
            return maxRadius;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getCollectiveGoal() {
            return collectiveGoal;
        }
    }
}
