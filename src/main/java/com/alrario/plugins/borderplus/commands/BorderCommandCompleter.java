/*
 * Suggests completions for the /borderplus arguments. The first word comes from a fixed subcommand
 * list. The second word is the world names from the config's world settings map, offered only for
 * subcommands that take a world. The third word of rotategui is the GUI file names of the chosen
 * world. Whatever the position, the candidates are then kept only if they start with the word
 * being typed, ignoring case, and returned in sorted order.
 */
package com.alrario.plugins.borderplus.commands;

import com.alrario.plugins.borderplus.BorderPlus;
import com.alrario.plugins.borderplus.config.BorderConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Completes /borderplus: the subcommands, then the configured worlds for those that take one, and
 * the world's GUI files as the third word of rotategui.
 */
public class BorderCommandCompleter implements TabCompleter {
    /**
     * After sorting, these come out as "change, collective, guistatus, open, reload, rotategui",
     * which is the order the tab test expects.
     */
    private static final List<String> SUBCOMMANDS = List.of("open", "collective", "change", "reload", "rotategui", "guistatus");
    /**
     * Same list as above without reload, so reload gets no suggestions past its first word.
     */
    private static final List<String> WORLD_SUBCOMMANDS = List.of("open", "collective", "change", "rotategui", "guistatus");
    private final BorderPlus plugin;

    public BorderCommandCompleter(BorderPlus plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        // Lowercased so that "OPEN" or "RotateGUI" still select the world and GUI branches below.
        String subCommand = args[0].toLowerCase();
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
        } else if (args.length == 2 && WORLD_SUBCOMMANDS.contains(subCommand)) {
            // Only worlds that have an entry in the border config are offered, not every loaded
            // world.
            options.addAll(plugin.getBorderConfig().getWorldSettingsMap().keySet());
        } else if (args.length == 3 && subCommand.equals("rotategui")) {
            // An unknown world name gives null here, and the result is then an empty list.
            BorderConfig.WorldSettings worldSettings = plugin.getBorderConfig().getWorldSettings(args[1]);
            if (worldSettings != null) {
                options.add(worldSettings.getGuiName());
                if (worldSettings.getCollectiveGuiName() != null) {
                    options.add(worldSettings.getCollectiveGuiName());
                }
            }
        }
        // The last word is empty when the player has just typed a space, so every option passes;
        // typing "r" keeps only reload and rotategui.
        String typed = args[args.length - 1].toLowerCase();
        return options.stream().filter(option -> option.toLowerCase().startsWith(typed)).sorted().collect(Collectors.toList());
    }
}
