// Stand-in for Paper's org.bukkit.entity.Player: a joined player with a world, permissions (an op
// holds every one, any other none), an inventory, XP levels and an open menu; what the player gets
// is printed as "[name] text".
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;

public class Player implements CommandSender, InventoryHolder {
    private final String name;
    private final UUID uniqueId;
    private final World world;
    private final Inventory inventory = new Inventory(this, 36, Component.text("Inventory"));
    private final InventoryView craftingView = new InventoryView(this, new Inventory(this, 5, Component.text("Crafting")));
    private InventoryView openView = craftingView;
    private boolean op;
    private int level;

    public Player(String name, World world) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.world = world;
    }

    /** Legacy section-coded text as a player reads it. */
    public static String plain(String legacyText) {
        return plain(LegacyComponentSerializer.legacySection().deserialize(legacyText));
    }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        // This is always x 0, y 64, z 0 in the player's world, where Paper gives the spot the
        // player stands on.
        return new Location(world, 0, 64, 0);
    }

    public boolean isOnline() {
        return Bukkit.getOnlinePlayers().contains(this);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Unlike Paper, a non-op is not granted permissions whose default is true for everyone.
        return op;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public int getLevel() {
        return level;
    }

    public void giveExpLevels(int levels) {
        level = Math.max(0, level + levels);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + plain(message));
    }

    public void sendMessage(Component message) {
        Bukkit.getServer().print("[" + name + "] " + plain(message));
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Bukkit.getServer().print("[" + name + " title] " + plain(title) + " / " + plain(subtitle));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().print("[" + name + " sound] " + sound);
    }

    public boolean performCommand(String commandLine) {
        return Bukkit.getServer().dispatchCommand(this, commandLine);
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Closes a menu already open, then opens this one. */
    public InventoryView openInventory(Inventory menu) {
        closeInventory();
        InventoryView view = new InventoryView(this, menu);
        // Listeners cannot stop the menu from opening here, since this stub's open event has no
        // cancel flag, unlike Paper's.
        Bukkit.getPluginManager().callEvent(new InventoryOpenEvent(view));
        openView = view;
        return view;
    }

    public void closeInventory() {
        if (openView != craftingView) {
            InventoryView closing = openView;
            openView = craftingView;
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        }
    }
}
