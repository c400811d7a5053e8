/*
 * Connects to PlayerPoints or a Vault economy, depending on the configured economy type, and keeps
 * whichever one it finds for later use through the two getters. setupEconomy must run first, since
 * both fields stay null until a connection succeeds. Usually only one is set, so callers have to
 * check which getter returns non-null. Vault setup goes through the Bukkit services manager in
 * setupVaultEconomy.
 */
package com.alrario.plugins.borderplus.utils.econony;

import com.alrario.plugins.borderplus.BorderPlus;

import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

public class EconomyHandler {

    private final BorderPlus plugin;
    private PlayerPointsAPI playerPointsAPI;
    private Economy economy;

    public EconomyHandler(BorderPlus plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true only when a provider was connected. When economy is disabled in config, it
     * returns false at once and leaves both fields untouched.
     */
    public boolean setupEconomy(String economyType) {
        if (!plugin.getBorderConfig().isEconomyEnabled()) {
            BorderPlus.logInfo("Economy is disabled in the configuration.");
            return false;
        }

        boolean economySetup = false;

        // Locale.ROOT keeps matching of "vault" and similar names independent of the server's
        // default locale.
        switch (economyType.toLowerCase(Locale.ROOT)) {
            case "vault":
                if (setupVaultEconomy()) {
                    BorderPlus.logInfo("\u001B[32m✓\u001B[0m Vault economy connected successfully.");
                    economySetup = true;
                } else {
                    BorderPlus.logInfo("\u001B[31m❌ Vault not found or no economy plugin available!\u001B[0m");
                }
                break;
            case "playerpoints":
                if (Bukkit.getPluginManager().isPluginEnabled("PlayerPoints")) {
                    playerPointsAPI = PlayerPoints.getInstance().getAPI();
                    BorderPlus.logInfo("\u001B[32m✓\u001B[0m PlayerPoints API connected successfully.");
                    economySetup = true;
                } else {
                    BorderPlus.logInfo("\u001B[31m❌ PlayerPoints API not found!\u001B[0m");
                }
                break;
            // The literal config value "default" prefers PlayerPoints and falls back to Vault. The
            // unknown-type branch below uses the same order but logs a warning first.
            case "default":
                if (Bukkit.getPluginManager().isPluginEnabled("PlayerPoints")) {
                    playerPointsAPI = PlayerPoints.getInstance().getAPI();
                    BorderPlus.logInfo("\u001B[32m✓\u001B[0m PlayerPoints API connected successfully.");
                    economySetup = true;
                } else if (setupVaultEconomy()) {
                    BorderPlus.logInfo("\u001B[32m✓\u001B[0m Vault economy connected successfully.");
                    economySetup = true;
                }
                break;
            default:
                BorderPlus.logInfo("\u001B[31m❌ Unknown economy type in config! Defaulting to Vault or PlayerPoints\u001B[0m");
                if (Bukkit.getPluginManager().isPluginEnabled("PlayerPoints")) {
                    playerPointsAPI = PlayerPoints.getInstance().getAPI();
                    BorderPlus.logInfo("\u001B[32m✓\u001B[0m PlayerPoints API connected as fallback.");
                    economySetup = true;
                } else if (setupVaultEconomy()) {
                    BorderPlus.logInfo("\u001B[32m✓\u001B[0m Vault economy connected as fallback.");
                    economySetup = true;
                }
        }

        return economySetup;
    }

    private boolean setupVaultEconomy() {
        // Vault only has to be installed here, not confirmed enabled. A missing plugin or a
        // missing registered Economy provider both return false and leave economy unset.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);

        if (rsp == null) {
            return false;
        }
        economy = rsp.getProvider();
        // Guards against a registration whose provider is null.
        return economy != null;
    }

    public PlayerPointsAPI getPlayerPointsAPI() {
        return playerPointsAPI;
    }

    public Economy getEconomy() {
        return economy;
    }
}
