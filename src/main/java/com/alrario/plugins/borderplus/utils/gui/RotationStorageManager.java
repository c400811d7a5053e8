/*
 * Keeps the rolled rotation values and last-rotation times for each world and GUI in
 * rotation_storage.yml inside the plugin's data folder. Two in-memory maps, world to GUI file to
 * item path to value and world to GUI file to epoch seconds, are filled from the file at
 * construction and on reload, and each setter rewrites the whole file from them. YAML set turns
 * each dot in a GUI file name into a nested section, so the loaders flatten or fold those names
 * back into single keys.
 */
package com.alrario.plugins.borderplus.utils.gui;

import com.alrario.plugins.borderplus.BorderPlus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class RotationStorageManager {
    private final BorderPlus plugin;
    private final File storageFile;
    /**
     * Null until loadStorage first assigns it.
     */
    private FileConfiguration storageConfig;

    /**
     * Item paths are full dotted paths such as menus.border_menu.items.x.cost, ready to be set
     * into the GUI file.
     */
    private final Map<String, Map<String, Map<String, Object>>> currentRotations = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Long>> lastRotationTimes = new ConcurrentHashMap<>();

    public RotationStorageManager(BorderPlus plugin) {
        this.plugin = plugin;
        this.storageFile = new File(plugin.getDataFolder(), "rotation_storage.yml");
        loadStorage();
    }

    /**
     * A missing file is created and saved empty first; if creating it fails, the error is logged
     * and loading stops with the maps unchanged.
     */
    private void loadStorage() {
        if (!storageFile.exists()) {
            try {
                storageFile.getParentFile().mkdirs();
                storageFile.createNewFile();
                storageConfig = YamlConfiguration.loadConfiguration(storageFile);
                saveStorage();
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to create rotation storage file: " + e.getMessage());
                return;
            }
        }

        storageConfig = YamlConfiguration.loadConfiguration(storageFile);
        loadCurrentRotations();
        loadLastRotationTimes();
    }

    /**
     * Rebuilds the map from the rotations section, replacing what was there. Example: a value
     * saved under the GUI name border_gui.yml nests as border_gui, then yml, then menus, so
     * border_gui has the single child yml; the name becomes border_gui.yml and reading continues
     * from the yml section.
     */
    private void loadCurrentRotations() {
        currentRotations.clear();
        if (storageConfig.getConfigurationSection("rotations") == null) return;

        for (String worldName : storageConfig.getConfigurationSection("rotations").getKeys(false)) {
            Map<String, Map<String, Object>> worldRotations = new HashMap<>();

            ConfigurationSection worldSection = storageConfig.getConfigurationSection("rotations." + worldName);
            if (worldSection != null) {
                for (String key : worldSection.getKeys(false)) {
                    String guiName = key;
                    ConfigurationSection guiSection = worldSection.getConfigurationSection(key);
                    if (guiSection == null) continue;

                    ConfigurationSection actual = guiSection;
                    // If the node contains exactly one child that is a section and not the "menus" where every
                    // stored item path begins, it is the rest of a dotted GUI name: treat that as inner
                    if (guiSection.getKeys(false).size() == 1 && !guiSection.contains("menus")) {
                        String only = guiSection.getKeys(false).iterator().next();
                        ConfigurationSection inner = guiSection.getConfigurationSection(only);
                        if (inner != null) {
                            guiName = key + "." + only; // preserve sub-pathness
                            actual = inner;
                        }
                    }

                    Map<String, Object> guiRotations = new HashMap<>();
                    // Every leaf below the GUI section becomes one entry keyed by its path
                    // relative to that section.
                    collectLeafValues("", actual, guiRotations);

                    worldRotations.put(guiName, guiRotations);
                }
            }

            currentRotations.put(worldName, worldRotations);
        }
    }

    /**
     * Recurses depth first. Example: menus, border_menu, items, a, cost: 5.0 yields the key
     * menus.border_menu.items.a.cost with 5.0; the empty starting prefix keeps the first key free
     * of a leading dot.
     */
    private void collectLeafValues(String prefix, ConfigurationSection section, Map<String, Object> out) {
        for (String k : section.getKeys(false)) {
            String full = prefix.isEmpty() ? k : (prefix + "." + k);
            Object val = section.get(k);
            if (val instanceof ConfigurationSection) {
                collectLeafValues(full, (ConfigurationSection) val, out);
            } else {
                out.put(full, val);
            }
        }
    }

    private void loadLastRotationTimes() {
        lastRotationTimes.clear();
        if (storageConfig.getConfigurationSection("last_rotation") == null) return;

        for (String worldName : storageConfig.getConfigurationSection("last_rotation").getKeys(false)) {
            Map<String, Long> worldTimes = new HashMap<>();
            if (storageConfig.getConfigurationSection("last_rotation." + worldName) != null) {
                // A GUI name holding dots was saved as nested sections, so it is read back flattened.
                Map<String, Object> times = new HashMap<>();
                collectLeafValues("", storageConfig.getConfigurationSection("last_rotation." + worldName), times);
                // Example: last_rotation.world.border_gui.yml: 5000 is read as border_gui then yml
                // and flattened to the key border_gui.yml with 5000; a non-numeric value reads as
                // 0.
                times.forEach((guiName, time) -> worldTimes.put(guiName, time instanceof Number number ? number.longValue() : 0L));
            }
            lastRotationTimes.put(worldName, worldTimes);
        }
    }

    /**
     * Clearing every top-level key before rewriting both maps means anything removed from memory
     * also leaves the file; each call writes the whole file.
     */
    public void saveStorage() {
        try {
            // wipe once
            for (String key : storageConfig.getKeys(false)) {
                storageConfig.set(key, null);
            }

            for (Map.Entry<String, Map<String, Map<String, Object>>> worldEntry : currentRotations.entrySet()) {
                String worldName = worldEntry.getKey();
                Map<String, Map<String, Object>> worldRotations = worldEntry.getValue();

                for (Map.Entry<String, Map<String, Object>> guiEntry : worldRotations.entrySet()) {
                    String guiName = guiEntry.getKey();
                    Map<String, Object> guiRotations = guiEntry.getValue();

                    // set nests each dotted part of the GUI name as its own section, which
                    // loadCurrentRotations folds back.
                    String basePath = "rotations." + worldName + "." + guiName;

                    for (Map.Entry<String, Object> itemEntry : guiRotations.entrySet()) {
                        String itemKey = itemEntry.getKey();
                        Object value = itemEntry.getValue();
                        storageConfig.set(basePath + "." + itemKey, value);
                    }
                }
            }

            for (Map.Entry<String, Map<String, Long>> worldEntry : lastRotationTimes.entrySet()) {
                String worldName = worldEntry.getKey();
                Map<String, Long> worldTimes = worldEntry.getValue();

                for (Map.Entry<String, Long> guiEntry : worldTimes.entrySet()) {
                    String guiName = guiEntry.getKey();
                    Long time = guiEntry.getValue();

                    storageConfig.set("last_rotation." + worldName + "." + guiName, time);
                }
            }

            storageConfig.save(storageFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save rotation storage: " + e.getMessage());
        }
    }

    /**
     * Missing world and GUI entries are created empty and inserted, and the live inner map is
     * returned, so changes made to it are written at the next save.
     */
    public Map<String, Object> getCurrentRotations(String worldName, String guiFileName) {
        Map<String, Map<String, Object>> worldRotations = currentRotations.computeIfAbsent(worldName, k -> new HashMap<>());
        return worldRotations.computeIfAbsent(guiFileName, k -> new HashMap<>());
    }

    public void setRotation(String worldName, String guiFileName, String itemPath, Object value) {
        Map<String, Map<String, Object>> worldRotations = currentRotations.computeIfAbsent(worldName, k -> new HashMap<>());
        Map<String, Object> guiRotations = worldRotations.computeIfAbsent(guiFileName, k -> new HashMap<>());

        guiRotations.put(itemPath, value);
        saveStorage();
    }

    /**
     * Replaces rather than merges, so keys missing from the new roll do not linger.
     */
    public void setRotations(String worldName, String guiFileName, Map<String, Object> rotations) {
        Map<String, Map<String, Object>> worldRotations = currentRotations.computeIfAbsent(worldName, k -> new HashMap<>());
        Map<String, Object> guiRotations = worldRotations.computeIfAbsent(guiFileName, k -> new HashMap<>());
        guiRotations.clear();
        guiRotations.putAll(rotations);
        saveStorage();
    }

    /**
     * An empty map counts as no rotations, so such a GUI is seeded afresh at startup.
     */
    public boolean hasRotations(String worldName, String guiFileName) {
        if (!currentRotations.containsKey(worldName)) return false;
        Map<String, Map<String, Object>> worldRotations = currentRotations.get(worldName);
        if (!worldRotations.containsKey(guiFileName)) return false;

        Map<String, Object> guiRotations = worldRotations.get(guiFileName);
        return guiRotations != null && !guiRotations.isEmpty();
    }

    /**
     * Saves only when the world is known; an unknown GUI under a known world still triggers a
     * save.
     */
    public void clearRotations(String worldName, String guiFileName) {
        if (currentRotations.containsKey(worldName)) {
            Map<String, Map<String, Object>> worldRotations = currentRotations.get(worldName);
            worldRotations.remove(guiFileName);
            saveStorage();
        }
    }

    /**
     * Re-reads the file, discarding anything in memory that was never saved.
     */
    public void reload() {
        loadStorage();
    }

    /**
     * Null when the world or GUI has no stored time, which GUIRotationManager treats as starting
     * the count now.
     */
    public Long getLastRotationTime(String worldName, String guiFileName) {
        Map<String, Long> worldTimes = lastRotationTimes.get(worldName);
        if (worldTimes == null) return null;
        return worldTimes.get(guiFileName);
    }

    /**
     * Saved to disk immediately, like every setter.
     */
    public void setLastRotationTime(String worldName, String guiFileName, long epochSeconds) {
        Map<String, Long> worldTimes = lastRotationTimes.computeIfAbsent(worldName, k -> new HashMap<>());
        worldTimes.put(guiFileName, epochSeconds);
        saveStorage();
    }
}
