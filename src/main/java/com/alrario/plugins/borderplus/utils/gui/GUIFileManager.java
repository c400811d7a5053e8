/*
 * Writes default YAML menu files into the plugin's data folder. For every world key in the border
 * configuration, it reads the world's GUI file name and its optional collective GUI file name, and
 * creates each file that is not yet on disk. Each create method makes the parent folders and an
 * empty file, loads that file with YamlConfiguration, and sets a title and size. It then hands the
 * item entries to its matching add-default method and saves. Files that already exist are left
 * exactly as they are, and the world key is spliced into placeholder strings so each world's menu
 * reports its own values.
 */
package com.alrario.plugins.borderplus.utils.gui;

import com.alrario.plugins.borderplus.BorderPlus;
import com.alrario.plugins.borderplus.config.BorderConfig;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds only the plugin reference and no other state, so checkAndCreateGUIs can run again at any
 * time and each run only fills in files that are still missing.
 */
public class GUIFileManager {

    private final BorderPlus plugin;

    public GUIFileManager(BorderPlus plugin) {
        this.plugin = plugin;
    }

    // Checks and creates default GUI files for each world if they don't exist
    public void checkAndCreateGUIs() {
        // The loop walks the map's keys and then fetches the settings again by key through
        // getWorldSettings; the same key is later passed on as the world name used in
        // placeholders.
        for (String worldKey : plugin.getBorderConfig().getWorldSettingsMap().keySet()) {
            BorderConfig.WorldSettings worldSettings = plugin.getBorderConfig().getWorldSettings(worldKey);
            // The name is resolved against the data folder as a relative child path, which is why
            // the create methods call mkdirs on the file's parent before creating it.
            String guiFileName = worldSettings.getGuiName();
            String collectiveGuiFileName = worldSettings.getCollectiveGuiName();

            // Check if the GUI file exists, and create default if not
            File guiFile = new File(plugin.getDataFolder(), guiFileName);
            // A file that exists is skipped whatever its contents, so an empty or hand-broken file
            // is not rewritten; the create method repeats this check before touching the disk.
            if (!guiFile.exists()) {
                createDefaultGUIFile(guiFileName, worldKey);
            }

            // Check if the Collective GUI file exists if it's set
            if (collectiveGuiFileName != null && !collectiveGuiFileName.isEmpty()) {
                File collectiveGuiFile = new File(plugin.getDataFolder(), collectiveGuiFileName);
                if (!collectiveGuiFile.exists()) {
                    // Create default for collective GUI
                    createDefaultCollectiveGUIFile(collectiveGuiFileName, worldKey);
                }
            }
        }
    }

    // Creates a default collective GUI file if it doesn't exist
    private void createDefaultCollectiveGUIFile(String guiFileName, String worldName) {
        // Any failure while making folders, creating or saving is caught and only logged, so one
        // bad file name does not stop checkAndCreateGUIs from handling the remaining worlds.
        try {
            File file = new File(plugin.getDataFolder(), guiFileName);
            if (!file.exists()) {
                // The boolean from mkdirs is ignored; if the folder still cannot be used,
                // createNewFile throws an IOException, which ends up in the catch below.
                file.getParentFile().mkdirs();
                file.createNewFile();

                // Load the file into YamlConfiguration and add default structure
                YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
                // Loading the file that was just created gives an empty configuration, so every
                // key set here is new; colour sequences starting with & are stored in the YAML as
                // raw text.
                config.set("menus.collective_menu.title", "   &#58126b◂ &#721c8a&lPiggy Bank &#58126b▸");
                // 36 slots make four rows of nine, numbered 0 to 35; the collective items below
                // use slots 13, 20, 22, 24 and 31, all of which fall inside that range.
                config.set("menus.collective_menu.size", 36); // Example size for a collective menu

                // Add default collective menu items
                addDefaultCollectiveMenuItems(config, worldName);

                // Save the configuration file
                config.save(file);
                BorderPlus.logInfo("New Collective GUI file created: " + guiFileName);
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Error creating Collective GUI file: " + guiFileName);
            e.printStackTrace();
        }
    }

    // Adds default items for Collective GUI
    private void addDefaultCollectiveMenuItems(YamlConfiguration config, String worldName) {
        // Define the center item
        Map<String, Object> centerItem = new HashMap<>();
        // Each item is built as a plain map, and config.set with a Map writes it as a nested
        // section, so material, lore, slot and the rest become child keys of center_item.
        centerItem.put("material", "ENDER_CHEST");
        centerItem.put("display_name", "&eWorld Expansion Progress");
        // The world key is appended to two of the placeholders: for key world_nether, the first
        // becomes %borderplus_collective_progress_world_nether%. The leader and
        // player-contribution placeholders carry no world suffix.
        centerItem.put("lore", Arrays.asList(
                "",
                "",
                "   &7Contributed: &a%borderplus_collective_progress_" + worldName + "%&7%",
                "   %borderplus_progress_bar_" + worldName + "%",
                "",
                "    &9&lLeaders",
                "  &e1st place: &b%borderplus_collective_top_name_1%",
                "  &e2nd place: &b%borderplus_collective_top_name_2%",
                "  &e3rd place: &b%borderplus_collective_top_name_3%",
                "",
                "   &aYour contribution: &7%borderplus_collective_player_contribution%",
                "",
                " &#168032⋅ &#32a852Click the buttons below",
                " &#168032  below to contribute",
                ""
        ));
        // Slot 13 is 9 × 1 + 4, the middle column of the second row, which is the centre of the
        // top half of the menu.
        centerItem.put("slot", 13);
        config.set("menus.collective_menu.items.center_item", centerItem);

        // Define Contribute 1 Resource - rotates between specific materials
        Map<String, Object> contribute1 = new HashMap<>();
        contribute1.put("material", "IRON_INGOT");
        contribute1.put("display_name", "&aContribute 1 resource");
        contribute1.put("lore", Arrays.asList(
                "",
                "   &7Click to contribute",
                "   &a1 &7resource to the piggy bank.",
                ""
        ));
        // Slot 20 is row 2, column 2; this entry writes economy false and a contribution_amount of
        // 1 with no cost key, unlike the coin entry further down.
        contribute1.put("slot", 20);
        contribute1.put("contribution_amount", 1);
        contribute1.put("economy", false);

        // Rotation for Contribute 1 - uses materials
        Map<String, Object> rotation1 = new HashMap<>();
        rotation1.put("rotate_material", true);
        // These fourteen material names are identical to the diamond tile's rotation list in the
        // border menu, but they are separate literals, so editing one list leaves the other
        // unchanged.
        rotation1.put("materials", Arrays.asList(
                "NETHERITE_INGOT", "COAL", "REDSTONE", "LAPIS_LAZULI", "QUARTZ",
                "BLAZE_ROD", "GHAST_TEAR", "ENDER_PEARL", "NETHER_STAR", "ENCHANTED_GOLDEN_APPLE",
                "TOTEM_OF_UNDYING", "ELYTRA", "TRIDENT", "CONDUIT"
        ));
        contribute1.put("rotation", rotation1);
        config.set("menus.collective_menu.items.contribute_1", contribute1);

        // Define Contribute 100 - contributes 100 coins
        Map<String, Object> contribute100 = new HashMap<>();
        contribute100.put("material", "EMERALD");
        contribute100.put("display_name", "&aContribute 100 coins");
        contribute100.put("lore", Arrays.asList(
                "",
                "   &7Click to contribute",
                "   &a100 coins &7to the piggy bank.",
                ""
        ));
        // Slot 31 is 9 × 3 + 4, the same column as the centre item at 13 and the XP entry at 22,
        // so the three sit in one vertical line.
        contribute100.put("slot", 31);
        contribute100.put("contribution_amount", 100);
        contribute100.put("economy", true);
        // The base cost of 100.0 equals the contribution_amount and the first entry of the costs
        // rotation below.
        contribute100.put("cost", 100.0);

        // Rotation for Contribute 100 - uses costs
        Map<String, Object> rotation100 = new HashMap<>();
        rotation100.put("rotate_material", false);
        // Double literals keep these values as decimals in the YAML, in the same form as the cost
        // key written above.
        rotation100.put("costs", Arrays.asList(
                100.0, 250.0, 500.0, 1000.0, 2500.0
        ));
        contribute100.put("rotation", rotation100);
        config.set("menus.collective_menu.items.contribute_100", contribute100);

        // Define Contribute XP Levels - contributes 5 XP levels
        Map<String, Object> contributeXp = new HashMap<>();
        contributeXp.put("material", "EXPERIENCE_BOTTLE");
        contributeXp.put("display_name", "&a&lContribute 5 XP Levels");
        contributeXp.put("lore", Arrays.asList(
                "",
                "   &7Click to contribute",
                "   &a5 XP levels &7to the piggy bank.",
                "   &7(uses your experience bar)",
                ""
        ));
        // Row 2, column 4: between the resource entries at 20 and 24 and directly under the centre
        // item.
        contributeXp.put("slot", 22); // positioned between the two resource items
        contributeXp.put("economy", false);
        contributeXp.put("use_xp_levels", true);
        contributeXp.put("xp_cost", 5);
        contributeXp.put("contribution_amount", 5); // Same as the XP cost
        config.set("menus.collective_menu.items.contribute_xp", contributeXp);

        // Define Contribute 5 Resources - rotates between specific materials
        Map<String, Object> contributeCustom = new HashMap<>();
        contributeCustom.put("material", "DIAMOND");
        contributeCustom.put("display_name", "&aContribute 5 resources");
        contributeCustom.put("lore", Arrays.asList(
                "",
                "   &7Click to contribute",
                "   &a5 &7resources to the piggy bank.",
                ""
        ));
        contributeCustom.put("slot", 24);
        contributeCustom.put("contribution_amount", 5);
        contributeCustom.put("economy", false);

        // Rotation for Contribute 5 Resources - uses materials
        Map<String, Object> rotationCustom = new HashMap<>();
        rotationCustom.put("rotate_material", true);
        // These 22 names are the same list, in the same order, as the iron tile's rotation in the
        // border menu, again written as a separate copy.
        rotationCustom.put("materials", Arrays.asList(
                "PHANTOM_MEMBRANE", "SHULKER_SHELL", "NAUTILUS_SHELL", "PRISMARINE_CRYSTALS", "PRISMARINE_SHARD",
                "SPONGE", "WET_SPONGE", "HONEYCOMB", "HONEY_BOTTLE", "BEE_NEST",
                "HEART_OF_THE_SEA", "TURTLE_EGG", "BRAIN_CORAL", "BUBBLE_CORAL", "FIRE_CORAL", "HORN_CORAL", "TUBE_CORAL",
                "KELP", "SEAGRASS", "SEA_PICKLE", "CONDUIT", "ELYTRA"
        ));
        // This is the only collective entry whose rotation holds both a materials list and an
        // amounts list; its six amounts are stored next to the base contribution_amount of 5.
        rotationCustom.put("amounts", Arrays.asList(1, 3, 5, 10, 15, 25));
        contributeCustom.put("rotation", rotationCustom);
        config.set("menus.collective_menu.items.contribute_custom", contributeCustom);
    }

    // Create a default GUI file if it doesn't exist
    private void createDefaultGUIFile(String guiFileName, String worldName) {
        // Follows the same steps as createDefaultCollectiveGUIFile but writes under the
        // menus.border_menu root, so the two kinds of file never share top-level keys.
        try {
            File file = new File(plugin.getDataFolder(), guiFileName);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();

                // Load the file into YamlConfiguration and add default structure
                YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
                config.set("menus.border_menu.title", "   &#58126b◂ &#721c8a&lBorder Expansion &#58126b▸");
                // Again four rows of nine; the border tiles below use slots 10, 13, 16, 22 and 31.
                config.set("menus.border_menu.size", 36); // Example size (can be modified)

                // Add default menu items
                addDefaultMenuItems(config, worldName);

                // Save the configuration file
                config.save(file);
                BorderPlus.logInfo("New GUI file created: " + guiFileName);
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Error creating GUI file: " + guiFileName);
            e.printStackTrace();
        }
    }

    // Adds default items to the menu with rotation logic
    private void addDefaultMenuItems(YamlConfiguration config, String worldName) {
        // Define Diamond Tile - rotates between specific materials
        Map<String, Object> diamondItem = new HashMap<>();
        diamondItem.put("material", "DIAMOND");
        // required_material and required_amount describe what the tile asks for; the lore is
        // separate text, so changing 100 or weight 500 here does not update the numbers the player
        // reads.
        diamondItem.put("required_material", "DIAMOND");
        diamondItem.put("economy", false);
        diamondItem.put("required_amount", 100);
        diamondItem.put("cost", 0.0);
        diamondItem.put("weight", 500);
        diamondItem.put("display_name", "&#7289DA &lDiamond Expansion");
        diamondItem.put("lore", Arrays.asList(
                "",
                "   &7Spend &b&l100 diamonds&7 to",
                "   &7increase the world border",
                "   &7by &b&l500 blocks",
                "",
                " &#168032⋅ &#32a852click &7- to expand the border",
                ""
        ));
        // Slots 10, 13 and 16 are columns 1, 4 and 7 of the second row, spacing the three material
        // tiles evenly.
        diamondItem.put("slot", 10);
        // The sound is written as the name of a Bukkit Sound constant in string form.
        diamondItem.put("sound", "BLOCK_ANVIL_LAND");

        // Rotation for Diamond - uses materials
        Map<String, Object> diamondRotation = new HashMap<>();
        diamondRotation.put("rotate_material", true);
        diamondRotation.put("materials", Arrays.asList(
                "NETHERITE_INGOT", "COAL", "REDSTONE", "LAPIS_LAZULI", "QUARTZ",
                "BLAZE_ROD", "GHAST_TEAR", "ENDER_PEARL", "NETHER_STAR", "ENCHANTED_GOLDEN_APPLE",
                "TOTEM_OF_UNDYING", "ELYTRA", "TRIDENT", "CONDUIT"
        ));
        diamondItem.put("rotation", diamondRotation);
        config.set("menus.border_menu.items.increase_diamond_20", diamondItem);

        // Define Gold Ingot Tile - increases border by 500 blocks
        Map<String, Object> goldItem = new HashMap<>();
        goldItem.put("material", "GOLD_INGOT");
        goldItem.put("required_material", "GOLD_INGOT");
        goldItem.put("economy", false);
        goldItem.put("required_amount", 50);
        goldItem.put("cost", 0.0);
        goldItem.put("weight", 500);
        goldItem.put("display_name", "&#7289DA &lGold Expansion");
        goldItem.put("lore", Arrays.asList(
                "",
                "   &7Spend &6&l50 gold ingots&7 to",
                "   &7increase the world border",
                "   &7by &6&l500 blocks",
                "",
                " &#168032⋅ &#32a852click &7- to expand the border",
                ""
        ));
        goldItem.put("slot", 13);
        goldItem.put("sound", "ENTITY_PLAYER_LEVELUP");

        // Rotation for Gold - uses amounts (centre item)
        Map<String, Object> goldRotation = new HashMap<>();
        goldRotation.put("rotate_material", false);
        // Gold is the only border tile whose rotation lists amounts rather than materials or
        // costs; the values are written as integers.
        goldRotation.put("amounts", Arrays.asList(500, 750, 1000, 1500, 2000));
        goldItem.put("rotation", goldRotation);
        config.set("menus.border_menu.items.increase_gold_50", goldItem);

        // Define Iron Ingot Tile - rotates between specific materials
        Map<String, Object> ironItem = new HashMap<>();
        ironItem.put("material", "IRON_INGOT");
        ironItem.put("required_material", "IRON_INGOT");
        ironItem.put("economy", false);
        ironItem.put("required_amount", 100);
        ironItem.put("cost", 0.0);
        ironItem.put("weight", 500);
        ironItem.put("display_name", "&f&lIron Expansion");
        ironItem.put("lore", Arrays.asList(
                "",
                "   &7Spend &f&l100 iron ingots&7 to",
                "   &7increase the world border",
                "   &7by &f&l100 blocks",
                "",
                " &#168032⋅ &#32a852click &7- to expand the border",
                ""
        ));
        ironItem.put("slot", 16);
        ironItem.put("sound", "ENTITY_EXPERIENCE_ORB_PICKUP");

        // Rotation for Iron - uses materials
        Map<String, Object> ironRotation = new HashMap<>();
        ironRotation.put("rotate_material", true);
        // The same 22 materials as the collective menu's five-resource entry, kept as a separate
        // list.
        ironRotation.put("materials", Arrays.asList(
         "PHANTOM_MEMBRANE",
                "SHULKER_SHELL",
                "NAUTILUS_SHELL",
                "PRISMARINE_CRYSTALS",
                "PRISMARINE_SHARD",
                "SPONGE",
                "WET_SPONGE",
                "HONEYCOMB",
                "HONEY_BOTTLE",
                "BEE_NEST",
                "HEART_OF_THE_SEA",
                "TURTLE_EGG",
                "BRAIN_CORAL",
                "BUBBLE_CORAL",
                "FIRE_CORAL",
                "HORN_CORAL",
                "TUBE_CORAL",
                "KELP",
                "SEAGRASS",
                "SEA_PICKLE",
                "CONDUIT",
                "ELYTRA"
        ));
        ironItem.put("rotation", ironRotation);
        config.set("menus.border_menu.items.increase_iron_100", ironItem);

        // Define Emerald Tile - Economy mode, increases border by 1000 blocks
        Map<String, Object> emeraldItem = new HashMap<>();
        emeraldItem.put("material", "EMERALD");
        emeraldItem.put("required_material", "EMERALD");
        // Even though it has economy true and a cost, this tile still writes required_material and
        // required_amount, so it has the same keys as the material tiles.
        emeraldItem.put("economy", true);
        emeraldItem.put("required_amount", 1000);
        emeraldItem.put("cost", 1000.0); // Example cost (adjustable via config)
        emeraldItem.put("weight", 1000); // Adds weight for economy purchase
        emeraldItem.put("display_name", "&a&lEmerald Border Expansion");
        emeraldItem.put("lore", Arrays.asList(
                "",
                "   &7Spend &61000 coins&7 to",
                "   &7increase the world border",
                "   &7by &a&l1000 blocks",
                "",
                " &#168032⋅ &#32a852click &7- to expand the border",
                ""
        ));
        emeraldItem.put("slot", 31);
        emeraldItem.put("sound", "BLOCK_GRASS_BREAK");

        // Rotation for Emerald - uses costs
        Map<String, Object> emeraldRotation = new HashMap<>();
        emeraldRotation.put("rotate_material", false);
        // The five costs start at the base cost of 1000.0 and rise from there.
        emeraldRotation.put("costs", Arrays.asList(1000.0, 2500.0, 5000.0, 10000.0, 25000.0));
        emeraldItem.put("rotation", emeraldRotation);
        config.set("menus.border_menu.items.increase_economy_1000", emeraldItem);

        // Define XP Level Tile - uses XP levels instead of materials
        Map<String, Object> xpItem = new HashMap<>();
        // This tile writes no required_material, required_amount, cost or rotation keys. It is the
        // only border tile without them, and it relies on use_xp_levels and xp_cost instead.
        xpItem.put("material", "EXPERIENCE_BOTTLE");
        xpItem.put("economy", false);
        xpItem.put("use_xp_levels", true);
        xpItem.put("xp_cost", 5); // Default cost is 5 XP levels
        xpItem.put("weight", 100); // Lower weight for XP levels
        xpItem.put("display_name", "&a&lXP Level Expansion");
        xpItem.put("lore", Arrays.asList(
                "",
                "   &7Spend &a&l5 XP levels&7 to",
                "   &7increase the world border",
                "   &7by &a&l100 blocks",
                "   &7(uses your experience bar)",
                "",
                " &#168032⋅ &#32a852click &7- to expand the border",
                ""
        ));
        // Row 2, column 4: it shares the centre column with the gold tile at 13 and the emerald
        // tile at 31.
        xpItem.put("slot", 22);
        xpItem.put("sound", "ENTITY_PLAYER_LEVELUP");
        config.set("menus.border_menu.items.increase_xp_5", xpItem);
    }
}
