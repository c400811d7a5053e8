// Stand-in for Paper's org.bukkit.inventory.Inventory (and PlayerInventory): slots of item stacks
// with a holder and a title.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class Inventory {
    /**
     * Every material stacks to 64 here, where Paper uses each material's own limit, such as 16 or
     * 1.
     */
    private static final int MAX_STACK = 64;
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    public Component getTitle() {
        return title;
    }

    public ItemStack getItem(int slot) {
        ItemStack item = items[slot];
        return item == null || item.getAmount() <= 0 ? null : item;
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public void clear(int slot) {
        items[slot] = null;
    }

    /** The live stacks: a change to one changes the inventory. */
    public ItemStack[] getContents() {
        return items;
    }

    /**
     * Only the type is compared, where Paper also requires matching meta.
     */
    public boolean containsAtLeast(ItemStack item, int amount) {
        int found = 0;
        for (ItemStack stack : items) {
            if (stack != null && stack.getType() == item.getType()) {
                found += stack.getAmount();
            }
        }
        return found >= amount;
    }

    /** Fills stacks of the same type up to 64, then empty slots. */
    public void addItem(ItemStack item) {
        // Whatever does not fit is dropped silently, where Paper returns the leftovers in a map.
        int left = item.getAmount();
        for (int i = 0; i < items.length && left > 0; i++) {
            if (getItem(i) != null && items[i].getType() == item.getType()) {
                int add = Math.min(left, MAX_STACK - items[i].getAmount());
                items[i].setAmount(items[i].getAmount() + add);
                left -= add;
            }
        }
        for (int i = 0; i < items.length && left > 0; i++) {
            if (getItem(i) == null) {
                items[i] = new ItemStack(item.getType(), Math.min(left, MAX_STACK));
                left -= items[i].getAmount();
            }
        }
    }
}
