/*
 * Runs two kinds of chest menus for growing world borders, told apart by whether the holder's
 * world name starts with "collective_". In a plain menu, a click checks the border limit, charges
 * money, XP levels or items, and expands that world's border (and its dependent worlds) at once,
 * then closes the menu. In a collective menu, the same payments go into a shared per-world total
 * kept by the SQLite manager. When that total reaches the configured goal, the border grows, the
 * total is reset and every registered open copy of the menu is redrawn. Open and close events keep
 * openCollectiveGUIs current, and both click handlers see the same click events, each returning
 * early for the other kind of menu.
 */
package com.alrario.plugins.borderplus.listeners;

import com.alrario.plugins.borderplus.BorderPlus;
import com.alrario.plugins.borderplus.config.BorderConfig;
import com.alrario.plugins.borderplus.inventory.CustomInventoryHolder;
import com.alrario.plugins.borderplus.utils.color.ColorParser;
import com.alrario.plugins.borderplus.utils.gui.GUIItem;
import com.alrario.plugins.borderplus.utils.gui.WorldGUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

public class MenuListener implements Listener {

    private final BorderPlus plugin;
    // Map для отслеживания открытых коллективных GUI по мирам
    private final Map<String, Set<Player>> openCollectiveGUIs = new HashMap<>();

    public MenuListener(BorderPlus plugin) {
        this.plugin = plugin;
    }

    /**
     * Acts only while the top inventory's holder is a CustomInventoryHolder whose name starts with
     * "collective_". Every such click is cancelled, including clicks in the player's own
     * inventory, but only a non-empty slot of the top inventory pays in. The flow is: run
     * configured commands (stopping if any exist), pick one payment kind, check the balance and
     * the max radius, take the payment, add it to the shared total, then test the goal and redraw
     * the open menus.
     */
    @EventHandler
    public void onCollectiveGUIClick(InventoryClickEvent event) {
        Inventory inventory = event.getClickedInventory();
        if (inventory == null) {
            return; // Клик не в инвентаре
        }

        InventoryView view = event.getView();
        Inventory topInventory = view.getTopInventory();
        InventoryHolder holder = topInventory.getHolder();
        if (!(holder instanceof CustomInventoryHolder)) {
            return; // Не кастомный инвентарь
        }
        CustomInventoryHolder customHolder = (CustomInventoryHolder) holder;
        String holderWorldName = customHolder.getWorldName();
        if (!holderWorldName.startsWith("collective_")) {
            return; // Не collective-инвентарь
        }

        // Cancelling before the slot checks keeps items from being taken out of the menu or moved
        // into it, whatever slot was clicked.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        ItemStack clickedItem = event.getCurrentItem();
        if (!inventory.equals(topInventory) || clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        // The slot is the index within the clicked inventory, which past the check above is the
        // top one, so it lines up with the GUI config slots. The replace below strips every
        // "collective_" occurrence, so "collective_world" gives "world". The GUI lookup still uses
        // the prefixed name, while border, settings and database calls use the bare one.
        int slot = event.getSlot();
        // Извлекаем реальное имя мира из holderWorldName
        String worldName = holderWorldName.replace("collective_", "");

        // Получаем WorldGUI для этого мира
        WorldGUI worldGUI = plugin.getGUIConfig().getWorldGUI(holderWorldName);
        GUIItem guiItem = worldGUI.getGUIItemBySlot(slot);
        if (guiItem == null) {
            return; // GUIItem не найден
        }
        // An item with any commands runs them and does nothing else: no payment, contribution,
        // goal check or redraw.
        if (runCommands(player, guiItem)) return;

        Material contributionMaterial = guiItem.getRequiredMaterial();
        int contributionAmount = guiItem.getRequiredAmount();

        // Money is used only when both the item and the global config enable economy; otherwise XP
        // levels are tried, and items are the fallback.
        if (guiItem.isUseEconomy() && plugin.getBorderConfig().isEconomyEnabled()) {
            double cost = guiItem.getCost();
            if (lacksFunds(player, cost)) return;
            if (wouldExceedMaxRadius(player, worldName)) return;

            // Списываем деньги
            if (plugin.getPlayerPointsAPI() != null) {
                // PlayerPoints works in whole points, so the cost is truncated: a cost of 12.7
                // takes 12 points, while the Vault branch withdraws the full 12.7.
                plugin.getPlayerPointsAPI().take(player.getUniqueId(), (int) cost);
            } else if (plugin.getEconomy() != null) {
                plugin.getEconomy().withdrawPlayer(player, cost);
            }

            // Обновляем коллективный прогресс
            plugin.getSQLiteManager().updateCollectiveContribution(player, worldName, (int) cost);

            // Отправляем сообщение
            Map<String, String> placeholders = new HashMap<>();
            // By this point the int-truncated cost has been added to the shared total, so money,
            // XP levels and item counts all add to one number per world with no conversion. The
            // message still shows the double, e.g. "12.7".
            placeholders.put("amount_removed", String.valueOf(cost));
            player.sendMessage(plugin.getMessagesConfig().getMessage("money_removed", placeholders));

        } else if (guiItem.isUseXPLevels()) {
            // The same xpCost is taken from the player's level and added to the shared total, so 5
            // levels count as 5 toward the goal.
            int xpCost = guiItem.getXpCost();
            if (lacksXpLevels(player, xpCost)) return;
            if (wouldExceedMaxRadius(player, worldName)) return;

            // Забираем XP-уровни
            player.giveExpLevels(-xpCost);

            // Обновляем коллективный прогресс
            plugin.getSQLiteManager().updateCollectiveContribution(player, worldName, xpCost);

            // Отправляем сообщение
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("amount_removed", String.valueOf(xpCost));
            player.sendMessage(plugin.getMessagesConfig().getMessage("xp_levels_removed", placeholders));

        } else {
            // Only the item branch needs a material; a null or AIR material makes the click a
            // no-op after the cancel.
            if (contributionMaterial == null || contributionMaterial == Material.AIR) {
                return; // Некорректный материал
            }
            if (lacksItems(player, contributionMaterial, contributionAmount)) return;
            if (wouldExceedMaxRadius(player, worldName)) return;
            // Забираем предметы
            removeItems(player, contributionMaterial, contributionAmount);

            // Обновляем коллективный прогресс
            plugin.getSQLiteManager().updateCollectiveContribution(player, worldName, contributionAmount);

            // Отправляем сообщение
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("amount_removed", String.valueOf(contributionAmount));
            player.sendMessage(plugin.getMessagesConfig().getMessage("items_removed", placeholders));
        }

        // Получаем текущий прогресс для обновления GUI
        int totalContributed = plugin.getSQLiteManager().getTotalContributed(worldName);
        // The total is read back after the update, so the click that crosses the goal triggers
        // expansion: with a goal of 100 and 95 already in, a 10-item contribution reads 105 and
        // expands.
        int totalNeeded = plugin.getBorderConfig().getCollectiveGoal(worldName);

        // Проверяем, достигнута ли цель
        if (totalContributed >= totalNeeded) {
            expandWorldBorderForAllPlayers(worldName, player, "border_expanded_piggybank");
            // The reset follows the expansion call directly; that call only schedules its
            // broadcast, and the delayed task does not read the collective total.
            plugin.getSQLiteManager().resetCollectiveContributions(worldName);
        }

        // Обновляем GUI для всех игроков, у которых он открыт
        updateCollectiveGUIForAllPlayers(worldName);
    }

    /**
     * containsAtLeast compares against a plain one-item stack of the material, so only stacks
     * similar to it (no custom name or other meta) count toward the amount. On failure the player
     * is told the material's enum name and the needed count, and true tells the caller to stop.
     */
    private boolean lacksItems(Player player, Material contributionMaterial, int contributionAmount) {
        if (!player.getInventory().containsAtLeast(new ItemStack(contributionMaterial), contributionAmount)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("material", contributionMaterial.name());
            placeholders.put("needed", String.valueOf(contributionAmount));
            player.sendMessage(plugin.getMessagesConfig().getMessage("insufficient_items", placeholders));
            return true;
        }
        return false;
    }

    /**
     * Predicts the border after one collective expansion: the current side length from getSize
     * plus getCollectiveExpansionAmount, compared against getMaxRadius. With size 1000, amount 200
     * and max 1100, 1200 is over the max, so the player is told and the contribution is refused. A
     * world without settings is not limited here.
     */
    private boolean wouldExceedMaxRadius(Player player, String worldName) {
        BorderConfig.WorldSettings worldSettings = plugin.getBorderConfig().getWorldSettings(worldName);
        WorldBorder border = Bukkit.getWorld(worldName).getWorldBorder();
        double newSize = border.getSize() + plugin.getBorderConfig().getCollectiveExpansionAmount();
        if (worldSettings != null) {
            if (newSize > worldSettings.getMaxRadius()) {
                player.sendMessage(plugin.getMessagesConfig().getMessage("max_radius_reached", null));
                return true;
            }
        }
        return false;
    }

    /**
     * Reads goal and total once and reuses them for every viewer. If the goal is 0, the double
     * division yields Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
     */
    private void updateCollectiveGUIForAllPlayers(String worldName) {
        int totalNeeded = plugin.getBorderConfig().getCollectiveGoal(worldName);
        int totalContributed = plugin.getSQLiteManager().getTotalContributed(worldName);
        // With 30 of 120 contributed, 30.0 / 120 * 100 = 25, so the menus show 25%. The result is
        // truncated: 119 of 120 gives 99.
        int progress = (int) ((double) totalContributed / totalNeeded * 100);

        // Получаем список игроков, которые открыли GUI для этого мира
        Set<Player> playersWithOpenGUI = openCollectiveGUIs.get(worldName);
        if (playersWithOpenGUI == null || playersWithOpenGUI.isEmpty()) {
            return;
        }

        // Обновляем GUI для каждого игрока
        for (Player onlinePlayer : new HashSet<>(playersWithOpenGUI)) { // Используем копию, чтобы избежать изменений во время итерации
            // A viewer stays registered only while online and still looking at some
            // CustomInventoryHolder menu, not checked to be this world's collective one. Anyone
            // else is dropped from the live set while the loop walks a copy, which avoids a
            // ConcurrentModificationException.
            if (onlinePlayer.isOnline() && onlinePlayer.getOpenInventory().getTopInventory().getHolder() instanceof CustomInventoryHolder) {
                updateCollectiveGUIForPlayer(onlinePlayer, worldName, totalNeeded, totalContributed, progress);
            } else {
                // Удаляем из списка, если GUI закрыт
                playersWithOpenGUI.remove(onlinePlayer);
            }
        }
    }

    /**
     * Re-renders every non-empty slot of the viewer's current top inventory from the world's
     * collective config, falling back to the item's own name and lore when a slot has no GUIItem.
     * Each stack is cloned, given new meta and written back with setItem, so the change shows in
     * the open view.
     */
    private void updateCollectiveGUIForPlayer(Player player, String worldName, int totalNeeded, int totalContributed, int progress) {
        Inventory inventory = player.getOpenInventory().getTopInventory();
        WorldGUI worldGUI = plugin.getGUIConfig().getWorldGUI("collective_" + worldName);

        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack itemStack = inventory.getItem(slot);
            if (itemStack == null || itemStack.getType() == Material.AIR) continue;
            ItemStack clonedItem = itemStack.clone();
            ItemMeta meta = clonedItem.getItemMeta();
            if (meta == null) continue;

            GUIItem guiItem = worldGUI != null ? worldGUI.getGUIItemBySlot(slot) : null;
            String displayName = getDisplayName(guiItem, meta, player);
            meta.displayName(parseTextComponent(displayName));
            List<String> lore = getLore(guiItem, meta);

            fillProgressLore(totalNeeded, totalContributed, progress, player, clonedItem, meta, lore);

            inventory.setItem(slot, clonedItem);
        }
    }

    /**
     * The local tokens are replaced before PlaceholderAPI sees the line, so the values computed
     * here are used even if an expansion handles the same names; color codes are converted after
     * that. The stream builds a new list, so a lore list taken from the GUI config keeps its raw
     * tokens for the next redraw. The result goes into the passed-in meta and stack, which the
     * caller then puts into the slot.
     */
    private void fillProgressLore(int totalNeeded, int totalContributed, int progress, Player onlinePlayer, ItemStack itemStack, ItemMeta meta, List<String> lore) {
        lore = lore.stream()
                .map(line -> line.replace("%borderplus_collective_progress_world%", String.valueOf(progress)))
                .map(line -> line.replace("%progress_bar_world%", getProgressBar(progress)))
                .map(line -> line.replace("%total_contributed%", String.valueOf(totalContributed)))
                .map(line -> line.replace("%total_needed%", String.valueOf(totalNeeded)))
                .map(line -> PlaceholderAPI.setPlaceholders(onlinePlayer, line))
                .map(ColorParser::hex)
                .collect(Collectors.toList());
        // parseTextComponent runs ColorParser.hex again on lines already converted above, then
        // deserializes the § codes.
        List<Component> loreComponents = lore.stream().map(this::parseTextComponent).collect(Collectors.toList());
        meta.lore(loreComponents);
        itemStack.setItemMeta(meta);
    }

    /**
     * Each bar stands for 5 percent: 25% gives 5 green bars out of 20, and 100% gives all 20.
     */
    private String getProgressBar(int progress) {
        int progressBars = progress / 5;
        return buildProgressBar(progress, progressBars);
    }

    /**
     * Builds a 20-segment bar in legacy § color codes: a gray bracket, green segments for indexes
     * below progressBars, red for the rest, then the yellow percentage. Counts above 20 just fill
     * the bar: progress 150 gives 30 bars, all 20 segments green, with the text "150%". A negative
     * count gives all red.
     */
    @NotNull
    public static String buildProgressBar(int progress, int progressBars) {
        StringBuilder progressBar = new StringBuilder("§7[");

        for (int i = 0; i < 20; i++) {
            if (i < progressBars) {
                progressBar.append("§a|");
            } else {
                progressBar.append("§c|");
            }
        }

        progressBar.append("§7] §e").append(progress).append("%");
        return progressBar.toString();
    }

    // Обработка открытия инвентаря
    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        // Registers the viewer of a collective menu under the bare world name, creating the set on
        // first use, then redraws the menu's items with current progress. Unlike the click-time
        // redraw, this edits event.getInventory() and fetches the GUI config and progress again
        // for each non-empty slot.
        InventoryHolder holder = event.getInventory().getHolder();
        if (holder instanceof CustomInventoryHolder) {
            CustomInventoryHolder customHolder = (CustomInventoryHolder) holder;
            String worldName = customHolder.getWorldName();
            if (worldName.startsWith("collective_")) {
                Player player = (Player) event.getPlayer();
                // Извлекаем реальное имя мира
                String actualWorldName = worldName.replace("collective_", "");
                // Добавляем игрока в список открытых GUI для этого мира
                openCollectiveGUIs.computeIfAbsent(actualWorldName, k -> new HashSet<>()).add(player);

                // Обновляем GUI при открытии, чтобы показать актуальный прогресс
                Inventory inventory = event.getInventory();
                for (int slot = 0; slot < inventory.getSize(); slot++) {
                    ItemStack itemStack = inventory.getItem(slot);
                    if (itemStack == null || itemStack.getType() == Material.AIR) continue;
                    ItemStack clonedItem = itemStack.clone();
                    ItemMeta meta = clonedItem.getItemMeta();
                    if (meta == null) continue;

                    // The GUI config is keyed by the prefixed name here, as in the collective
                    // click handler.
                    WorldGUI worldGUI = plugin.getGUIConfig().getWorldGUI(worldName);
                    GUIItem guiItem = worldGUI != null ? worldGUI.getGUIItemBySlot(slot) : null;
                    String displayName = getDisplayName(guiItem, meta, player);
                    meta.displayName(parseTextComponent(displayName));
                    List<String> lore = getLore(guiItem, meta);

                    // Получаем текущий прогресс
                    int totalNeeded = plugin.getBorderConfig().getCollectiveGoal(actualWorldName);
                    int totalContributed = plugin.getSQLiteManager().getTotalContributed(actualWorldName);
                    // Same percentage as the broadcast redraw: 30 of 120 gives 25.
                    int progress = (int) ((double) totalContributed / totalNeeded * 100);

                    fillProgressLore(totalNeeded, totalContributed, progress, player, clonedItem, meta, lore);

                    inventory.setItem(slot, clonedItem);
                }
            }
        }
    }

    // Обработка закрытия инвентаря
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Removes the player from the world's viewer set and drops the map entry once the set is
        // empty, so later redraws skip that world. clearPlayerWorldContext runs for collective
        // menus only; closing a plain menu leaves the context in place.
        InventoryHolder holder = event.getInventory().getHolder();
        if (holder instanceof CustomInventoryHolder) {
            CustomInventoryHolder customHolder = (CustomInventoryHolder) holder;
            String worldName = customHolder.getWorldName();
            if (worldName.startsWith("collective_")) {
                Player player = (Player) event.getPlayer();
                // Извлекаем реальное имя мира
                String actualWorldName = worldName.replace("collective_", "");
                // Удаляем игрока из списка открытых GUI
                Set<Player> players = openCollectiveGUIs.get(actualWorldName);
                if (players != null) {
                    players.remove(player);
                    if (players.isEmpty()) {
                        openCollectiveGUIs.remove(actualWorldName);
                    }
                }
                // Удаляем контекст мира при закрытии инвентаря
                plugin.clearPlayerWorldContext(player.getName());
            }
        }
    }

    /**
     * Handles plain custom menus, where one click buys one immediate border growth equal to the
     * item's weight. The order is: cancel, ignore clicks outside the top inventory or on empty
     * slots, run commands, skip decor and the center item, check the max radius, then charge and
     * expand.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory inv = event.getClickedInventory();
        if (inv == null) return; // клик не в инвентаре

        // Проверяем, что открыт наш кастомный инвентарь
        InventoryView view = event.getView();
        Inventory topInventory = view.getTopInventory();
        InventoryHolder holder = topInventory.getHolder();
        if (!(holder instanceof CustomInventoryHolder)) return;

        String worldName = ((CustomInventoryHolder) holder).getWorldName();
        // Clicks in the player's own inventory are cancelled too, but buy nothing.
        if (worldName.startsWith("collective_")) return; // Collective-инвентари обрабатываются отдельно

        // Отменяем действие по умолчанию для всех кликов в нашем GUI
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        if (!inv.equals(topInventory) || clicked == null || clicked.getType() == Material.AIR) return;

        Player player = (Player) event.getWhoClicked();
        int slot = event.getSlot();

        // Получаем настройки GUI слота
        GUIItem guiItem = plugin.getGUIConfig().getWorldGUI(worldName).getGUIItemBySlot(slot);
        // A slot that holds an item but has no GUIItem in config only logs the slot number.
        if (guiItem == null) {
            BorderPlus.logInfo("GUIItem не найден для слота: " + slot);
            return;
        }
        // Commands take priority: an item with commands never charges or expands, even if it also
        // has a cost.
        if(runCommands(player, guiItem)) return;
        if (guiItem.isDecor()) {
            return;
        }

        // The item with id "center_item" is display only; clicks on it end here, after any
        // commands have run.
        if ("center_item".equals(guiItem.getId())) {
            return;
        }

        // The limit is checked once, before any payment check, using the item's weight rather than
        // the collective amount.
        if (!checkWorldBorderLimit(player, guiItem.getWeight(), worldName)) {
            return;
        }

        double cost = guiItem.getCost();
        int requiredAmount = guiItem.getRequiredAmount();
        Material requiredMat = guiItem.getRequiredMaterial();
        int xpCost = guiItem.getXpCost();

        // In the money and XP branches, the border is expanded first and the payment taken right
        // after in the same call. In the item branch, the items are taken before expanding.
        if (guiItem.isUseEconomy() && plugin.getBorderConfig().isEconomyEnabled()) {
            if(lacksFunds(player, cost)) return;
            // Расширение границы
            expandWorldBorder(player, guiItem.getWeight(), worldName, guiItem.getSoundEffect());
            // Списываем деньги
            if (plugin.getPlayerPointsAPI() != null) {
                // As in the collective handler, PlayerPoints takes the cost truncated to int,
                // while Vault withdraws the double.
                plugin.getPlayerPointsAPI().take(player.getUniqueId(), (int) cost);
            } else if (plugin.getEconomy() != null) {
                plugin.getEconomy().withdrawPlayer(player, cost);
            }
            Map<String, String> ph = new HashMap<>();
            ph.put("amount_removed", String.valueOf(cost));
            player.sendMessage(plugin.getMessagesConfig().getMessage("money_removed", ph));

        } else if (guiItem.isUseXPLevels()) {
            if(lacksXpLevels(player, xpCost)) return;
            // Расширение границы
            expandWorldBorder(player, guiItem.getWeight(), worldName, guiItem.getSoundEffect());
            // Забираем уровни опыта
            player.giveExpLevels(-xpCost);
            Map<String, String> ph = new HashMap<>();
            ph.put("amount_removed", String.valueOf(xpCost));
            player.sendMessage(plugin.getMessagesConfig().getMessage("xp_levels_removed", ph));

        } else {
            // Проверяем предметы
            if(lacksItems(player, requiredMat, requiredAmount)) return;
            // Забираем предметы
            removeItems(player, requiredMat, requiredAmount);
            // Расширение границы
            expandWorldBorder(player, guiItem.getWeight(), worldName, guiItem.getSoundEffect());
            Map<String, String> ph = new HashMap<>();
            ph.put("amount_removed", String.valueOf(requiredAmount));
            player.sendMessage(plugin.getMessagesConfig().getMessage("items_removed", ph));
        }
        // The menu closes only after a purchase goes through; failed checks return earlier and
        // leave it open.
        player.closeInventory();
    }

    /**
     * Runs each configured line in order and returns true if the item had at least one line, which
     * tells both click handlers to stop. A line starting with "[MESSAGE]" (any case, leading
     * spaces ignored) sends the text after the first ']' to the player, with placeholders and
     * colors applied. Any other line has placeholders resolved first, then an optional "console:"
     * or "player:" prefix and a leading "/" are stripped. For example, "console: /say hi" runs
     * "say hi" as the console, and a line without a prefix runs as the player.
     */
    public boolean runCommands(Player player, GUIItem guiItem){
        List<String> cmds = guiItem.getCommands();
        if (cmds != null && !cmds.isEmpty()) {
            for (String raw : cmds) {
                // Вывод сообщения
                if (raw.trim().toUpperCase().startsWith("[MESSAGE]")) {
                    String msg = raw.substring(raw.indexOf(']') + 1).trim();
                    msg = PlaceholderAPI.setPlaceholders(player, msg);
                    player.sendMessage(LegacyComponentSerializer.legacySection().deserialize(ColorParser.hex(msg))
                            .decoration(TextDecoration.ITALIC, false));
                } else {
                    // Выполнение команды
                    String cmd = PlaceholderAPI.setPlaceholders(player, raw).trim();
                    // These prefix tests are case sensitive, unlike the [MESSAGE] test above.
                    boolean asConsole = cmd.startsWith("console:");
                    if (asConsole || cmd.startsWith("player:")) {
                        cmd = cmd.substring(cmd.indexOf(':') + 1).trim();
                    }
                    if (cmd.startsWith("/")) {
                        cmd = cmd.substring(1);
                    }
                    if (asConsole) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    } else {
                        player.performCommand(cmd);
                    }
                }
            }
            return true;
        }
        return false;
    }




    /**
     * PlayerPoints is preferred over the Vault economy when both are present. If neither is
     * available, hasEnoughFunds stays false, so every money purchase is refused with
     * insufficient_funds. Returns true when the caller must stop.
     */
    private boolean lacksFunds(Player player, double cost) {
        boolean hasEnoughFunds = false;
        if (plugin.getPlayerPointsAPI() != null) {
            hasEnoughFunds = plugin.getPlayerPointsAPI().look(player.getUniqueId()) >= cost;
        } else if (plugin.getEconomy() != null) {
            hasEnoughFunds = plugin.getEconomy().has(player, cost);
        }

        if (!hasEnoughFunds) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("cost", String.valueOf(cost));
            player.sendMessage(plugin.getMessagesConfig().getMessage("insufficient_funds", placeholders));
            return true;
        }
        return false;
    }

    /**
     * Compares whole levels only, ignoring partial progress toward the next level. An xpCost of 0
     * always passes.
     */
    private boolean lacksXpLevels(Player player, int xpCost) {
        if (player.getLevel() < xpCost) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("cost", String.valueOf(xpCost));
            player.sendMessage(plugin.getMessagesConfig().getMessage("insufficient_xp_levels", placeholders));
            return true;
        }
        return false;
    }





    /**
     * Grows the border by the fixed collective amount over getWorldBorderExpandDuration seconds
     * and grows dependent worlds alongside it. After the transition, it broadcasts the messageKey
     * text and, if enabled, a title to every online player. The max radius is checked again here:
     * an expansion that no longer fits sends max_radius_reached to the contributing player and
     * changes nothing. If the world isn't loaded, only a severe log line is written.
     */
    private void expandWorldBorderForAllPlayers(String worldName, Player player, String messageKey) {
        if (Bukkit.getWorld(worldName) != null) {
            WorldBorder border = Bukkit.getWorld(worldName).getWorldBorder();
            int expansionAmount = plugin.getBorderConfig().getCollectiveExpansionAmount();
            double oldSize = border.getSize();
            double newSize = oldSize + expansionAmount;

            BorderConfig.WorldSettings worldSettings = plugin.getBorderConfig().getWorldSettings(worldName);
            if (worldSettings != null && newSize > worldSettings.getMaxRadius()) {
                player.sendMessage(plugin.getMessagesConfig().getMessage("max_radius_reached", null));
                return;
            }

            int duration = plugin.getBorderConfig().getWorldBorderExpandDuration();

            // setSize with a duration moves the border gradually; newSize is the full side length,
            // e.g. 1000 + 200 = 1200.
            border.setSize(newSize, duration);

            expandDependentWorlds(worldName, expansionAmount, duration);

            // The delay is (duration + 1) seconds in ticks, so 5 seconds gives 120 ticks, and the
            // announced coordinates and dependent-world info reflect the finished sizes.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                double updatedSize = border.getSize();
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("actual_amount", String.valueOf(expansionAmount));
                putBorderPlaceholders(worldName, border, updatedSize, placeholders);
                // The null check lets the broadcast work without a contributor; the collective
                // click handler always passes one.
                placeholders.put("player", player != null ? player.getName() : "Unknown");
                placeholders.put("expanded_worlds_info", buildExpandedWorldsInfo(worldName));

                String message = plugin.getMessagesConfig().getMessage(messageKey, placeholders);
                Bukkit.getOnlinePlayers().forEach(onlinePlayer -> onlinePlayer.sendMessage(message));

                if (plugin.getBorderConfig().isShowTitle()) {
                    String titleMessage = plugin.getMessagesConfig().getMessage("title_message", null);
                    String titleNext = plugin.getMessagesConfig().getMessage("title_next", placeholders);

                    for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                        // Title timings are in ticks: 10 to fade in, 70 to stay, 20 to fade out.
                        onlinePlayer.sendTitle(titleMessage, titleNext, 10, 70, 20);
                    }
                }
            }, (duration + 1) * 20L);
        } else {
            Bukkit.getLogger().severe("Мир " + worldName + " не найден для расширения границы.");
        }
    }

    /**
     * Covers each world configured as depending on the source, other than the source itself and
     * only if loaded. It adds the expansion scaled by a ratio and starts the same timed
     * transition. A world whose new size would pass its max radius is skipped rather than clamped:
     * 900 + 200 against a max of 1000 leaves it unchanged.
     */
    private void expandDependentWorlds(String sourceWorldName, double expansionAmount, int duration) {
        BorderConfig.WorldSettings sourceSettings = plugin.getBorderConfig().getWorldSettings(sourceWorldName);

        for (String dependentWorldName : plugin.getBorderConfig().getWorldsDependingOn(sourceWorldName)) {
            if (dependentWorldName.equals(sourceWorldName)) continue;

            World world = Bukkit.getWorld(dependentWorldName);
            if (world == null) continue;

            // With an expansion of 200 and a ratio of 0.5, the dependent border grows by 100.
            double ratio = getExpansionRatio(sourceSettings, dependentWorldName, world);
            double dependentAmount = expansionAmount * ratio;

            WorldBorder dependentBorder = world.getWorldBorder();
            double newSize = dependentBorder.getSize() + dependentAmount;
            int maxRadius = getMaxRadiusForWorld(dependentWorldName);

            if (newSize > maxRadius) continue;

            dependentBorder.setSize(newSize, duration);
        }
    }

    /**
     * Picks the ratio in priority order: the source world's expandWorlds entry for this world,
     * then the dependent world's own settings, then NETHER_RATIO for a nether world or 1.0
     * otherwise.
     */
    private double getExpansionRatio(BorderConfig.WorldSettings sourceSettings, String dependentWorldName, World world) {
        if (sourceSettings != null) {
            Double ratio = sourceSettings.getExpandWorlds().get(dependentWorldName);
            if (ratio != null) return ratio;
        }
        BorderConfig.WorldSettings settings = plugin.getBorderConfig().getWorldSettings(dependentWorldName);
        if (settings != null) return settings.getExpansionRatio(world);
        return world.getEnvironment() == World.Environment.NETHER ? BorderConfig.WorldSettings.NETHER_RATIO : 1.0;
    }

    /**
     * Integer.MAX_VALUE means no cap for a world without settings.
     */
    private int getMaxRadiusForWorld(String worldName) {
        BorderConfig.WorldSettings settings = plugin.getBorderConfig().getWorldSettings(worldName);
        return settings != null ? settings.getMaxRadius() : Integer.MAX_VALUE;
    }

    /**
     * Takes amount items of the material, walking the contents array from the start and matching
     * by type only. Stacks are cleared and subtracted until one is large enough to cover the rest:
     * needing 10 with stacks of 4 and 64 clears the 4 and leaves 58. Callers run lacksItems first.
     */
    private void removeItems(Player player, Material material, int amount) {
        ItemStack[] items = player.getInventory().getContents();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].getType() == material) {
                int itemAmount = items[i].getAmount();
                if (amount <= itemAmount) {
                    items[i].setAmount(itemAmount - amount);
                    break;
                } else {
                    player.getInventory().clear(i);
                    amount -= itemAmount;
                }
            }
        }
    }

    /**
     * Single-purchase counterpart of the collective expansion: grows the border by the item's
     * weight with no radius check of its own, since checkWorldBorderLimit ran earlier. It
     * broadcasts border_expanded_one after the transition. The donation is recorded in the delayed
     * task, and the sound plays only inside the title block, so there is no sound when titles are
     * off.
     */
    private void expandWorldBorder(Player player, int weight, String worldName, Sound soundEffect) {
        if (Bukkit.getWorld(worldName) != null) {
            WorldBorder border = Bukkit.getWorld(worldName).getWorldBorder();
            double oldSize = border.getSize();
            double newSize = oldSize + weight;

            int duration = plugin.getBorderConfig().getWorldBorderExpandDuration();

            border.setSize(newSize, duration);

            expandDependentWorlds(worldName, weight, duration);

            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                double updatedSize = border.getSize();
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("actual_amount", String.valueOf(weight));
                placeholders.put("player", player.getName());
                putBorderPlaceholders(worldName, border, updatedSize, placeholders);
                placeholders.put("expanded_worlds_info", buildExpandedWorldsInfo(worldName));

                String message = plugin.getMessagesConfig().getMessage("border_expanded_one", placeholders);
                Bukkit.getOnlinePlayers().forEach(onlinePlayer -> onlinePlayer.sendMessage(message));

                // updateDonation gets the weight, not the price paid.
                plugin.getSQLiteManager().updateDonation(player, weight);

                if (plugin.getBorderConfig().isShowTitle()) {
                    String titleMessage = plugin.getMessagesConfig().getMessage("title_message", null);
                    String titleNext = plugin.getMessagesConfig().getMessage("title_next", placeholders);

                    for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                        onlinePlayer.sendTitle(titleMessage, titleNext, 10, 70, 20);
                        if (soundEffect != null) {
                            onlinePlayer.playSound(onlinePlayer.getLocation(), soundEffect, 1.0f, 1.0f);
                        }
                    }
                }
            }, (duration + 1) * 20L);
        } else {
            player.sendMessage("Указанный мир не найден. Проверьте команду.");
        }
    }

    /**
     * Derives the square border's edges from its center and side length: center X 0 and size 200
     * give minX -100.00 and maxX 100.00. Values use two decimals in String.format's default
     * locale. The world label falls back to the raw name when there are no settings.
     */
    private void putBorderPlaceholders(String worldName, WorldBorder border, double updatedSize, Map<String, String> placeholders) {
        BorderConfig.WorldSettings ws = plugin.getBorderConfig().getWorldSettings(worldName);
        placeholders.put("borderplus_world_name", ws != null ? ws.getDisplayName() : worldName);
        placeholders.put("minX", String.format("%.2f", border.getCenter().getX() - (updatedSize / 2)));
        placeholders.put("maxX", String.format("%.2f", border.getCenter().getX() + (updatedSize / 2)));
        placeholders.put("minZ", String.format("%.2f", border.getCenter().getZ() - (updatedSize / 2)));
        placeholders.put("maxZ", String.format("%.2f", border.getCenter().getZ() + (updatedSize / 2)));
    }

    /**
     * Builds one message line per loaded dependent world from its current size, each ending with a
     * newline, preceded by an optional header. Returns an empty string when no world other than
     * the source depends on it. The header is left out when it is empty or its text contains
     * "Message not found".
     */
    private String buildExpandedWorldsInfo(String sourceWorldName) {
        List<String> dependentWorlds = plugin.getBorderConfig().getWorldsDependingOn(sourceWorldName);
        dependentWorlds.removeIf(w -> w.equals(sourceWorldName));
        if (dependentWorlds.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        String header = plugin.getMessagesConfig().getMessage("expanded_worlds_header", null);
        if (header != null && !header.isEmpty() && !header.contains("Message not found")) {
            sb.append(header).append("\n");
        }
        for (String worldName : dependentWorlds) {
            World world = Bukkit.getWorld(worldName);
            if (world == null) continue;
            WorldBorder border = world.getWorldBorder();
            double size = border.getSize();
            Map<String, String> ph = new HashMap<>();
            ph.put("world_name", plugin.getBorderConfig().getDisplayNameForWorld(sourceWorldName, worldName));
            ph.put("minX", String.format("%.2f", border.getCenter().getX() - (size / 2)));
            ph.put("maxX", String.format("%.2f", border.getCenter().getX() + (size / 2)));
            ph.put("minZ", String.format("%.2f", border.getCenter().getZ() - (size / 2)));
            ph.put("maxZ", String.format("%.2f", border.getCenter().getZ() + (size / 2)));
            String line = plugin.getMessagesConfig().getMessage("expanded_worlds_line", ph);
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns true when the item's weight still fits: size 1000 plus weight 50 against a max of
     * 1040 gives 1050 and is refused with max_radius_reached. A loaded world without settings
     * always passes; an unloaded world is refused with a fixed message.
     */
    private boolean checkWorldBorderLimit(Player player, int weight, String worldName) {
        if (Bukkit.getWorld(worldName) != null) {
            WorldBorder border = Bukkit.getWorld(worldName).getWorldBorder();
            double oldSize = border.getSize();
            double newSize = oldSize + weight;

            BorderConfig.WorldSettings worldSettings = plugin.getBorderConfig().getWorldSettings(worldName);
            if (worldSettings != null && newSize > worldSettings.getMaxRadius()) {
                player.sendMessage(plugin.getMessagesConfig().getMessage("max_radius_reached", null));
                return false;
            }
            return true;
        } else {
            player.sendMessage("Указанный мир не найден. Проверьте команду.");
            return false;
        }
    }

    /**
     * Converts hex color syntax through ColorParser, parses legacy § codes and turns italics off,
     * since Minecraft shows custom item names and lore in italics by default.
     */
    private Component parseTextComponent(String text) {
        return LegacyComponentSerializer.legacySection().deserialize(ColorParser.hex(text))
                .decoration(TextDecoration.ITALIC, false);
    }

    /**
     * The configured name wins; otherwise the current name is flattened to plain text, losing its
     * colors, or becomes empty. PlaceholderAPI then fills it for this player on every redraw.
     */
    private String getDisplayName(GUIItem guiItem, ItemMeta meta, Player player) {
        String displayName;
        if (guiItem != null && guiItem.getDisplayName() != null) {
            displayName = guiItem.getDisplayName();
        } else {
            displayName = meta.hasDisplayName() ? PlainTextComponentSerializer.plainText().serialize(meta.displayName()) : "";
        }
        return PlaceholderAPI.setPlaceholders(player, displayName);
    }

    /**
     * Returns the list from GUIItem.getLore when set, and fillProgressLore maps it into a new list
     * rather than editing it. Otherwise the existing lore is flattened to plain text, or an empty
     * list is returned.
     */
    private List<String> getLore(GUIItem guiItem, ItemMeta meta) {
        if (guiItem != null && guiItem.getLore() != null) {
            return guiItem.getLore();
        } else {
            return meta.hasLore()
                    ? meta.lore().stream().map(component -> PlainTextComponentSerializer.plainText().serialize(component)).collect(Collectors.toList())
                    : new ArrayList<>();
        }
    }
}
