package com.alrario.plugins.borderplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {
    @TempDir
    File folder;

    @Test
    void enablesWithPlaceholderApiAndBuildsEachWorldsFiles() throws Exception {
        ConsoleRun server = new ConsoleRun(folder, "PlaceholderAPI", "Vault");
        assertTrue(server.output().contains("BorderPlus plugin successfully loaded"));
        assertTrue(server.output().contains("Vault economy connected successfully"));
        // Start-up must create all seven files, the SQLite database among them, although no test
        // writes them first.
        for (String file : new String[]{"config.yml", "messages.yml", "gui_world.yml", "collective_world.yml",
                "gui_world_nether.yml", "donations.db", "rotation_storage.yml"}) {
            assertTrue(new File(server.dataFolder, file).exists(), file);
        }
        for (String gui : new String[]{"world", "world_nether", "collective_world"}) {
            assertNotNull(server.plugin().getGUIConfig().getGuiMap().get(gui), gui);
        }
        // The op'd player opens world's menu, and the show output must mention DIAMOND.
        assertTrue(server.run("join p1", "op p1", "as p1 /borderplus open world", "show p1").contains("DIAMOND"));

        server.run("stop");
        assertFalse(server.plugin().isEnabled());
    }

    @Test
    void aGuiFileWithoutItemsOrWithAnUnknownSoundStillStarts() throws Exception {
        // A menu with a title but no size and no items must not stop start-up.
        ConsoleRun.write(folder, "gui_world.yml", "menus:\n  border_menu:\n    title: Empty\n");
        // ENTITY_PLAYER_LEVELUPP is not a Sound constant, yet its item must still load, so both
        // slots are expected.
        ConsoleRun.write(folder, "gui_world_nether.yml", "menus:\n  border_menu:\n    size: 9\n    items:\n"
                + "      typo: {material: DIAMOND, required_material: DIAMOND, weight: 5, slot: 0, sound: ENTITY_PLAYER_LEVELUPP}\n"
                + "      gold: {material: GOLD_INGOT, required_material: GOLD_INGOT, weight: 5, slot: 1}\n");
        ConsoleRun server = new ConsoleRun(folder, "PlaceholderAPI");
        assertTrue(server.output().contains("BorderPlus plugin successfully loaded"), server.output());
        assertEquals(2, server.plugin().getGUIConfig().getWorldGUI("world_nether").getSlotToGUIItemMap().size());
    }

    @Test
    void stopEndsTheRotationTimer() throws Exception {
        ConsoleRun.config(folder, "interval_seconds: 300", "interval_seconds: 0");
        ConsoleRun server = new ConsoleRun(folder, "PlaceholderAPI");
        server.run("stop");
        // After stop, 600 ticks pass and no output may mention Rotated.
        assertFalse(server.run("tick 600").contains("Rotated"));
    }

    @Test
    void withoutPlaceholderApiDisablesItselfAndBuildsNothing() throws Exception {
        ConsoleRun server = new ConsoleRun(folder, "Vault");
        assertTrue(server.output().contains("Could not find PlaceholderAPI"));
        assertFalse(server.plugin().isEnabled());
        // The plug-in disables itself before writing anything, so the data folder is never
        // created.
        assertFalse(server.dataFolder.exists());
        // The command stays registered, but the server refuses it because the plug-in is disabled.
        assertTrue(server.run("/borderplus reload").contains("plugin is disabled"));
    }
}
