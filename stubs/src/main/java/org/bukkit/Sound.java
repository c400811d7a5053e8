// Stand-in for Paper's org.bukkit.Sound: the sounds the plug-in's menus name, and a few common ones.
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_LAND, BLOCK_GRASS_BREAK, ENTITY_PLAYER_LEVELUP, ENTITY_EXPERIENCE_ORB_PICKUP, UI_BUTTON_CLICK,
    BLOCK_NOTE_BLOCK_PLING
}
