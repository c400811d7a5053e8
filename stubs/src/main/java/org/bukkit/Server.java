// Stand-in for Paper's org.bukkit.Server: the whole server in memory (worlds, players, commands,
// plug-ins, scheduler, services), printing what the console and each player would see.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Scheduler;

public class Server {
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final Scheduler scheduler = new Scheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Logger logger;

    public Server(PrintStream out) {
        this.out = out;
        this.logger = newLogger("");
        for (World world : Arrays.asList(new World("world", World.Environment.NORMAL),
                new World("world_nether", World.Environment.NETHER),
                new World("world_the_end", World.Environment.THE_END))) {
            worlds.put(world.getName(), world);
        }
    }

    public void print(String line) {
        out.println(line);
        out.flush();
    }

    /** A logger that prints "[LEVEL] [prefix] message" to this server's output. */
    public Logger newLogger(String prefix) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] " + (prefix.isEmpty() ? "" : "[" + prefix + "] ") + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Scheduler getStandInScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    /**
     * Returns a snapshot copy that later joins do not change; Bukkit's collection is a live view
     * of the online players.
     */
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(new ArrayList<>(players.values()));
    }

    /**
     * Only an exact, case-sensitive name matches here; Bukkit's getPlayer also ignores case and
     * falls back to a name prefix.
     */
    public Player getPlayer(String name) {
        return players.get(name);
    }

    public void addPlayer(Player player) {
        players.put(player.getName(), player);
    }

    /**
     * These version and name strings are fixed here, while Paper reports its running build.
     */
    public String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    public String getVersion() {
        return "stand-in (MC: 1.20.4)";
    }

    public String getName() {
        return "StandIn";
    }

    /**
     * Always false here, whereas Paper reads online mode from its server settings.
     */
    public boolean getOnlineMode() {
        return false;
    }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(), command);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Runs a command line (without its slash); when the executor returns false the usage is sent. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // Sends the notice and reports success, whereas Bukkit's PluginCommand throws a
        // CommandException with this message and the plugin's full name.
        if (!command.getPlugin().isEnabled()) {
            sender.sendMessage("Cannot execute command '" + words[0] + "' in plugin "
                    + command.getPlugin().getName() + " - plugin is disabled.");
            return true;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        boolean success;
        try {
            success = command.getExecutor() != null && command.getExecutor().onCommand(sender, command, words[0], args);
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            e.printStackTrace(out);
            return false;
        }
        if (!success && command.getUsage() != null && !command.getUsage().isEmpty()) {
            for (String line : command.getUsage().replace("<command>", words[0]).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    /** The completions of the last word of a command line (without its slash). */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || words.length < 2 || command.getTabCompleter() == null || !command.getPlugin().isEnabled()) {
            return List.of();
        }
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
        return result == null ? List.of() : result;
    }
}
