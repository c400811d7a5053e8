// Stand-in for Paper's org.bukkit.Material: the item types the plug-in's menus and rotations name,
// and a few common ones.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, OAK_LOG, PAPER, BOOK, BARRIER, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    PLAYER_HEAD, ENDER_CHEST, EXPERIENCE_BOTTLE, DIAMOND, GOLD_INGOT, IRON_INGOT, EMERALD, NETHERITE_INGOT, COAL,
    REDSTONE, LAPIS_LAZULI, QUARTZ, BLAZE_ROD, GHAST_TEAR, ENDER_PEARL, NETHER_STAR, ENCHANTED_GOLDEN_APPLE,
    TOTEM_OF_UNDYING, ELYTRA, TRIDENT, CONDUIT, PHANTOM_MEMBRANE, SHULKER_SHELL, NAUTILUS_SHELL, PRISMARINE_CRYSTALS,
    PRISMARINE_SHARD, SPONGE, WET_SPONGE, HONEYCOMB, HONEY_BOTTLE, BEE_NEST, HEART_OF_THE_SEA, TURTLE_EGG, BRAIN_CORAL,
    BUBBLE_CORAL, FIRE_CORAL, HORN_CORAL, TUBE_CORAL, KELP, SEAGRASS, SEA_PICKLE;

    /** The material with exactly this name, or null. */
    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }
}
