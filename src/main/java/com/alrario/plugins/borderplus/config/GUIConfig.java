/*
 * Builds the inventory menus for each world from YAML files in the plugin's data folder and keeps
 * them in one map. loadConfigs walks the world settings of the border config and loads each
 * world's main menu file, plus its collective menu file when one is named. Each loader reads an
 * items section and builds an ItemStack and a GUIItem for every entry. put then places both into
 * the holder's inventory and the WorldGUI. The constructor decides once whether the HeadDatabase
 * API is available, before the first load runs, so prefixed head icons can be resolved during that
 * load.
 */
package com.alrario.plugins.borderplus.config;

import ca.tweetzy.skulls.Skulls;

import com.alrario.plugins.borderplus.BorderPlus;
import com.alrario.plugins.borderplus.inventory.CustomInventoryHolder;
import com.alrario.plugins.borderplus.utils.color.ColorParser;
import com.alrario.plugins.borderplus.utils.gui.GUIItem;
import com.alrario.plugins.borderplus.utils.gui.WorldGUI;
import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import me.arcaniax.hdb.api.HeadDatabaseAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class GUIConfig {

    private final BorderPlus plugin;
    /**
     * Main menus are keyed by the world name from WorldSettings, collective menus by "collective_"
     * plus that name, and loadCollectiveGUI uses the fixed key "collective_gui". Loading a key
     * again replaces its entry; only reloadConfigGUI empties the map.
     */
    private final Map<String, WorldGUI> guiMap = new HashMap<>();
    /**
     * Null when the HeadDatabase plugin was not enabled at construction. An "hdb-" material then
     * matches no prefix branch and reaches Material.getMaterial, which finds nothing, so that item
     * is logged and skipped.
     */
    private final HeadDatabaseAPI headDatabaseAPI;

    public GUIConfig(BorderPlus plugin) {
        this.plugin = plugin;

        if (Bukkit.getPluginManager().isPluginEnabled("HeadDatabase")) {
            this.headDatabaseAPI = new HeadDatabaseAPI();
        } else {
            this.headDatabaseAPI = null;
        }

        // Runs after headDatabaseAPI is assigned, so the first load already sees the final API
        // state.
        loadConfigs();
    }

    public void loadConfigs() {
        // Iterates the keys of the settings map but stores menus under
        // worldSettings.getWorldName(), not under the key itself. Nothing is cleared here, so
        // menus already in guiMap for other names stay in place.
        for (String worldKey : plugin.getBorderConfig().getWorldSettingsMap().keySet()) {
            BorderConfig.WorldSettings worldSettings = plugin.getBorderConfig().getWorldSettings(worldKey);
            String worldName = worldSettings.getWorldName();
            String guiFileName = worldSettings.getGuiName();
            String collectiveGuiFileName = worldSettings.getCollectiveGuiName();
            loadConfigForWorld(worldName, guiFileName);
            // The main menu is always attempted, because validateConfigParameters rejects a null
            // file name. The collective menu is skipped for a null or empty name.
            if (collectiveGuiFileName != null && !collectiveGuiFileName.isEmpty()) {
                loadCollectiveConfigForWorld(worldName, collectiveGuiFileName);
            }
        }
    }

    /**
     * The file name chooses the loader: a main-menu match wins first, so if both names are equal
     * only the main menu is reloaded. A name matching neither, or an unknown world, changes
     * nothing.
     */
    public void reloadGUIForWorld(String worldName, String guiFileName) {
        BorderConfig.WorldSettings worldSettings = plugin.getBorderConfig().getWorldSettings(worldName);
        if (worldSettings == null) {
            return;
        }

        if (guiFileName.equals(worldSettings.getGuiName())) {
            loadConfigForWorld(worldName, guiFileName);
        } else if (guiFileName.equals(worldSettings.getCollectiveGuiName())) {
            loadCollectiveConfigForWorld(worldName, guiFileName);
        }
    }

    /**
     * Loads a menu whose items are contributions. An entry counts as a contribution when it has
     * contribution_amount or a use_xp_levels key; anything else is decoration. Sound is always
     * null and weight is always 0 here.
     */
    private void loadCollectiveConfigForWorld(String worldName, String guiFileName) {
        if (!validateConfigParameters(worldName, guiFileName)) return;

        BorderPlus.logInfo("Loading Collective GUI for world: " + worldName + " with file: " + guiFileName);

        String sectionPath = "menus.collective_menu.items";
        YamlConfiguration config = loadConfigFile(guiFileName, worldName, sectionPath);
        if (config == null) return;

        String title = config.getString("menus.collective_menu.title", "Копилка для расширения границы");
        int size = config.getInt("menus.collective_menu.size", 27);

        // The holder id and the map key are both "collective_" plus the world name, which keeps
        // them distinct from that world's main menu.
        CustomInventoryHolder inventoryHolder = new CustomInventoryHolder(title, size, "collective_" + worldName);
        WorldGUI worldGUI = new WorldGUI("collective_" + worldName, inventoryHolder);
        worldGUI.setTitle(title);
        // The menu is registered before its items are read, so items are added to the object that
        // is already in guiMap.
        guiMap.put("collective_" + worldName, worldGUI);

        // The section is known to exist because loadConfigFile returned null otherwise.
        for (String key : config.getConfigurationSection(sectionPath).getKeys(false)) {
            String path = sectionPath + "." + key;
            String materialString = config.getString(path + ".material");

            // A "slots" value takes precedence over "slot". Without either, the item goes to slot
            // 13.
            Object slotsTag = config.get(path + ".slots", null);
            List<Integer> slots;
            if (slotsTag == null) {
                slots = Collections.singletonList(config.getInt(path + ".slot", 13));
            } else {
                slots = parseSlots(slotsTag);
            }

            // Lookup is by exact enum name. An unknown name logs a warning and skips only this
            // entry.
            Material material = Material.getMaterial(materialString);
            if (material == null) {
                plugin.getLogger().warning("Invalid material: " + materialString + " in " + guiFileName + " for item: " + key);
                continue;
            }

            ItemStack itemStack = new ItemStack(material);
            setItemMeta(itemStack, config, path);

            List<String> loreList = config.getStringList(path + ".lore");

            String displayName = config.getString(path + ".display_name", "");

            // Only the presence of the keys counts: use_xp_levels: false with no
            // contribution_amount still makes a non-decor item, but it skips the block below and
            // keeps a required amount of 0.
            boolean isDecor = !config.contains(path + ".contribution_amount") && !config.contains(path + ".use_xp_levels");

            List<String> commands = config.getStringList(path + ".commands");

            boolean useXPLevels = config.getBoolean(path + ".use_xp_levels", false);
            int xpCost = config.getInt(path + ".xp_cost", 0);

            // Created with no requirement and zero costs; the contribution fields are set below
            // only for items that pass the next check.
            GUIItem guiItem = new GUIItem(
                    key,
                    null,
                    0,
                    displayName,
                    itemStack.getType(),
                    false,
                    0.0,
                    useXPLevels,
                    xpCost,
                    0,
                    null,
                    loreList,
                    isDecor,
                    commands);

            // Example: use_xp_levels true, xp_cost 5 and no contribution_amount gives
            // contributionAmount 5, no required material and an XP cost of 5.
            if (config.contains(path + ".contribution_amount") || config.getBoolean(path + ".use_xp_levels", false)) {
                int contributionAmount = config.getInt(path + ".contribution_amount", 0);
                boolean useEconomy = config.getBoolean(path + ".economy", false);
                double cost = config.getDouble(path + ".cost", 0.0);
                useXPLevels = config.getBoolean(path + ".use_xp_levels", false);
                xpCost = config.getInt(path + ".xp_cost", 0);

                if (useXPLevels && contributionAmount == 0) {
                    contributionAmount = xpCost;
                }

                // Without XP levels the player must hand in the icon's own material.
                guiItem.setRequiredMaterial(useXPLevels ? null : itemStack.getType());
                guiItem.setRequiredAmount(contributionAmount);
                guiItem.setUseEconomy(useEconomy);
                guiItem.setCost(cost);
                guiItem.setUseXPLevels(useXPLevels);
                guiItem.setXpCost(xpCost);
            }

            // Each slot gets its own cloned stack, but all slots share one GUIItem, so a later
            // change to it shows at every slot.
            for (int slot : slots) {
                put(slot, itemStack.clone(), guiItem, inventoryHolder, worldGUI);
            }
        }
    }

    /**
     * Loads the main menu, keyed by the plain world name. Every economy field is read per entry,
     * and an entry whose fields are all at their defaults becomes decoration.
     */
    private void loadConfigForWorld(String worldName, String guiFileName) {
        if (!validateConfigParameters(worldName, guiFileName)) return;

        BorderPlus.logInfo("Loading GUI for world: " + worldName + " with file: " + guiFileName);

        String sectionPath = "menus.border_menu.items";
        YamlConfiguration config = loadConfigFile(guiFileName, worldName, sectionPath);
        if (config == null) return;

        String title = config.getString("menus.border_menu.title", "Меню границы мира");
        int size = config.getInt("menus.border_menu.size", 27);

        CustomInventoryHolder customInventoryHolder = new CustomInventoryHolder(title, size, worldName);
        WorldGUI worldGUI = new WorldGUI(worldName, customInventoryHolder);
        worldGUI.setTitle(title);

        guiMap.put(worldName, worldGUI);

        for (String key : config.getConfigurationSection(sectionPath).getKeys(false)) {
            String path = sectionPath + "." + key;
            String materialString = config.getString(path + ".material");
            String requiredMaterialString = config.getString(path + ".required_material", null);
            int requiredAmount = config.getInt(path + ".required_amount", 0);
            boolean useEconomy = config.getBoolean(path + ".economy", false);
            double cost = config.getDouble(path + ".cost", 0);
            boolean useXPLevels = config.getBoolean(path + ".use_xp_levels", false);
            int xpCost = config.getInt(path + ".xp_cost", 0);
            int weight = config.getInt(path + ".weight", 0);

            // A required_material that names no material also yields null, so for isDecor it
            // counts the same as no requirement.
            Material requiredMaterial = requiredMaterialString == null ? null : Material.getMaterial(requiredMaterialString);
            boolean isDecor = requiredMaterial == null && requiredAmount == 0 && !useEconomy && cost == 0
                    && !useXPLevels && xpCost == 0 && weight == 0;

            // A missing sound key falls back to ENTITY_PLAYER_LEVELUP. An unknown name leaves
            // soundEffect null, but the item is still loaded.
            String soundString = config.getString(path + ".sound", "ENTITY_PLAYER_LEVELUP");
            Sound soundEffect = null;
            try {
                soundEffect = Sound.valueOf(soundString);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid sound: " + soundString + " in " + guiFileName + " for item: " + key);
            }
            ItemStack itemStack = null;

            // Icon sources are tried in this order: hdb-, base64-, skull-, then a plain material.
            // split("-", 2)[1] keeps everything after the first dash, so "skull-42" gives "42".
            if (headDatabaseAPI != null && materialString != null && materialString.startsWith("hdb-")) {
                String headId = materialString.split("-", 2)[1];
                itemStack = headDatabaseAPI.getItemHead(headId);
                // A failed HeadDatabase lookup drops the whole item.
                if (itemStack == null) {
                    plugin.getLogger().severe("Failed to retrieve head with ID: " + headId + " from HeadDatabase.");
                    continue;
                }
            } else if (materialString != null && materialString.startsWith("base64-")) {
                String base64 = materialString.split("-", 2)[1];
                itemStack = new ItemStack(Material.PLAYER_HEAD);
                SkullMeta skullMeta = (SkullMeta) itemStack.getItemMeta();
                boolean success = false;

                // Example: 1.16.5 gives 11605, which takes the profile API branch. Any 1.15
                // release, or -1 when parsing fails, takes the reflection branch.
                int versionCode = getServerVersionCode();

                if (versionCode >= 11600) {
                    try {
                        // Each load creates a new random UUID, so the same texture gets a
                        // different profile id every time.
                        PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID(), "CustomHead");
                        profile.getProperties().add(new ProfileProperty("textures", base64));
                        skullMeta.setPlayerProfile(profile);
                        itemStack.setItemMeta(skullMeta);
                        success = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        plugin.getLogger().warning("Failed to set custom head texture for the item: " + key);
                    }
                } else {
                    try {
                        // Reads the private "profile" field of the server's SkullMeta class.
                        // Failures are logged and the plain head is kept.
                        Field profileField = skullMeta.getClass().getDeclaredField("profile");
                        profileField.setAccessible(true);

                        Object gameProfile = createGameProfile(base64);

                        if (gameProfile != null) {
                            profileField.set(skullMeta, gameProfile);
                            itemStack.setItemMeta(skullMeta);
                            success = true;
                        } else {
                            plugin.getLogger().warning("Failed to create GameProfile for the item: " + key);
                        }
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        e.printStackTrace();
                        plugin.getLogger().warning("Failed to set custom head texture for the item: " + key);
                    }
                }

                // Unlike the hdb- and skull- branches, a failed texture does not skip the item; a
                // plain player head is used instead.
                if (!success) {
                    plugin.getLogger().warning("Failed to set custom head texture for item: " + key);
                }
            } else if (materialString != null && materialString.startsWith("skull-")) {
                String skullId = materialString.split("-", 2)[1];
                try {
                    // The Skulls API takes a numeric id. A non-numeric id, or a null result,
                    // leaves itemStack null and the item is skipped below.
                    ItemStack skullItem = Skulls.getAPI().getSkullItem(Integer.parseInt(skullId));
                    if (skullItem != null) {
                        itemStack = skullItem;
                    } else {
                        plugin.getLogger().severe("Failed to retrieve head with ID: " + skullId + " via Skulls API.");
                    }
                } catch (NumberFormatException e) {
                    plugin.getLogger().severe("Invalid ID format for skull: " + skullId);
                }
                if (itemStack == null) {
                    continue;
                }
            } else {
                Material material = Material.getMaterial(materialString);
                if (material == null) {
                    plugin.getLogger().log(Level.SEVERE, "Material not found for key: " + key);
                    continue;
                }
                itemStack = new ItemStack(material);
            }

            // This overwrites any name and lore the head APIs returned. A missing display_name
            // gives an empty name.
            setItemMeta(itemStack, config, path);

            Object slotsTag = config.get(path + ".slots", null);
            List<Integer> slots;
            if (slotsTag == null) {
                // Without a slot key getInt returns 0, so the item goes to the first slot, unlike
                // the collective menu's default of 13.
                slots = Collections.singletonList(config.getInt(path + ".slot"));
            } else {
                slots = parseSlots(slotsTag);
            }

            List<String> lore = config.getStringList(path + ".lore");
            List<String> commands = config.getStringList(path + ".commands");

            String displayName = config.getString(path + ".display_name", "");

            // Decoration items are still built and placed; isDecor only marks them.
            GUIItem guiItem = new GUIItem(
                    key,
                    requiredMaterial,
                    requiredAmount,
                    displayName,
                    itemStack.getType(),
                    useEconomy,
                    cost,
                    useXPLevels,
                    xpCost,
                    weight,
                    soundEffect,
                    lore,
                    isDecor,
                    commands
            );

            for (int slot : slots) {
                put(slot, itemStack.clone(), guiItem, customInventoryHolder, worldGUI);
            }
        }

        BorderPlus.logInfo("GUI for world: " + worldName + " successfully loaded into guiMap.");
    }

    /**
     * Parses the text before the first dash of the Bukkit version. Example: "1.20.4-R0.1-SNAPSHOT"
     * gives 1*10000 + 20*100 + 4 = 12004, and "1.16" gives 11600 because patch defaults to 0.
     * Fewer than two parts, or a non-numeric part, returns -1.
     */
    private int getServerVersionCode() {
        String version = Bukkit.getServer().getBukkitVersion();
        String[] parts = version.split("-")[0].split("\\.");

        if (parts.length >= 2) {
            try {
                int major = Integer.parseInt(parts[0]);
                int minor = Integer.parseInt(parts[1]);
                int patch = parts.length >= 3 ? Integer.parseInt(parts[2]) : 0;
                return major * 10000 + minor * 100 + patch;
            } catch (NumberFormatException e) {
                plugin.getLogger().severe("Failed to determine the server version.");
                return -1;
            }
        }
        return -1;
    }

    /**
     * Builds an authlib GameProfile through reflection, so the code compiles without authlib on
     * the classpath. It adds a "textures" property holding the given base64 value. Any failure
     * prints the trace and returns null, which the caller logs.
     */
    private Object createGameProfile(String base64) {
        try {
            Class<?> gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
            Constructor<?> gameProfileConstructor = gameProfileClass.getConstructor(UUID.class, String.class);
            Object gameProfile = gameProfileConstructor.newInstance(UUID.randomUUID(), "CustomHead");

            Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");
            Constructor<?> propertyConstructor = propertyClass.getConstructor(String.class, String.class);
            Object property = propertyConstructor.newInstance("textures", base64);

            Method getPropertiesMethod = gameProfileClass.getMethod("getProperties");
            Object properties = getPropertiesMethod.invoke(gameProfile);
            // The method is looked up on the runtime class of the property map with an (Object,
            // Object) signature, matching a generic put.
            Method putMethod = properties.getClass().getMethod("put", Object.class, Object.class);
            putMethod.invoke(properties, "textures", property);

            return gameProfile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the fixed collective_gui.yml and only places ItemStacks in the inventory. No GUIItem
     * is registered with the WorldGUI, so these slots carry no contribution data. The default slot
     * is 13.
     */
    private void loadCollectiveGUI() {
        String guiFileName = "collective_gui.yml";

        File configFile = new File(plugin.getDataFolder(), guiFileName);

        if (!configFile.exists()) {
            plugin.getLogger().warning("The file " + guiFileName + " for collective GUI was not found.");
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);

        // Without this check, the getKeys call below would run on a null section.
        if (config.getConfigurationSection("menus.collective_menu.items") == null) {
            plugin.getLogger().severe("The section 'menus.collective_menu.items' is missing in " + guiFileName);
            return;
        }

        String title = config.getString("menus.collective_menu.title", "Копилка для расширения границы");
        int size = config.getInt("menus.collective_menu.size", 27);

        CustomInventoryHolder inventoryHolder = new CustomInventoryHolder(title, size, "collective");
        Inventory inventory = inventoryHolder.getInventory();

        for (String key : config.getConfigurationSection("menus.collective_menu.items").getKeys(false)) {
            String path = "menus.collective_menu.items." + key;
            String materialString = config.getString(path + ".material");
            int slot = config.getInt(path + ".slot", 13);

            Material material = Material.getMaterial(materialString);
            if (material == null) {
                plugin.getLogger().warning("Invalid material: " + materialString + " in collective_gui.yml for item: " + key);
                continue;
            }

            ItemStack itemStack = new ItemStack(material);
            setItemMeta(itemStack, config, path);

            inventory.setItem(slot, itemStack);
        }

        // Stored under "collective_gui", while the holder id is "collective".
        guiMap.put("collective_gui", new WorldGUI("collective", inventoryHolder));
    }

    /**
     * Accepts slots from 0 up to the inventory size minus one; for size 27, slot 27 is rejected. A
     * rejected slot is written to neither the inventory nor the WorldGUI, so the two stay aligned.
     */
    private void put(int slot, ItemStack itemStack, GUIItem guiItem, CustomInventoryHolder holder, WorldGUI worldGUI) {
        if (slot >= 0 && slot < holder.getInventory().getSize()) {
            holder.getInventory().setItem(slot, itemStack);
            worldGUI.addItem(slot, guiItem);
        } else {
            plugin.getLogger().warning("Invalid slot " + slot + " for inventory size " + holder.getInventory().getSize());
        }
    }

    /**
     * Integers are taken as they are, lists are flattened by recursion, and anything else is split
     * on commas, with "a-b" read as an inclusive range. Example: "0-2, 5" gives [0, 1, 2, 5]. A
     * range like "5-3" adds nothing, and duplicates are kept, so the later put to the same slot
     * wins. Non-numeric text throws NumberFormatException out of the loader.
     */
    private List<Integer> parseSlots(Object raw) {
        List<Integer> out = new ArrayList<>();
        if (raw instanceof Integer) {
            out.add((Integer) raw);
            return out;
        }
        if (raw instanceof List) {
            for (Object elem : (List<?>) raw) {
                out.addAll(parseSlots(elem));
            }
            return out;
        }
        for (String part : String.valueOf(raw).split(",")) {
            part = part.trim();
            if (part.isEmpty()) continue;
            if (part.contains("-")) {
                String[] bounds = part.split("-");
                int from = Integer.parseInt(bounds[0].trim());
                int to = Integer.parseInt(bounds[1].trim());
                for (int i = from; i <= to; i++) {
                    out.add(i);
                }
            } else {
                out.add(Integer.parseInt(part));
            }
        }
        return out;
    }

    /**
     * Returns the live map, so callers see later loads and clears.
     */
    public Map<String, WorldGUI> getGuiMap() {
        return guiMap;
    }

    public void reloadConfigGUI() {
        // Clearing first drops menus of worlds no longer in the settings, which loadConfigs alone
        // would keep.
        guiMap.clear();
        loadConfigs();
    }

    /**
     * Returns null for an unknown key after logging the configured message, so callers must handle
     * null.
     */
    public WorldGUI getWorldGUI(String worldName) {
        WorldGUI worldGUI = guiMap.get(worldName);
        if (worldGUI == null) {
            plugin.getLogger().warning(plugin.getMessagesConfig().getMessage("gui_not_found", null));
        }
        return worldGUI;
    }

    /**
     * Both values must be non-null. Null ones are shown as the text "null" in the logged message.
     */
    private boolean validateConfigParameters(String worldName, String guiFileName) {
        if (worldName == null || guiFileName == null) {
            Map<String, String> messagePlaceholders = new HashMap<>();
            messagePlaceholders.put("worldName", (worldName != null ? worldName : "null"));
            messagePlaceholders.put("guiFileName", (guiFileName != null ? guiFileName : "null"));
            plugin.getLogger().warning(plugin.getMessagesConfig().getMessage("gui_load_error", messagePlaceholders));
            return false;
        }
        return true;
    }

    /**
     * Log a warning message when a specified GUI configuration file is not found.
     *
     * @param guiFileName The name of the GUI configuration file that was not found.
     * @param worldName   The name of the world associated with the GUI configuration.
     */
    private void logFileNotFound(String guiFileName, String worldName) {
        plugin.getLogger().warning("The file " + guiFileName + " for world " + worldName + " was not found.");
    }

    /**
     * Load a YAML configuration file for the world and check for the necessary section.
     */
    private YamlConfiguration loadConfigFile(String guiFileName, String worldName, String sectionPath) {
        // The file name is resolved relative to the plugin's data folder. Null is returned when
        // the file or the given section is missing, and both loaders stop on null before creating
        // a menu.
        File configFile = new File(plugin.getDataFolder(), guiFileName);
        if (!configFile.exists()) {
            logFileNotFound(guiFileName, worldName);
            return null;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        if (config.getConfigurationSection(sectionPath) == null) {
            plugin.getLogger().severe("The section '" + sectionPath + "' is missing in " + guiFileName);
            return null;
        }
        return config;
    }

    /**
     * Set the ItemMeta for an ItemStack, including the display name and lore.
     */
    private void setItemMeta(ItemStack itemStack, YamlConfiguration config, String path) {
        // Items without ItemMeta are left unchanged. Null lore entries are dropped before
        // conversion.
        ItemMeta meta = itemStack.getItemMeta();
        if (meta != null) {
            meta.displayName(parseTextComponent(config.getString(path + ".display_name")));
            List<String> lore = config.getStringList(path + ".lore");
            List<Component> loreComponents = lore.stream()
                    .filter(Objects::nonNull)
                    .map(this::parseTextComponent)
                    .collect(Collectors.toList());
            meta.lore(loreComponents);
            itemStack.setItemMeta(meta);
        }
    }

    /**
     * Parse a string with (hex) color codes into a non-italic Component.
     *
     * @param text The string to parse.
     * @return The parsed Component.
     */
    private Component parseTextComponent(String text) {
        // A missing display_name gives an empty Component, which replaces the item's default name.
        if (text == null) {
            return Component.empty();
        }
        // ColorParser.hex runs first, and its output is then read with section-sign legacy codes.
        return LegacyComponentSerializer.legacySection()
                .deserialize(ColorParser.hex(text))
                .decoration(TextDecoration.ITALIC, false);
    }
}
