// Stand-in for Vault's net.milkbowl.vault.economy.Economy, together with the in-memory economy
// plug-in that registers it: balances kept per player.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public class Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    public double getBalance(Player player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    public boolean has(Player player, double amount) {
        return getBalance(player) >= amount;
    }

    public void withdrawPlayer(Player player, double amount) {
        balances.put(player.getUniqueId(), getBalance(player) - amount);
    }

    public void depositPlayer(Player player, double amount) {
        balances.put(player.getUniqueId(), getBalance(player) + amount);
    }
}
