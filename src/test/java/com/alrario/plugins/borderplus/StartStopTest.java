package com.alrario.plugins.borderplus;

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
        for (String file : new String[]{"config.yml", "messages.yml", "gui_world.yml", "collective_world.yml",
                "gui_world_nether.yml", "donations.db", "rotation_storage.yml"}) {
            assertTrue(new File(server.dataFolder, file).exists(), file);
        }
        for (String gui : new String[]{"world", "world_nether", "collective_world"}) {
            assertNotNull(server.plugin().getGUIConfig().getGuiMap().get(gui), gui);
        }
        assertTrue(server.run("join p1", "op p1", "as p1 /borderplus open world", "show p1").contains("DIAMOND"));

        server.run("stop");
        assertFalse(server.plugin().isEnabled());
    }

    @Test
    void stopEndsTheRotationTimer() throws Exception {
        ConsoleRun.config(folder, "interval_seconds: 300", "interval_seconds: 0");
        ConsoleRun server = new ConsoleRun(folder, "PlaceholderAPI");
        server.run("stop");
        assertFalse(server.run("tick 600").contains("Rotated"));
    }

    @Test
    void withoutPlaceholderApiDisablesItselfAndBuildsNothing() throws Exception {
        ConsoleRun server = new ConsoleRun(folder, "Vault");
        assertTrue(server.output().contains("Could not find PlaceholderAPI"));
        assertFalse(server.plugin().isEnabled());
        assertFalse(server.dataFolder.exists());
        assertTrue(server.run("/borderplus reload").contains("plugin is disabled"));
    }
}
