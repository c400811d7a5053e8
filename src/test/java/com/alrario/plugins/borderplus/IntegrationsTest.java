/*
 * Checks how the plugin works with other plugins and services. The chosen economy decides whether
 * Vault money or PlayerPoints pays for a menu tile. Heads in GUI files are built once HeadDatabase
 * or Skulls has loaded. The update check reads a local HTTP server. Metrics write their config at
 * start. Each server runs in its own subfolder of the temporary folder, so the configurations do
 * not mix.
 */
package com.alrario.plugins.borderplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntegrationsTest {
    /**
     * The texture head is written as a base64 material. The diamond tile at slot 4 can only rotate
     * to COAL, which makes the material after a rotation predictable.
     */
    private static final String HEADS = "menus:\n  border_menu:\n    size: 9\n    items:\n"
            + "      textured: {material: base64-dGV4dHVyZQ==, slot: 0, display_name: Textured}\n"
            + "      coin: {material: DIAMOND, required_material: DIAMOND, required_amount: 1, weight: 5, slot: 4, "
            + "rotation: {rotate_material: true, materials: [COAL]}}\n";
    @TempDir
    File folder;

    /**
     * preferred_economy is set to the given value. The economy stays enabled for every value
     * except "none". The world menu is opened at once so that later clicks land on it.
     */
    private ConsoleRun start(String name, String preferred, String... standIns) throws Exception {
        File sub = new File(folder, name);
        ConsoleRun.config(sub, "preferred_economy: vault", "preferred_economy: " + preferred,
                "economy_enabled: true", "economy_enabled: " + !preferred.equals("none"));
        ConsoleRun server = new ConsoleRun(sub, standIns);
        server.run("join p1", "op p1", "border world 1000", "as p1 /borderplus open world");
        return server;
    }

    @Test
    void preferredEconomyPicksWhereMoneyComesFrom() throws Exception {
        ConsoleRun vault = start("vault", "vault", "PlaceholderAPI", "PlayerPoints", "Vault");
        assertTrue(vault.plugin().getEconomy() != null && vault.plugin().getPlayerPointsAPI() == null);
        ConsoleRun points = start("points", "playerpoints", "PlaceholderAPI", "PlayerPoints", "Vault");
        assertTrue(points.plugin().getEconomy() == null && points.plugin().getPlayerPointsAPI() != null);
        // 5000 points minus the 1000 charged by the tile at slot 31 leaves 4000.
        assertTrue(points.run("points p1 5000", "click p1 31", "inv p1").contains("points 4000"));
        // "default" takes PlayerPoints when it is loaded, and Vault when it is not.
        assertNotNull(start("default", "default", "PlaceholderAPI", "PlayerPoints", "Vault").plugin().getPlayerPointsAPI());
        assertNotNull(start("defaultVault", "default", "PlaceholderAPI", "Vault").plugin().getEconomy());
        ConsoleRun unknown = start("unknown", "gold", "PlaceholderAPI", "Vault");
        // An unknown economy name is logged and the server still ends up with Vault.
        assertTrue(unknown.output().contains("Unknown economy type") && unknown.plugin().getEconomy() != null);
        ConsoleRun off = start("off", "none", "PlaceholderAPI", "PlayerPoints", "Vault");
        assertTrue(off.plugin().getEconomy() == null && off.plugin().getPlayerPointsAPI() == null);
        // With the economy off, the same tile asks for 1000 emeralds instead of money.
        assertTrue(off.run("money p1 5000", "click p1 31").contains("You need 1000 x EMERALD"));
    }

    @Test
    void headsInGuiFilesAreBuiltOnceTheirPluginHasLoaded() throws Exception {
        File hdbFolder = new File(folder, "hdb");
        ConsoleRun.write(hdbFolder, "gui_world.yml", HEADS + "      hdb: {material: hdb-77, slot: 1}\n");
        ConsoleRun hdb = new ConsoleRun(hdbFolder, "PlaceholderAPI", "HeadDatabase");
        // No GUI config exists until the head plugin has loaded; one tick later the menus are
        // built.
        assertNull(hdb.plugin().getGUIConfig());
        String menu = hdb.run("join p1", "op p1", "tick 1", "as p1 /borderplus open world", "show p1");
        assertTrue(menu.contains("0: PLAYER_HEAD x1 \"Textured\" [textures dGV4dHVyZQ==]") && menu.contains("1: PLAYER_HEAD x1"), menu);
        // The COAL rotation is stored and the server is stopped, so the next start reads it back.
        hdb.run("/borderplus rotategui world", "stop");
        // Rotations stored before a start that waits for HeadDatabase still reach the GUI built afterwards.
        ConsoleRun again = new ConsoleRun(hdbFolder, "PlaceholderAPI", "HeadDatabase");
        // The GUI that is built late, after the head plugin loads, still receives the stored COAL
        // rotation.
        assertTrue(again.run("join p1", "op p1", "tick 1", "as p1 /borderplus open world", "show p1").contains("4: COAL x1"));

        File skullsFolder = new File(folder, "skulls");
        ConsoleRun.write(skullsFolder, "gui_world.yml", HEADS + "      skull: {material: skull-12, slot: 2}\n");
        ConsoleRun skulls = new ConsoleRun(skullsFolder, "PlaceholderAPI", "Skulls");
        assertNull(skulls.plugin().getGUIConfig());
        assertTrue(skulls.run("join p1", "op p1", "tick 1", "as p1 /borderplus open world", "show p1").contains("2: PLAYER_HEAD x1"));
    }

    @Test
    void updateCheckReadsTheNewestVersionFromTheConfiguredUrl() throws Exception {
        // Port 0 lets the system pick a free port. /same answers "1.0.0", which matches the plugin
        // version; any other path answers "9.9.9".
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/same") ? "1.0.0" : "9.9.9").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            // Confirms that the running version is 1.0.0, which is what makes /same count as the
            // newest version.
            assertEquals("1.0.0", checkWith("same", base + "/same").plugin().getDescription().getVersion());
            assertTrue(checkWith("same", base + "/same").output().contains("You are running the newest version (1.0.0)"));
            assertTrue(checkWith("newer", base + "/newer").output().contains("A new version is available: 9.9.9"));
        } finally {
            http.stop(0);
        }
        // The HTTP server has been stopped, so the connection fails and the failure is logged.
        assertTrue(checkWith("closed", base + "/same").output().contains("Update check failed"));
        assertTrue(checkWith("unset", "").output().contains("Update check skipped"));
    }

    /**
     * Swaps the empty update URL of config.yml for the given one. It checks that nothing about the
     * update appears during the first 59 ticks, then runs one more tick before the caller reads
     * the log.
     */
    private ConsoleRun checkWith(String name, String url) throws Exception {
        File sub = new File(folder, name);
        ConsoleRun.config(sub, "url: \"\"", "url: \"" + url + "\"");
        ConsoleRun server = new ConsoleRun(sub, "PlaceholderAPI");
        assertTrue(!server.run("tick 59").contains("Update check"));
        server.run("tick 1");
        return server;
    }

    @Test
    void metricsStartWithThePlugin() throws Exception {
        new ConsoleRun(folder, "PlaceholderAPI");
        // The metrics library writes its own config, with a server id, as the plugin starts.
        assertTrue(Files.readString(new File(folder, "plugins/bStats/config.yml").toPath()).contains("serverUuid"));
    }
}
