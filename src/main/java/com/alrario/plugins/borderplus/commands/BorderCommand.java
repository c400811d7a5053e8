/*
 * Handles the /borderplus command by dispatching on its first argument to subcommands that open a
 * world or collective GUI, resize a world border, reload configuration, force a GUI rotation or
 * report rotation status. Every reply goes through sendMessage, which looks up a key in the
 * plugin's messages config and fills in placeholders. Opening a GUI copies a shared template
 * inventory from the GUI config into a fresh per-player inventory. Before the inventory is shown,
 * PlaceholderAPI and colour codes are resolved in each item's name and lore for that player.
 */
package com.alrario.plugins.borderplus.commands;

import com.alrario.plugins.borderplus.BorderPlus;
import com.alrario.plugins.borderplus.config.BorderConfig;
import com.alrario.plugins.borderplus.inventory.CustomInventoryHolder;
import com.alrario.plugins.borderplus.utils.color.ColorParser;
import com.alrario.plugins.borderplus.utils.gui.GUIItem;
import com.alrario.plugins.borderplus.utils.gui.WorldGUI;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.WorldBorder;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

public class BorderCommand implements CommandExecutor {
    /**
     * Configs and managers are fetched through this on every call, so objects swapped in by a
     * reload are used by the next command.
     */
    private final BorderPlus plugin;

    public BorderCommand(BorderPlus plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // Returning false here makes Bukkit also print the command's usage from the plugin
        // description.
        if (args.length < 1) {
            sendMessage(sender, "usage");
            return false;
        }

        // Only the subcommand is lowercased. The open branch also lowercases the world name, while
        // the collective, rotategui and guistatus branches keep it as typed.
        String subCommand = args[0].toLowerCase();
        switch (subCommand) {
            case "open":
                if (sender instanceof Player player) {
                    if (args.length < 2) {
                        sendMessage(player, "usage_open");
                        // A missing world name makes open return false, whereas change breaks and
                        // reaches the final return true.
                        return false;
                    }
                    String worldName = args[1].toLowerCase();
                    handleOpenCommand(player, worldName);
                } else {
                    sendMessage(sender, "only_players");
                }
                break;
            case "change":
                if (sender instanceof Player player) {
                    if (args.length < 2) {
                        sendMessage(player, "usage_change");
                        break;
                    }
                    // Only the arguments after the subcommand are passed on, so
                    // handleChangeCommand sees one or two values.
                    handleChangeCommand(player, Arrays.copyOfRange(args, 1, args.length));
                } else {
                    sendMessage(sender, "only_players");
                }
                break;
            case "reload":
                handleReloadCommand(sender);
                break;
            case "collective":
                if (sender instanceof Player player) {
                    if (args.length < 2) {
                        // This usage text is sent directly instead of through the messages config.
                        player.sendMessage("Использование: /borderplus collective <worldName>");
                        return true;
                    }

                    String worldName = args[1];
                    // The permission is built from the world name exactly as typed, for example
                    // borderplus.collective.world_nether.
                    String permission = "borderplus.collective." + worldName;

                    if (player.hasPermission(permission)) {
                        openCollectiveGUI(player, worldName);
                    } else {
                        sendMessage(sender, "no_permission");
                    }
                } else {
                    sendMessage(sender, "only_players");
                }
                break;
            case "rotategui":
                handleRotateGUICommand(sender, args);
                break;
            case "guistatus":
                handleGUIStatusCommand(sender, args);
                break;
            default:
                sendMessage(sender, "usage");
                break;
        }
        return true;
    }

    private void handleOpenCommand(Player player, String worldName) {
        // The world name arrives lowercased, so "/borderplus open World" checks
        // borderplus.open.world and opens the GUI keyed "world".
        String permission = "borderplus.open." + worldName;
        if (player.hasPermission(permission)) {
            openWorldGUI(player, worldName);
        } else {
            sendMessage(player, "no_permission");
        }
    }

    private void openCollectiveGUI(Player player, String worldName) {
        // The GUI key gets a prefix, for example collective_world, while the plain world name is
        // used only for the not-found message.
        openGUI(player, "collective_" + worldName, worldName);
    }

    private void handleReloadCommand(CommandSender sender) {
        if (sender.hasPermission("borderplus.reload")) {
            // The main plugin configuration is re-read before the border settings are loaded.
            // Messages are reloaded before reload_complete is fetched, so the confirmation already
            // uses the new text.
            plugin.reloadConfig();
            plugin.getBorderConfig().loadConfig();
            plugin.getGUIConfig().reloadConfigGUI();
            plugin.getMessagesConfig().reloadMessages();
            plugin.getGUIRotationManager().reload();
            sendMessage(sender, "reload_complete");
        } else {
            sendMessage(sender, "no_permission");
        }
    }

    private void handleChangeCommand(Player sender, String[] args) {
        if (!sender.hasPermission("borderplus.change")) {
            sendMessage(sender, "no_permission");
            return;
        }

        // At most a world name and an amount are allowed, in either order.
        if (args.length == 0 || args.length > 2) {
            sendMessage(sender, "usage_change");
            return;
        }

        // The world defaults to the player's current one. The loop then sorts each argument: a
        // numeric one becomes the amount and any other becomes the world, with later values
        // overwriting earlier ones. For example, ["world_nether","-50"] resizes world_nether by
        // -50, ["10","20"] changes the current world by 20, and two names leave numberArg null.
        String worldName = sender.getWorld().getName();
        String numberArg = null;

        for (String arg : args) {
            if (isNumeric(arg)) {
                numberArg = arg;
            } else {
                worldName = arg;
            }
        }

        if (numberArg == null) {
            sendMessage(sender, "invalid_number");
            return;
        }

        double amount;
        try {
            // isNumeric accepts any Unicode digit through Character.isDigit, but parseDouble only
            // reads ASCII digits, so this catch still has cases to handle.
            amount = Double.parseDouble(numberArg);
        } catch (NumberFormatException e) {
            sendMessage(sender, "invalid_number");
            return;
        }

        if (!isValidWorld(sender, worldName)) {
            return;
        }

        // getWorld cannot return null here because isValidWorld has just found the world.
        WorldBorder border = Bukkit.getWorld(worldName).getWorldBorder();
        // The change is relative to the current size, so a border of 1000 with amount -50 becomes
        // 950.
        border.setSize(border.getSize() + amount);

        Map<String, String> ph = new HashMap<>();
        // The amount is shown in double form, so an input of 50 appears as "50.0".
        ph.put("amount", String.valueOf(amount));
        ph.put("world", worldName);
        sendMessage(sender, "border_changed", ph);
    }

    /**
     * Accepts an optional leading minus, then digits, then at most one dot with digits on both
     * sides. For example, "-12.5" and "7" pass, while "5.", ".5", "-", "+5", "1e3" and "1.2.3"
     * fail, the last because the second dot is not a digit.
     */
    private boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }

        int start = 0;
        if (str.charAt(0) == '-') {
            start = 1;
        }

        // A lone "-" has nothing after the sign and is rejected.
        if (start >= str.length()) {
            return false;
        }

        int dotIndex = str.indexOf('.', start);
        if (dotIndex != -1) {
            // The dot must have at least one digit before it (after any sign) and at least one
            // after it.
            if (dotIndex == start || dotIndex == str.length() - 1) {
                return false;
            }
            for (int i = start; i < dotIndex; i++) {
                if (!Character.isDigit(str.charAt(i))) {
                    return false;
                }
            }
            for (int i = dotIndex + 1; i < str.length(); i++) {
                if (!Character.isDigit(str.charAt(i))) {
                    return false;
                }
            }
        } else {
            for (int i = start; i < str.length(); i++) {
                if (!Character.isDigit(str.charAt(i))) {
                    return false;
                }
            }
        }

        return true;
    }

    private void openWorldGUI(Player player, String worldName) {
        openGUI(player, worldName, worldName);
    }

    private void sendMessage(CommandSender sender, String messageKey) {
        // Messages without placeholders pass null as the placeholder map to getMessage.
        sendMessage(sender, messageKey, null);
    }

    private void sendMessage(CommandSender sender, String messageKey, Map<String, String> placeholders) {
        String message = plugin.getMessagesConfig().getMessage(messageKey, placeholders);
        sender.sendMessage(message);
    }
    private void handleRotateGUICommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("borderplus.rotategui")) {
            sendMessage(sender, "no_permission");
            return;
        }

        // args still includes the subcommand at index 0, so index 1 is the world and the optional
        // index 2 is a GUI file name.
        if (args.length < 2) {
            sendMessage(sender, "command_rotategui_usage");
            return;
        }

        String worldName = args[1];

        if (!isValidWorld(sender, worldName)) {
            return;
        }

        // Получаем настройки мира через публичный метод
        BorderConfig.WorldSettings worldSettings = plugin.getBorderConfig().getWorldSettings(worldName);
        if (worldSettings == null) {
            sendMessage(sender, "command_world_settings_not_found", Map.of("world", worldName));
            return;
        }

        // If no GUI file is given, the world's main GUI from the border config is rotated.
        String guiFileName = args.length > 2 ? args[2] : worldSettings.getGuiName();

        plugin.getGUIRotationManager().forceRotateGUI(worldName, guiFileName);

        // When manual rotation notifications are disabled, the sender gets no confirmation at all.
        if (plugin.getGUIRotationManager().isManualRotationNotificationsEnabled()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("world", worldSettings.getDisplayName());
            placeholders.put("gui", guiFileName);
            sendMessage(sender, "gui_rotated_manually", placeholders);
        }
    }
    private void handleGUIStatusCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("borderplus.guistatus")) {
            sendMessage(sender, "no_permission");
            return;
        }

        // The world is taken from the argument if there is one, otherwise from the player's
        // current world. A console sender without an argument falls back to the literal name
        // "world".
        String worldName = args.length > 1 ? args[1] :
                (sender instanceof Player ? ((Player) sender).getWorld().getName() : "world");

        if (!isValidWorld(sender, worldName)) {
            return;
        }

        // Получаем настройки мира через публичный метод
        BorderConfig.WorldSettings worldSettings = plugin.getBorderConfig().getWorldSettings(worldName);
        if (worldSettings == null) {
            sendMessage(sender, "command_world_settings_not_found", Map.of("world", worldName));
            return;
        }

        sendMessage(sender, "command_gui_status_header", Map.of("world", worldSettings.getDisplayName()));
        sendMessage(sender, "command_gui_status_main", Map.of("gui", worldSettings.getGuiName()));

        // The collective GUI line is shown only when the world has one configured.
        if (worldSettings.getCollectiveGuiName() != null) {
            sendMessage(sender, "command_gui_status_collective", Map.of("gui", worldSettings.getCollectiveGuiName()));
        }

        // Rotation state is looked up by world together with the world's main GUI name, not the
        // collective one.
        Map<String, Object> rotations = plugin.getGUIRotationManager().getCurrentRotations(worldName, worldSettings.getGuiName());
        if (rotations != null && !rotations.isEmpty()) {
            sendMessage(sender, "command_gui_status_rotations");
            for (Map.Entry<String, Object> entry : rotations.entrySet()) {
                sendMessage(sender, "command_gui_status_rotation_item",
                        Map.of("key", entry.getKey(), "value", String.valueOf(entry.getValue())));
            }
        } else {
            sendMessage(sender, "command_gui_status_no_rotations");
        }

        long timeUntilNext = plugin.getGUIRotationManager().getTimeUntilNextRotation(worldName, worldSettings.getGuiName());
        // The remaining time is treated as seconds and split for display, so 125 becomes 2 minutes
        // and 5 seconds. Zero or a negative value reports the next rotation as imminent.
        if (timeUntilNext > 0) {
            long minutes = timeUntilNext / 60;
            long seconds = timeUntilNext % 60;
            sendMessage(sender, "command_gui_status_next_rotation",
                    Map.of("minutes", String.valueOf(minutes), "seconds", String.valueOf(seconds)));
        } else {
            sendMessage(sender, "command_gui_status_next_rotation_soon");
        }
    }

    private boolean isValidWorld(CommandSender sender, String worldName) {
        // A name counts as valid only if Bukkit currently has a loaded world with it.
        if (Bukkit.getWorld(worldName) == null) {
            sendMessage(sender, "invalid_world");
            return false;
        }
        return true;
    }

    private void openGUI(Player player, String guiKey, String worldName) {
        // The GUI is looked up by key, which is the world name for normal GUIs and the prefixed
        // key for collective ones.
        WorldGUI worldGUI = plugin.getGUIConfig().getWorldGUI(guiKey);
        if (worldGUI != null) {
            CustomInventoryHolder templateHolder = worldGUI.getInventoryHolder();
            String title = worldGUI.getTitle();
            int size = worldGUI.getSize();
            // A new holder and inventory are built for each opening, so per-player placeholder
            // values are never written into the shared template. The new holder copies the
            // template's world name, title and size.
            CustomInventoryHolder personalHolder = new CustomInventoryHolder(title, size, templateHolder.getWorldName());
            Inventory personalInventory = personalHolder.getInventory();
            Inventory templateInventory = templateHolder.getInventory();

            // Empty and air slots are skipped and stay empty in the personal inventory. Items
            // without meta are copied unchanged.
            for (int slot = 0; slot < size; slot++) {
                ItemStack templateItem = templateInventory.getItem(slot);
                if (templateItem != null && templateItem.getType() != Material.AIR) {
                    ItemStack personalItem = templateItem.clone();
                    ItemMeta meta = personalItem.getItemMeta();
                    if (meta != null) {
                        GUIItem guiItem = worldGUI.getGUIItemBySlot(slot);
                        // A display name configured on the matching GUIItem wins. Otherwise an
                        // existing name is flattened to plain text, which drops its formatting,
                        // then has its placeholders filled and is parsed again.
                        if (guiItem != null && guiItem.getDisplayName() != null) {
                            String displayName = PlaceholderAPI.setPlaceholders(player, guiItem.getDisplayName());
                            meta.displayName(parseTextComponent(displayName));
                        } else if (meta.hasDisplayName()) {
                            String displayName = PlainTextComponentSerializer.plainText().serialize(meta.displayName());
                            displayName = PlaceholderAPI.setPlaceholders(player, displayName);
                            meta.displayName(parseTextComponent(displayName));
                        }
                        // Lore follows the same priority as the name. Each lore line is passed
                        // through ColorParser.hex here and again inside parseTextComponent.
                        if (guiItem != null && guiItem.getLore() != null) {
                            List<String> lore = guiItem.getLore().stream()
                                    .map(line -> PlaceholderAPI.setPlaceholders(player, line))
                                    .map(ColorParser::hex)
                                    .collect(Collectors.toList());
                            List<Component> loreComponents = lore.stream().map(this::parseTextComponent).collect(Collectors.toList());
                            meta.lore(loreComponents);
                        } else if (meta.hasLore()) {
                            List<String> lore = meta.lore().stream()
                                    .map(component -> PlainTextComponentSerializer.plainText().serialize(component))
                                    .map(line -> PlaceholderAPI.setPlaceholders(player, line))
                                    .map(ColorParser::hex)
                                    .collect(Collectors.toList());
                            List<Component> loreComponents = lore.stream().map(this::parseTextComponent).collect(Collectors.toList());
                            meta.lore(loreComponents);
                        }
                        personalItem.setItemMeta(meta);
                    }
                    personalInventory.setItem(slot, personalItem);
                }
            }
            // Only the personal copy is shown to the player; the template inventory is never
            // opened.
            player.openInventory(personalInventory);
        } else {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("world", worldName);
            sendMessage(player, "gui_not_found", placeholders);
        }
    }

    private Component parseTextComponent(String text) {
        // Hex colours are converted, then the text is read as section-sign legacy formatting.
        // Italic is turned off because Minecraft shows custom item names and lore in italic by
        // default.
        return LegacyComponentSerializer.legacySection()
                .deserialize(ColorParser.hex(text))
                .decoration(TextDecoration.ITALIC, false);
    }
}
