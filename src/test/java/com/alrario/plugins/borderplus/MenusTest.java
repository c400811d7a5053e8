/*
 * Plays through purchases and contributions in the border and collective menus, using clicks on
 * raw inventory slots. Each check reads the printed inventory, money, border size, placeholders
 * and broadcasts. start optionally edits config.yml. It then brings in two operators and sets both
 * the overworld and nether borders to 1000, so that growth of the dependent nether can be
 * measured.
 */
package com.alrario.plugins.borderplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenusTest {
    @TempDir
    File folder;

    private ConsoleRun start(String... configReplacements) throws Exception {
        ConsoleRun.config(folder, configReplacements);
        ConsoleRun server = new ConsoleRun(folder, "PlaceholderAPI", "Vault");
        server.run("join p1", "join p2", "op p1", "op p2", "border world 1000", "border world_nether 1000");
        return server;
    }

    @Test
    void buyingWithItemsXpOrMoneyGrowsTheWorldAndItsDependant() throws Exception {
        ConsoleRun server = start();
        // 100 diamonds pay for the tile at slot 10; all of them are taken and the menu closes.
        String bought = server.run("as p1 /borderplus open world", "give p1 DIAMOND 100", "click p1 10", "show p1", "inv p1");
        assertTrue(bought.contains("[p1] 100 items were taken") && bought.contains("menu] none open"), bought);
        assertTrue(bought.contains("items: none"), bought);
        // The expansion and its broadcast come only after the delay, so 220 ticks are run first.
        String told = server.run("tick 220");
        // 1000 + 500 = 1500 wide, so the bounds are half of that on each side: -750 to 750.
        assertTrue(told.contains("[p2] p1 expanded Overworld by 500 blocks! New bounds: X -750.00 to 750.00"), told);
        // The nether grows by 500 / 8 = 62.5, giving 1062.5 wide and bounds of ±531.25.
        assertTrue(told.contains("Nether: X -531.25 to 531.25"), told);
        assertTrue(told.contains("[p2 title] The border has grown! / Overworld +500 blocks"), told);
        assertTrue(told.contains("[p2 sound] BLOCK_ANVIL_LAND"), told);
        assertEquals("[p1 papi] 500 1 p1", server.run("papi p1 %borderplus_player_blocks% %borderplus_player_rank% "
                + "%borderplus_top_block_nick_1%").trim());

        // 7 levels minus the 5 charged at slot 22 leaves level 2, and 5000 minus 1000 at slot 31
        // leaves 4000. The menu is reopened before each click because a purchase closes it.
        server.run("xp p1 7", "as p1 /borderplus open world", "click p1 22", "money p1 5000", "as p1 /borderplus open world", "click p1 31");
        assertTrue(server.run("inv p1", "border world").contains("level 2; money 4000.0"));
        // The two purchases take world from 1500 to 2600, adding 1100, so p1's total becomes 500 +
        // 1100 = 1600.
        assertTrue(server.run("tick 220", "border world").contains("[border world] 2600.0"));
        assertTrue(server.run("papi p1 %borderplus_player_blocks%").contains("1600"));
    }

    @Test
    void refusedPurchasesTakeNothing() throws Exception {
        ConsoleRun server = start();
        // 99 diamonds is one short, and each refusal states what it needs.
        String refused = server.run("as p1 /borderplus open world", "give p1 DIAMOND 99", "click p1 10", "click p1 22", "click p1 31");
        assertTrue(refused.contains("You need 100 x DIAMOND") && refused.contains("You need 5 XP levels")
                && refused.contains("You need 1000.0 coins"), refused);
        // 19600 + 500 would go past the 20000 maximum. The full 100 diamonds (64 + 36) stay with
        // the player.
        String tooBig = server.run("border world 19600", "give p1 DIAMOND 1", "click p1 10", "inv p1");
        assertTrue(tooBig.contains("cannot grow past this world's maximum size"), tooBig);
        assertTrue(tooBig.contains("DIAMOND x64, DIAMOND x36"), tooBig);
        assertTrue(server.run("tick 220", "border world").contains("[border world] 19600.0"));

        // Raw slot 37 is slot 10 of the player's own inventory, below the menu's diamond tile.
        server.console.getServer().getPlayer("p1").getInventory().setItem(10, new ItemStack(Material.STONE, 1));
        // The border is reset first. A click in the player's own inventory is cancelled and takes
        // nothing, so the stone stays too.
        String ownSlot = server.run("border world 1000", "click p1 37", "inv p1");
        assertTrue(ownSlot.contains("slot 37 cancelled") && ownSlot.contains("DIAMOND x64, DIAMOND x36, STONE x1"), ownSlot);
    }

    @Test
    void itemsAreTakenAcrossPartialStacks() throws Exception {
        ConsoleRun server = start();
        Inventory inventory = server.console.getServer().getPlayer("p1").getInventory();
        inventory.setItem(0, new ItemStack(Material.DIAMOND, 16));
        inventory.setItem(1, new ItemStack(Material.GOLD_INGOT, 5));
        inventory.setItem(2, new ItemStack(Material.DIAMOND, 64));
        inventory.setItem(3, new ItemStack(Material.DIAMOND, 40));
        // 16 + 64 + 40 = 120 diamonds. The first two stacks and 20 from the third make up the 100,
        // leaving 20 diamonds with the gold untouched.
        assertTrue(server.run("as p1 /borderplus open world", "click p1 10", "inv p1").contains("items: GOLD_INGOT x5, DIAMOND x20"));
    }

    @Test
    void commandTilesRunTheirLinesAndDecorationDoesNothing() throws Exception {
        // greet runs a message, a console command and a player command. frame only fills slots 1
        // and 2.
        ConsoleRun.write(folder, "gui_world.yml", "menus:\n  border_menu:\n    title: Shop\n    size: 9\n    items:\n"
                + "      greet:\n        material: PAPER\n        slot: 0\n        commands:\n"
                + "        - '[MESSAGE] &aHello there'\n        - 'console: borderplus reload'\n"
                + "        - 'player: /borderplus change 7 world'\n"
                + "      frame:\n        material: GRAY_STAINED_GLASS_PANE\n        slots: '1-2'\n");
        ConsoleRun server = start();
        String ran = server.run("as p1 /borderplus open world", "click p1 0", "border world");
        assertTrue(ran.contains("[p1] Hello there") && ran.contains("BorderPlus has been reloaded")
                && ran.contains("[p1] The border of world was changed by 7.0"), ran);
        assertTrue(ran.contains("[border world] 1007.0"), ran);
        // Slot 2 lies inside the "1-2" range, so the click is only cancelled.
        assertEquals("[p1 click] slot 2 cancelled", server.run("click p1 2").trim());
    }

    @Test
    void collectiveMenuShowsTheProgress() throws Exception {
        ConsoleRun server = start();
        String menu = server.run("as p1 /borderplus collective world", "show p1");
        assertTrue(menu.contains("Contributed: 0%") && menu.contains("[||||||||||||||||||||] 0%"), menu);
        assertTrue(menu.contains("1st place: No data") && menu.contains("Your contribution: 0"), menu);
        // The nether has no collective menu.
        assertTrue(server.run("as p2 /borderplus collective world_nether").contains("No menu was found"));
    }

    @Test
    void contributionsCountUntilTheGoalGrowsTheWorldsAndStartsAgain() throws Exception {
        // The goal is cut from 1000 to 150 so that two money contributions fill it.
        ConsoleRun server = start("      collective_goal: 1000", "      collective_goal: 150");
        server.run("as p2 /borderplus collective world", "as p1 /borderplus collective world");
        // One iron is taken from the three and all 5 levels are used up. Slot 24 is refused
        // because it asks for 5 diamonds.
        String paid = server.run("give p1 IRON_INGOT 3", "click p1 20", "xp p1 5", "click p1 22", "click p1 24", "inv p1");
        assertTrue(paid.contains("You need 5 x DIAMOND") && paid.contains("items: IRON_INGOT x2; level 0"), paid);
        // The contributions so far add up to 6, and 6 / 150 is 4%.
        assertTrue(server.run("show p2").contains("Contributed: 4%"));
        assertTrue(server.run("show p1").contains("Your contribution: 6"));

        // Two clicks at slot 31 add 100 each, taking the 6 past the goal of 150. world grows by
        // 100 and the nether by 100 / 8 = 12.5.
        String full = server.run("money p1 300", "click p1 31", "click p1 31", "tick 220", "border world", "border world_nether");
        assertTrue(full.contains("[p2] The piggy bank is full! Overworld grew by 100 blocks (last contribution by p1)"), full);
        assertTrue(full.contains("[p2 title] The border has grown!"), full);
        assertTrue(full.contains("[border world] 1100.0") && full.contains("[border world_nether] 1012.5"), full);
        String progress = "papi p1 %borderplus_collective_progress_world% %borderplus_collective_player_contribution_world%";
        // Once the goal is reached, the progress and each contribution start again from zero.
        assertEquals("[p1 papi] 0 0", server.run(progress).trim());
        // One more 100 gives 100 / 150, which is shown as 66.
        assertTrue(server.run("click p1 31", progress).contains("[p1 papi] 66 100"));
        // Raw slot 47 is slot 20 of the player's own inventory, below the menu's iron tile.
        server.console.getServer().getPlayer("p1").getInventory().setItem(20, new ItemStack(Material.STONE, 1));
        // A click in the player's own inventory adds nothing to the collective.
        assertTrue(server.run("click p1 47", progress).contains("[p1 papi] 66 100"));
    }
}
