package com.alrario.plugins.borderplus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrario.plugins.borderplus.config.BorderConfig;
import com.alrario.plugins.borderplus.db.SQLiteManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    /**
     * JUnit gives each test its own empty folder, so no files or database rows carry over between
     * tests.
     */
    @TempDir
    File folder;

    @Test
    void ratiosAndDependantWorldsAreReadFromTheConfig() throws Exception {
        ConsoleRun.config(folder, "      collective_goal: 1000\n", "      collective_goal: 1000\n      expand_worlds:\n"
                + "        world_nether: 1.8\n        world_the_end: 0.5\n        world: 1.5\n        other_world: 2\n",
                "      depends_on: world\n", "      depends_on: world\n      automatically_expand_worlds: [world_the_end, world_nether]\n"
                + "    world_the_end:\n      gui: gui_end.yml\n      depends_on: world_nether\n");
        BorderConfig config = new ConsoleRun(folder, "PlaceholderAPI").plugin().getBorderConfig();

        // World's own entry is not expected back, and world_nether is expected as 0.125 rather
        // than the 1.8 written, so the value read is not simply the YAML entry.
        Map<String, Double> fromWorld = Map.of("world_nether", 0.125, "world_the_end", 0.5, "other_world", 2.0);
        assertEquals(fromWorld, config.getWorldSettings("world").getExpandWorlds());
        // A HashMap is needed because Map.of rejects null values, and world_the_end is expected
        // with a null ratio under world_nether.
        Map<String, Double> fromNether = new HashMap<>();
        fromNether.put("world_the_end", null);
        assertEquals(fromNether, config.getWorldSettings("world_nether").getExpandWorlds());
        // Copying into a HashSet makes the assertion ignore the order of the returned list.
        assertEquals(Set.of("world_nether", "world_the_end", "other_world"), new HashSet<>(config.getWorldsDependingOn("world")));
        assertEquals(List.of("world_the_end"), config.getWorldsDependingOn("world_nether"));
    }

    @Test
    void slotListsTakeRangesListsAndSkipReversedRanges() throws Exception {
        ConsoleRun.write(folder, "gui_world.yml", "menus:\n  border_menu:\n    size: 27\n    items:\n"
                + "      row:\n        material: STONE\n        slots: '0-8, 17'\n"
                + "      pair:\n        material: DIRT\n        slots: [20, '22-23']\n"
                + "      reversed:\n        material: PAPER\n        slots: '8-6'\n");
        ConsoleRun server = new ConsoleRun(folder, "PlaceholderAPI");
        Set<Integer> slots = new TreeSet<>(server.plugin().getGUIConfig().getWorldGUI("world").getSlotToGUIItemMap().keySet());
        // 0-8 gives nine slots and 17 one more, and 20 plus 22-23 give three, so thirteen are
        // expected; PAPER's 8-6 may add no slot outside these.
        assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 17, 20, 22, 23), slots);
    }

    @Test
    void donationsKeepRunningTotalsRanksWithTiesAndTopLists() throws Exception {
        ConsoleRun server = new ConsoleRun(folder, "PlaceholderAPI");
        server.run("join a", "join b", "join c");
        Player a = server.console.getServer().getPlayer("a");
        Player b = server.console.getServer().getPlayer("b");
        Player c = server.console.getServer().getPlayer("c");
        SQLiteManager db = server.plugin().getSQLiteManager();
        // a ends at 10 + 20 = 30 blocks, while b and c have 20 each.
        db.updateDonation(a, 10);
        db.updateDonation(a, 20);
        db.updateDonation(b, 20);
        db.updateDonation(c, 20);
        assertEquals(30, db.getPlayerBlocks("a"));
        // Tied players both get rank 3, as if counting everyone with at least their total, rather
        // than 2; a name with no row gives -1.
        assertEquals(List.of(1, 3, 3, -1), List.of(db.getPlayerRank("a"), db.getPlayerRank("b"), db.getPlayerRank("c"),
                db.getPlayerRank("nobody")));
        assertEquals("a", db.getTopDonorName(1));
        // Only three donors exist, so position 4 yields the "No data" text.
        assertEquals("No data", db.getTopDonorName(4));

        db.updateCollectiveContribution(b, "world", 5);
        db.updateCollectiveContribution(a, "world", 3);
        db.updateCollectiveContribution(a, "world_nether", 4);
        // Per world: b's 5 comes before a's 3, and a's 4 in world_nether is not counted.
        assertEquals(List.of(Map.entry("b", 5), Map.entry("a", 3)), db.getTopContributors("world", 5));
        // Across worlds a sums 3 + 4 = 7 and outranks b's 5; the overall total is 5 + 3 + 4 = 12.
        assertEquals(List.of(Map.entry("a", 7)), db.getTopContributors(1));
        assertEquals(12, db.getTotalContributed());
        // Only world's rows are cleared: world's total and b's share drop to 0, while a keeps the
        // 4 from world_nether.
        db.resetCollectiveContributions("world");
        assertEquals(List.of(0, 0, 4), List.of(db.getTotalContributed("world"), db.getPlayerContribution("b", "world"),
                db.getPlayerContribution("a")));
    }

    @Test
    void aCollectiveWriteRefusedByALockedDatabaseLeavesLaterWritesCommitted() throws Exception {
        ConsoleRun server = new ConsoleRun(folder, "PlaceholderAPI");
        server.run("join a");
        Player a = server.console.getServer().getPlayer("a");
        SQLiteManager db = server.plugin().getSQLiteManager();
        try (Connection other = DriverManager.getConnection("jdbc:sqlite:" + server.dataFolder + "/donations.db");
             Statement statement = other.createStatement()) {
            // BEGIN IMMEDIATE takes SQLite's write lock on the second connection, so the plug-in's
            // next write is refused; the call must still return, since nothing here catches an
            // exception.
            statement.execute("BEGIN IMMEDIATE");
            db.updateCollectiveContribution(a, "world", 5);
            // After the lock is released, the other connection must see the later donation, which
            // proves it was committed and not left in an open transaction.
            statement.execute("ROLLBACK");
            db.updateDonation(a, 10);
            assertEquals(10, blocksSeenBy(statement));

            statement.execute("BEGIN IMMEDIATE");
            // The same check for a refused reset: the donation after it must bring a's committed
            // total from 10 to 20.
            db.resetCollectiveContributions("world");
            statement.execute("ROLLBACK");
            db.updateDonation(a, 10);
            assertEquals(20, blocksSeenBy(statement));
        }
    }

    /**
     * Reads through the test's own connection, giving 0 when a has no row yet.
     */
    private static int blocksSeenBy(Statement statement) throws Exception {
        try (ResultSet rows = statement.executeQuery("SELECT total_blocks FROM donations WHERE player_name = 'a'")) {
            return rows.next() ? rows.getInt(1) : 0;
        }
    }
}
