/*
 * Holds one world's built menu: its inventory holder, the GUIItem behind each slot, and a title
 * that stays "GUI" until setTitle is called.
 */
package com.alrario.plugins.borderplus.utils.gui;

import com.alrario.plugins.borderplus.inventory.CustomInventoryHolder;

import java.util.HashMap;
import java.util.Map;

public class WorldGUI {
    private final String worldName;
    private final CustomInventoryHolder inventoryHolder;
    private final Map<Integer, GUIItem> slotToGUIItemMap; // Key: Slot, Value: GUIItem
    private String title;
    private int size;

    public WorldGUI(String worldName, CustomInventoryHolder inventoryHolder) {
        this.worldName = worldName;
        this.inventoryHolder = inventoryHolder;
        this.slotToGUIItemMap = new HashMap<>();
        this.title = "GUI";
        // Size is read once from the holder's inventory, which must therefore exist at
        // construction.
        this.size = inventoryHolder.getInventory().getSize();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return size;
    }

    public void addItem(int slot, GUIItem guiItem) {
        slotToGUIItemMap.put(slot, guiItem);
    }

    public GUIItem getGUIItemBySlot(int slot) {
        return slotToGUIItemMap.get(slot);
    }

    public CustomInventoryHolder getInventoryHolder() {
        return inventoryHolder;
    }

    public String getWorldName() {
        return worldName;
    }

    /**
     * Returns the live map, so changes made through it affect later slot lookups.
     */
    public Map<Integer, GUIItem> getSlotToGUIItemMap() {
        return slotToGUIItemMap;
    }
}
