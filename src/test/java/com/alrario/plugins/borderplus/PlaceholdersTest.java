/*
 * Checks the text each %borderplus_...% placeholder gives for p1. The donation and collective
 * figures are written straight into the database first, so the expected numbers can be traced. It
 * also covers unknown inputs, the progress bar, and the collective menu that displays that bar.
 */
package com.alrario.plugins.borderplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaceholdersTest {
    @TempDir
    File folder;

    @Test
    void answersEachPlaceholderForThePlayer() throws Exception {
        ConsoleRun server = new ConsoleRun(folder, "PlaceholderAPI", "Vault");
        server.run("join p1", "join p2", "border world 1000");
        Player p1 = server.console.getServer().getPlayer("p1");
        // 300 blocks donated, plus 1000 towards world's collective goal, which is 1000 by default.
        server.plugin().getSQLiteManager().updateDonation(p1, 300);
        server.plugin().getSQLiteManager().updateCollectiveContribution(p1, "world", 1000);

        // The maximum size 10000 is half of the 20000 diameter. 1000 of a 1000 goal is 100%
        // progress, with or without a world named.
        assertEquals("1000.0 20000 10000 Nether 100 50", papi(server, "world_current_size_world world_max_diameter_world "
                + "world_max_size_world world_display_name_world_nether collective_progress_world collective_progress"));
        assertEquals("1000 1000 p1 1000 No data 0", papi(server, "collective_player_contribution "
                + "collective_player_contribution_world collective_top_name_1 collective_top_amount_1 collective_top_name_2 "
                + "collective_top_amount_2"));
        // The radius is 300 / 2 = 150, and the zero-padded position 007 is read as 7.
        assertEquals("1 world 300 150 p1 300 7 150", papi(server, "player_rank world_name player_blocks player_radius "
                + "top_block_nick_1 top_block_rank_1 top_block_position_007 top_block_radius_1"));
        // A non-numeric position, an unknown identifier and an unknown world each give their own
        // answer; the unknown identifier is echoed back unchanged.
        assertEquals("Invalid position number %borderplus_no_such_thing% World not found",
                papi(server, "top_block_nick_x no_such_thing world_current_size_nowhere"));

        // A reached goal fills the whole 20-segment bar, and the collective menu asks for it by its full name.
        assertEquals("§7[" + "§a|".repeat(20) + "§7] §e100%", papi(server, "progress_bar_world"));
        String collectiveFile = Files.readString(new File(server.dataFolder, "collective_world.yml").toPath());
        assertTrue(collectiveFile.contains("%borderplus_progress_bar_world%")
                && collectiveFile.contains("%borderplus_collective_progress_world%"));
        // p1 is not yet an operator, so the menu is refused.
        assertTrue(server.run("as p1 /borderplus collective world").contains("permission"));
        server.run("op p1", "as p1 /borderplus collective world");
        assertTrue(server.run("show p1").contains("Contributed: 100%"));
    }

    /**
     * Wraps each space-separated identifier: "a b" becomes "%borderplus_a% %borderplus_b%". The
     * console's prefix is then removed from the reply.
     */
    private static String papi(ConsoleRun server, String identifiers) {
        String text = "%borderplus_" + String.join("% %borderplus_", identifiers.split(" ")) + "%";
        return server.run("papi p1 " + text).trim().replace("[p1 papi] ", "");
    }
}
