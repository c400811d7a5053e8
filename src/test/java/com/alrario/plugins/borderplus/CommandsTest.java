/*
 * Drives the /borderplus command through console lines and checks the text each line prints.
 * Before every test a fresh server in a temporary folder loads PlaceholderAPI and Vault. Two
 * players join, only p1 is made operator, and the world border is set to 1000. The tests cover
 * opening a menu, changing the border, reloading edited files and tab completion.
 */
package com.alrario.plugins.borderplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    @TempDir
    File folder;
    /**
     * Rebuilt before every test, so no border size, file or player state carries over between
     * tests.
     */
    ConsoleRun server;

    @BeforeEach
    void start() throws Exception {
        server = new ConsoleRun(folder, "PlaceholderAPI", "Vault");
        // p2 is left without operator rights so that the permission refusals can be checked.
        server.run("join p1", "join p2", "op p1", "border world 1000");
    }

    @Test
    void openShowsTheWorldsMenuWithPlaceholdersSet() throws Exception {
        // The custom menu is written before the reload so that the reload reads it instead of the
        // default file. Placeholders are placed in the title, the item name and the lore.
        ConsoleRun.write(folder, "gui_world.yml", "menus:\n  border_menu:\n    title: Border of %borderplus_world_name%\n"
                + "    size: 9\n    items:\n      info:\n        material: PAPER\n        slot: 4\n"
                + "        display_name: '&eSize %borderplus_world_current_size_world%'\n        lore: ['Rank %borderplus_player_rank%']\n");
        server.run("/borderplus reload");
        String menu = server.run("as p1 /borderplus open world", "show p1");
        // The &e colour code no longer shows in the printed name, and the size placeholder is
        // resolved to 1000.0.
        assertTrue(menu.contains("4: PAPER x1 \"Size 1000.0\""), menu);
        assertTrue(menu.contains("| Rank Not ranked"), menu);

        assertTrue(server.run("as p2 /borderplus open world").contains("[p2] You do not have permission"));
        String noWorld = server.run("as p1 /borderplus open");
        // A missing world prints the usage line and the list of subcommands to the player.
        assertTrue(noWorld.contains("Usage: /borderplus open <world>") && noWorld.contains("[p1] /borderplus <open|"), noWorld);
        assertTrue(server.run("as p1 /borderplus open world_the_end").contains("No menu was found for world world_the_end"));
        // The console is refused because it is not a player.
        assertTrue(server.run("/borderplus open world").contains("Only players can use this command"));
        String bare = server.run("as p1 /borderplus");
        assertTrue(bare.contains("[p1] Usage: /borderplus <open") && bare.contains("[p1] /borderplus <open|"), bare);
    }

    @Test
    void changeGrowsOrShrinksTheBorderAndChecksItsNumber() {
        // The amount may come before the world name; -200 shrinks the border from 1000 to 800.
        assertTrue(server.run("as p1 /borderplus change -200 world").contains("border of world was changed by -200.0"));
        // World first, then amount: 800 + 500 = 1300.
        assertTrue(server.run("as p1 /borderplus change world 500", "border world").contains("[border world] 1300.0"));
        // With no world given, world is still the one changed: 1300 + 1.5 = 1301.5.
        assertTrue(server.run("as p1 /borderplus change 1.5", "border world").contains("[border world] 1301.5"));
        // Each of these forms is rejected: a point without digits on both sides, more than one
        // point, a bare sign, a leading plus, or words.
        for (String bad : new String[]{".5", "5.", "1.2.3", "-", "+5", "five"}) {
            assertTrue(server.run("as p1 /borderplus change " + bad).contains("Please give a valid number"), bad);
        }
        assertTrue(server.run("as p1 /borderplus change 5 nowhere").contains("That world does not exist"));
        assertTrue(server.run("as p1 /borderplus change 5 world 3").contains("Usage: /borderplus change"));
        assertTrue(server.run("as p2 /borderplus change 5").contains("You do not have permission"));
        // None of the refused or failed commands moved the border away from 1301.5.
        assertTrue(server.run("border world").contains("[border world] 1301.5"));
    }

    @Test
    void reloadReadsEditedMessagesAndMenus() throws Exception {
        // The new messages.yml holds only reload_complete, so every other key falls back to
        // "Message not found".
        ConsoleRun.write(folder, "messages.yml", "reload_complete: '&aFresh texts'\n");
        // This reads the default menu file that the server wrote at start, which contains the
        // title "Border Expansion".
        String gui = new String(java.nio.file.Files.readAllBytes(new File(server.dataFolder, "gui_world.yml").toPath()));
        ConsoleRun.write(folder, "gui_world.yml", gui.replace("Border Expansion", "Edited Title"));
        assertTrue(server.run("/borderplus reload").contains("Fresh texts"));
        assertTrue(server.run("as p1 /borderplus open world", "show p1").contains("Edited Title"));
        // p2 lacks permission, and the no_permission text is gone from the edited file, so the
        // fallback text appears.
        assertTrue(server.run("as p2 /borderplus reload").contains("[p2] Message not found: no_permission"));
    }

    @Test
    void tabCompletesSubcommandsWorldsAndGuiFiles() {
        // The trailing space makes the last word empty, so all six subcommands are offered.
        assertTrue(server.run("tab p1 /borderplus ").contains("[p1 tab] change, collective, guistatus, open, reload, rotategui"));
        assertTrue(server.run("tab p1 /borderplus open ").contains("[p1 tab] world, world_nether"));
        assertTrue(server.run("tab p1 /borderplus rotategui world ").contains("[p1 tab] collective_world.yml, gui_world.yml"));
        // Exact match: "r" leaves only the two subcommands that begin with it.
        assertEquals("[p1 tab] reload, rotategui", server.run("tab p1 /borderplus r").trim());
    }
}
