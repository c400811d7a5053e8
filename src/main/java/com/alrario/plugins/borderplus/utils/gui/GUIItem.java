/*
 * Holds the settings for one menu entry: what it shows (display material, name and lore), what a
 * click costs (a material and amount, money, or XP levels), plus a weight, a sound, commands and a
 * decor flag. The constructor stores every argument as given. The only exception is a null
 * commands list, which it replaces with an empty one. decor and commands are final, while only the
 * requirement and payment fields have setters.
 */
package com.alrario.plugins.borderplus.utils.gui;

import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Sound;

public class GUIItem {

    private Material requiredMaterial;
    private int requiredAmount;
    private String displayName;
    private Material displayMaterial;
    private boolean useEconomy;
    private double cost;
    private boolean useXPLevels;
    private int xpCost;
    private int weight;
    private Sound soundEffect;
    private List<String> lore;
    private String  id;
    private final boolean decor;
    private final List<String> commands;

    public GUIItem(String id, Material requiredMaterial, int requiredAmount, String displayName, Material displayMaterial,
                   boolean useEconomy, double cost, boolean useXPLevels, int xpCost, int weight, Sound soundEffect,
                   List<String> lore, boolean decor, List<String> commands) {
        this.id = id;
        this.requiredMaterial = requiredMaterial;
        this.requiredAmount = requiredAmount;
        this.displayName = displayName;
        this.displayMaterial = displayMaterial;
        this.useEconomy = useEconomy;
        this.cost = cost;
        this.useXPLevels = useXPLevels;
        this.xpCost = xpCost;
        this.weight = weight;
        this.soundEffect = soundEffect;
        // No null check is made on lore, so getLore returns whatever was passed in, including
        // null; the list is stored as given rather than copied.
        this.lore = lore;
        this.decor = decor;
        // A null list becomes Collections.emptyList(), so getCommands never returns null; that
        // empty list rejects additions, while a list that was passed in is kept by reference.
        this.commands = commands == null ? Collections.emptyList() : commands;
    }

    public Material getRequiredMaterial() {
        return requiredMaterial;
    }

    public int getRequiredAmount() {
        return requiredAmount;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Material getDisplayMaterial() {
        return displayMaterial;
    }

    public boolean isUseEconomy() {
        return useEconomy;
    }

    public double getCost() {
        return cost;
    }

    public int getWeight() {
        return weight;
    }

    public Sound getSoundEffect() {
        return soundEffect;
    }

    public List<String> getLore() {
        return lore;
    }

    /**
     * Setters exist only for the required material and amount, economy, cost and XP fields; the
     * display fields, weight, sound and id can change only by building a new item.
     */
    public void setRequiredMaterial(Material requiredMaterial) {
        this.requiredMaterial = requiredMaterial;
    }

    public void setRequiredAmount(int requiredAmount) {
        this.requiredAmount = requiredAmount;
    }

    public void setUseEconomy(boolean useEconomy) {
        this.useEconomy = useEconomy;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public boolean isUseXPLevels() {
        return useXPLevels;
    }

    public void setUseXPLevels(boolean useXPLevels) {
        this.useXPLevels = useXPLevels;
    }

    public int getXpCost() {
        return xpCost;
    }

    public void setXpCost(int xpCost) {
        this.xpCost = xpCost;
    }

    public String getId() {
        return id;
    }

    public boolean isDecor() {
        return decor;
    }

    public List<String> getCommands() {
        return commands;
    }
}
