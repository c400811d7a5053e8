// Stand-in for HeadDatabase's me.arcaniax.hdb.api.HeadDatabaseAPI: every id gives a blank player head.
package me.arcaniax.hdb.api;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class HeadDatabaseAPI {
    public ItemStack getItemHead(String id) {
        return new ItemStack(Material.PLAYER_HEAD);
    }
}
