// Stand-in for Skulls' ca.tweetzy.skulls.Skulls, its skull manager and its API in one: loading until
// the stand-in server's first tick, then every id gives a blank player head.
package ca.tweetzy.skulls;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class Skulls {
    private static final Skulls INSTANCE = new Skulls();
    private static boolean loading = true;

    public static void setLoading(boolean isLoading) {
        loading = isLoading;
    }

    public static Skulls getSkullManager() {
        return INSTANCE;
    }

    public static Skulls getAPI() {
        return INSTANCE;
    }

    public boolean isLoading() {
        return loading;
    }

    public ItemStack getSkullItem(int id) {
        return new ItemStack(Material.PLAYER_HEAD);
    }
}
