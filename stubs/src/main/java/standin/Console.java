// The stand-in server's console: loads a plug-in from its jar (or, in tests, from the class path),
// installs the stand-in plug-ins named, and runs console lines until "stop".
package standin;

import ca.tweetzy.skulls.Skulls;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.arcaniax.hdb.api.DatabaseLoadEvent;
import me.clip.placeholderapi.PlaceholderAPI;

import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPoints;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Time advances only when tick() runs, which the "tick" console line calls, unlike a real Paper
 * server, which ticks on its own about 20 times a second.
 */
public class Console {
    private static final List<String> STAND_INS = List.of("PlaceholderAPI", "Vault", "PlayerPoints", "HeadDatabase", "Skulls");
    private final File folder;
    private final Server server;
    private Plugin plugin;
    private long ticks;

    /** A new server whose plugins/ folder lies in the given working folder. */
    public Console(File folder, PrintStream out) {
        this.folder = folder;
        this.server = new Server(out);
        Bukkit.setServer(server);
        PlaceholderAPI.reset();
        PlayerPoints.install();
        Skulls.setLoading(true);
    }

    public Server getServer() {
        return server;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /** Installs the stand-ins named, loads the plug-in whose plugin.yml the loader holds, and enables all. */
    @SuppressWarnings("unchecked")
    public void start(ClassLoader loader, List<String> standIns) throws ReflectiveOperationException, IOException {
        List<Plugin> installed = new ArrayList<>();
        for (String name : standIns) {
            if (!STAND_INS.contains(name)) {
                server.print("Unknown stand-in plug-in: " + name + " (known: " + STAND_INS + ")");
                continue;
            }
            StandInPlugin standIn = new StandInPlugin(name);
            server.getPluginManager().addPlugin(standIn);
            installed.add(standIn);
            if (name.equals("Vault")) {
                server.getServicesManager().register(Economy.class, new Economy());
            }
        }
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml not found");
            }
            description = new PluginDescriptionFile((Map<String, Object>) new Yaml().load(in));
        }
        JavaPlugin.prepare(description, new File(new File(folder, "plugins"), description.getName()));
        plugin = (Plugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        for (Map.Entry<String, Map<String, Object>> command : description.getCommands().entrySet()) {
            Object usage = command.getValue().get("usage");
            server.registerCommand(new PluginCommand(command.getKey(), usage == null ? "" : usage.toString(), plugin));
        }
        server.getPluginManager().addPlugin(plugin);
        server.print("Loading " + description.getName() + " v" + description.getVersion());
        installed.forEach(server.getPluginManager()::enablePlugin);
        server.getPluginManager().enablePlugin(plugin);
    }

    /** Runs one console line; false once the line was "stop". */
    public boolean run(String line) {
        String[] words = line.trim().split(" ");
        try {
            return runWords(line.stripLeading(), words);
        } catch (RuntimeException e) {
            server.print("Cannot run '" + line.trim() + "': " + e);
            return true;
        }
    }

    private boolean runWords(String line, String[] words) {
        if (line.isBlank()) {
            return true;
        }
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return true;
        }
        switch (words[0]) {
            case "join" -> {
                World world = server.getWorld(words.length > 2 ? words[2] : "world");
                if (world == null) {
                    server.print("No world " + words[2]);
                } else {
                    server.addPlayer(new Player(words[1], world));
                    server.print(words[1] + " joined " + world.getName());
                }
            }
            case "op" -> player(words[1]).setOp(true);
            case "as" -> player(words[1]).performCommand(rest(line, 2).replaceFirst("^/", ""));
            case "tab" -> server.print("[" + words[1] + " tab] "
                    + String.join(", ", server.tabComplete(player(words[1]), rest(line, 2).replaceFirst("^/", ""))));
            case "show" -> show(player(words[1]));
            case "click" -> {
                Player player = player(words[1]);
                InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), Integer.parseInt(words[2]));
                server.getPluginManager().callEvent(event);
                server.print("[" + player.getName() + " click] slot " + words[2] + (event.isCancelled() ? " cancelled" : " not cancelled"));
            }
            case "close" -> player(words[1]).closeInventory();
            case "give" -> player(words[1]).getInventory().addItem(new ItemStack(Material.valueOf(words[2]), Integer.parseInt(words[3])));
            case "xp" -> player(words[1]).giveExpLevels(Integer.parseInt(words[2]));
            case "money" -> economy().depositPlayer(player(words[1]), Double.parseDouble(words[2]));
            case "points" -> PlayerPoints.getInstance().getAPI().give(player(words[1]).getUniqueId(), Integer.parseInt(words[2]));
            case "inv" -> inv(player(words[1]));
            case "papi" -> server.print("[" + words[1] + " papi] " + PlaceholderAPI.setPlaceholders(player(words[1]), rest(line, 2)));
            case "border" -> {
                World world = server.getWorld(words[1]);
                if (words.length > 2) {
                    world.getWorldBorder().setSize(Double.parseDouble(words[2]));
                }
                server.print("[border " + world.getName() + "] " + world.getWorldBorder().getSize());
            }
            case "tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    tick();
                }
            }
            case "stop" -> {
                stop();
                return false;
            }
            default -> server.print("Unknown line: " + line);
        }
        return true;
    }

    /** One tick; the first one after the start is when HeadDatabase and Skulls finish loading. */
    public void tick() {
        if (++ticks == 1) {
            Skulls.setLoading(false);
            if (server.getPluginManager().isPluginEnabled("HeadDatabase")) {
                server.getPluginManager().callEvent(new DatabaseLoadEvent());
            }
        }
        server.getStandInScheduler().tick();
    }

    public void stop() {
        if (plugin != null) {
            server.getPluginManager().disablePlugin(plugin);
        }
        server.print("Server stopped");
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " has joined");
        }
        return player;
    }

    private Economy economy() {
        if (server.getServicesManager().getRegistration(Economy.class) == null) {
            throw new IllegalStateException("Vault is not installed");
        }
        return server.getServicesManager().getRegistration(Economy.class).getProvider();
    }

    private static String rest(String line, int skipWords) {
        String[] parts = line.split(" ", skipWords + 1);
        return parts.length > skipWords ? parts[skipWords] : "";
    }

    private void show(Player player) {
        Inventory menu = player.getOpenInventory().getTopInventory();
        if (menu.getHolder() == player) {
            server.print("[" + player.getName() + " menu] none open");
            return;
        }
        server.print("[" + player.getName() + " menu] " + Player.plain(menu.getTitle()) + " (" + menu.getSize() + " slots)");
        for (int slot = 0; slot < menu.getSize(); slot++) {
            ItemStack item = menu.getItem(slot);
            if (item == null) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            StringBuilder text = new StringBuilder("  " + slot + ": " + item.getType() + " x" + item.getAmount());
            if (meta != null) {
                text.append(" \"").append(Player.plain(meta.displayName())).append('"');
                if (meta instanceof SkullMeta skull && skull.getPlayerProfile() != null) {
                    skull.getPlayerProfile().getProperties().forEach(p -> text.append(" [").append(p.getName()).append(' ')
                            .append(p.getValue()).append(']'));
                }
                if (meta.hasLore()) {
                    meta.lore().forEach(lore -> text.append("\n      | ").append(Player.plain(lore)));
                }
            }
            server.print(text.toString());
        }
    }

    private void inv(Player player) {
        String items = Arrays.stream(player.getInventory().getContents())
                .filter(item -> item != null && item.getAmount() > 0)
                .map(item -> item.getType() + " x" + item.getAmount()).collect(Collectors.joining(", "));
        String money = server.getServicesManager().getRegistration(Economy.class) == null ? "-" : String.valueOf(economy().getBalance(player));
        server.print("[" + player.getName() + " inv] items: " + (items.isEmpty() ? "none" : items) + "; level " + player.getLevel()
                + "; money " + money + "; points " + PlayerPoints.getInstance().getAPI().look(player.getUniqueId()));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar stubs.jar <plug-in jar> [PlaceholderAPI] [Vault] [PlayerPoints] [HeadDatabase] [Skulls]");
            System.exit(2);
        }
        Console console = new Console(new File("."), System.out);
        ClassLoader loader = new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Console.class.getClassLoader());
        console.start(loader, Arrays.asList(args).subList(1, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        boolean running = true;
        while (running && (line = in.readLine()) != null) {
            running = console.run(line);
        }
        if (running) {
            console.stop();
        }
        System.exit(0);
    }
}
