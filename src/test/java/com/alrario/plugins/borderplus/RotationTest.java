/*
 * Checks the rotation of GUI offers. A rotation draws new values from an item's lists, stores them
 * in rotation_storage.yml, writes them into the GUI file and the loaded menu, and tells the
 * players in the affected world. Stored rotations and the time of the last rotation are read back
 * at a later start. p1 stands in the overworld and p2 in the nether, so the tests can see who is
 * told about each rotation.
 */
package com.alrario.plugins.borderplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RotationTest {
    /**
     * YAML path of the diamond tile at slot 10 in the default gui_world.yml.
     */
    private static final String DIAMOND_TILE = "menus.border_menu.items.increase_diamond_20.";
    @TempDir
    File folder;

    private static ConsoleRun start(File folder, String... configReplacements) throws Exception {
        ConsoleRun.config(folder, configReplacements);
        ConsoleRun server = new ConsoleRun(folder, "PlaceholderAPI", "Vault");
        server.run("join p1", "op p1", "join p2 world_nether");
        return server;
    }

    /**
     * Copies the stored rotation so that the comparison still holds after the server stops.
     */
    private static Map<String, Object> stored(ConsoleRun server, String world, String gui) {
        return new HashMap<>(server.plugin().getGUIRotationManager().getCurrentRotations(world, gui));
    }

    @Test
    void rotateGuiDrawsStoresWritesAndShowsNewMaterials() throws Exception {
        ConsoleRun server = start(folder);
        // With no file named, the rotation applies to gui_world.yml.
        String rotated = server.run("as p1 /borderplus open world", "/borderplus rotategui world", "show p1");
        assertTrue(rotated.contains("[p1] The offers of gui_world.yml in Overworld were rotated."), rotated);
        // p2 is in the nether and is not told about an overworld rotation.
        assertFalse(rotated.contains("[p2] The offers"), rotated);
        String drawn = (String) stored(server, "world", "gui_world.yml").get(DIAMOND_TILE + "material");
        assertTrue(rotated.contains("10: " + drawn + " x1 \" Diamond Expansion\""), rotated);
        // The drawn material is written back into the GUI file as the required material as well.
        assertEquals(drawn, YamlConfiguration.loadConfiguration(new File(server.dataFolder, "gui_world.yml"))
                .getString(DIAMOND_TILE + "required_material"));
        // With "." as the path separator, the file name gui_world.yml nests as gui_world → yml in
        // the storage file.
        assertEquals(drawn, YamlConfiguration.loadConfiguration(new File(server.dataFolder, "rotation_storage.yml"))
                .getString("rotations.world.gui_world.yml." + DIAMOND_TILE + "material"));
        assertEquals(Material.valueOf(drawn), server.plugin().getGUIConfig().getWorldGUI("world").getGUIItemBySlot(10).getRequiredMaterial());

        assertTrue(server.run("/borderplus rotategui world collective_world.yml").contains("offers of collective_world.yml"));
        assertFalse(stored(server, "world", "collective_world.yml").isEmpty());
        assertTrue(server.run("/borderplus rotategui nowhere").contains("That world does not exist"));
        assertTrue(server.run("/borderplus rotategui world_the_end").contains("World world_the_end has no BorderPlus settings"));
    }

    @Test
    void storedRotationsAndTheirTimeComeBackAtTheStart() throws Exception {
        // The last rotation was 100 s ago, so the default 300 s interval leaves 200 s, which is 3
        // min 20 s. The test also accepts 19 s in case a second passes during the run.
        long hundredSecondsAgo = System.currentTimeMillis() / 1000L - 100;
        ConsoleRun.write(folder, "rotation_storage.yml", "rotations:\n  world:\n    gui_world:\n      yml:\n"
                + "        menus:\n          border_menu:\n            items:\n              increase_diamond_20:\n"
                + "                material: COAL\nlast_rotation:\n  world:\n    gui_world:\n      yml: " + hundredSecondsAgo + "\n");
        ConsoleRun server = start(folder);
        String status = server.run("/borderplus guistatus world");
        assertTrue(status.contains("gui_world.yml") && status.contains("collective_world.yml"), status);
        assertTrue(status.contains(DIAMOND_TILE + "material = §fCOAL"), status);
        assertTrue(status.matches("(?s).*Next rotation in 3 min (19|20) s.*"), status);
        assertTrue(server.run("as p1 /borderplus open world", "show p1").contains("10: COAL x1"));
    }

    @Test
    void rotationsOfAGuiFileWithoutExtensionComeBackAtTheStart() throws Exception {
        // Renames the configured GUI file so that its name has no extension and therefore no dot.
        ConsoleRun server = start(folder, "gui: gui_world.yml", "gui: gui_world");
        server.run("/borderplus rotategui world gui_world");
        Map<String, Object> drawn = stored(server, "world", "gui_world");
        server.run("stop");
        assertEquals(drawn, stored(new ConsoleRun(folder, "PlaceholderAPI", "Vault"), "world", "gui_world"));
    }

    @Test
    void automaticRotationTellsTheWorldsPlayersAndARestartDrawsNothingNew() throws Exception {
        // An interval of 0 makes a rotation due at once, so the first tick rotates every GUI.
        ConsoleRun server = start(folder, "interval_seconds: 300", "interval_seconds: 0");
        assertTrue(server.run("/borderplus guistatus world").contains("Next rotation: soon"));
        String told = server.run("tick 1");
        assertTrue(told.contains("[p1] The offers of gui_world.yml in Overworld have changed.")
                && told.contains("[p1] The offers of collective_world.yml in Overworld have changed.")
                && told.contains("[p2] The offers of gui_world_nether.yml in Nether have changed."), told);
        assertFalse(told.contains("[p2] The offers of gui_world.yml"), told);
        Map<String, Object> drawn = stored(server, "world", "gui_world.yml");
        server.run("stop");

        // The file is edited while the server is stopped. The restart must reapply the stored draw
        // over STONE rather than draw a new one.
        File guiFile = new File(server.dataFolder, "gui_world.yml");
        YamlConfiguration gui = YamlConfiguration.loadConfiguration(guiFile);
        gui.set(DIAMOND_TILE + "material", "STONE");
        gui.save(guiFile);
        ConsoleRun again = new ConsoleRun(folder, "PlaceholderAPI", "Vault");
        assertEquals(drawn, stored(again, "world", "gui_world.yml"));
        assertEquals(drawn.get(DIAMOND_TILE + "material"), YamlConfiguration.loadConfiguration(guiFile).getString(DIAMOND_TILE + "material"));
    }

    @Test
    void notificationSwitchesPickWhichRotationsAreTold() throws Exception {
        String collectiveOnly = start(new File(folder, "collective"), "interval_seconds: 300", "interval_seconds: 0",
                "collective_only: false", "collective_only: true").run("tick 1");
        assertTrue(collectiveOnly.contains("[p1] The offers of collective_world.yml"), collectiveOnly);
        assertFalse(collectiveOnly.contains("[p1] The offers of gui_world.yml") || collectiveOnly.contains("[p2]"), collectiveOnly);
        String worldOnly = start(new File(folder, "world"), "interval_seconds: 300", "interval_seconds: 0",
                "world_only: false", "world_only: true").run("tick 1");
        assertTrue(worldOnly.contains("[p1] The offers of gui_world.yml") && worldOnly.contains("[p2] The offers"), worldOnly);
        assertFalse(worldOnly.contains("The offers of collective_world.yml"), worldOnly);
    }

    @Test
    void rotationDrawsOnlyFromTheListsAnItemHas() throws Exception {
        // mat rotates both of its material keys. fixed has a materials list but no rotate_material
        // flag. amount sets its contribution amount and weight to 7. plain has no rotation and so
        // is not stored.
        ConsoleRun.write(folder, "gui_world.yml", "menus:\n  border_menu:\n    size: 9\n    items:\n"
                + "      mat: {material: DIAMOND, required_material: DIAMOND, weight: 5, slot: 0, rotation: {rotate_material: true, materials: [COAL]}}\n"
                + "      fixed: {material: STONE, required_material: STONE, weight: 5, slot: 1, rotation: {materials: [COAL]}}\n"
                + "      amount: {material: GOLD_INGOT, weight: 5, slot: 2, rotation: {amounts: [7]}}\n"
                + "      cost: {material: EMERALD, economy: true, cost: 1.0, weight: 5, slot: 3, rotation: {costs: [25.5]}}\n"
                + "      xp: {material: EXPERIENCE_BOTTLE, use_xp_levels: true, xp_cost: 1, weight: 5, slot: 4, rotation: {xp_costs: [9]}}\n"
                + "      plain: {material: PAPER, slot: 5}\n");
        ConsoleRun server = start(folder);
        server.run("/borderplus rotategui world");
        String item = "menus.border_menu.items.";
        assertEquals(Map.of(item + "mat.material", "COAL", item + "mat.required_material", "COAL",
                item + "amount.contribution_amount", 7, item + "amount.weight", 7, item + "cost.cost", 25.5,
                item + "xp.xp_cost", 9), stored(server, "world", "gui_world.yml"));
        // The drawn xp cost of 9 also reaches the item loaded at slot 4.
        assertEquals(9, server.plugin().getGUIConfig().getWorldGUI("world").getGUIItemBySlot(4).getXpCost());
    }
}
