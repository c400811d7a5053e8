// Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta: a player head's profile.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

/**
 * An interface in Paper; a class here.
 */
public class SkullMeta extends ItemMeta {
    private PlayerProfile playerProfile;

    public PlayerProfile getPlayerProfile() {
        return playerProfile;
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.playerProfile = profile;
    }
}
