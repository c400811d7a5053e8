/*
 * Builds a Bukkit inventory whose holder is this object and remembers an optional world name
 * alongside it. Code that only has the inventory can reach the holder and read which world, if
 * any, it was opened for.
 */
package com.alrario.plugins.borderplus.inventory;

import com.alrario.plugins.borderplus.utils.color.ColorParser;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomInventoryHolder implements InventoryHolder {
    private final Inventory inventory;
    private final String worldName;

    // Constructor que acepta un nombre de mundo (puede ser null)
    public CustomInventoryHolder(@NotNull String title, int size, @Nullable String worldName) {
        // The title is passed through ColorParser.hex and then parsed as a section-sign legacy
        // string. Italic is turned off explicitly rather than left unset.
        Component coloured = LegacyComponentSerializer.legacySection().deserialize(ColorParser.hex(title)).decoration(TextDecoration.ITALIC, false);
        // Passing this as the holder ties the inventory to this object, and that only works while
        // the constructor runs.
        this.inventory = Bukkit.createInventory(this, size, coloured);
        this.worldName = worldName;
    }

    @NotNull
    public Inventory getInventory() {
        return this.inventory;
    }

    /**
     * Null when no world was given to the constructor.
     */
    @Nullable
    public String getWorldName() {
        return this.worldName;
    }
}
