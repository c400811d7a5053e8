/*
 * Resolves the PlaceholderAPI placeholders that begin with "borderplus_", drawing on world border
 * sizes, per-world config settings and contribution totals from the SQLite manager.
 * onPlaceholderRequest tests the remaining identifier against fixed prefixes and exact names in a
 * set order, and the first match returns. Collective lookups first try the world of a collective
 * menu the player has open, found through getCollectiveWorldFromPlayer. Any identifier that
 * matches nothing yields null.
 */
package com.alrario.plugins.borderplus.placeholders;

import com.alrario.plugins.borderplus.BorderPlus;
import com.alrario.plugins.borderplus.config.BorderConfig;
import com.alrario.plugins.borderplus.inventory.CustomInventoryHolder;
import com.alrario.plugins.borderplus.listeners.MenuListener;

import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Placeholders extends PlaceholderExpansion {
    private final BorderPlus plugin;

    public Placeholders(BorderPlus plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        // Becomes the prefix of every placeholder, so onPlaceholderRequest receives only the part
        // after "borderplus_".
        return "borderplus";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // True keeps this expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public boolean canRegister() {
        // Registration is never blocked by a dependency check.
        return true;
    }

    @Override
    public @Nullable String onPlaceholderRequest(Player player, @NotNull String identifier) {
        // Every branch below reads the player, so a request with no player gets an empty string
        // and never reaches them.
        if (player == null) return "";

        if (identifier.startsWith("world_current_size_")) {
            // The text after the prefix is used as a world name, e.g.
            // "world_current_size_world_nether" looks up "world_nether". The live border size is
            // returned, not the configured value.
            String worldKey = identifier.replace("world_current_size_", "");
            World world = Bukkit.getWorld(worldKey);
            if (world != null) {
                double currentSize = world.getWorldBorder().getSize();
                return String.valueOf(currentSize);
            } else {
                return plugin.getBorderConfig().getMessage("world_not_found", null);
            }
        }

        if (identifier.startsWith("world_max_diameter_")) {
            String worldName = identifier.replace("world_max_diameter_", "");
            BorderConfig.WorldSettings settings = plugin.getBorderConfig().getWorldSettings(worldName);
            return settings != null ? String.valueOf(settings.getMaxRadius()) : plugin.getBorderConfig().getMessage("not_found", null);
        }

        if (identifier.startsWith("world_max_size_")) {
            String worldName = identifier.replace("world_max_size_", "");
            BorderConfig.WorldSettings settings = plugin.getBorderConfig().getWorldSettings(worldName);
            // Returns half of getMaxRadius, while the "world_max_diameter_" branch returns it
            // unchanged.
            return settings != null ? String.valueOf(settings.getMaxRadius() / 2) : plugin.getBorderConfig().getMessage("not_found", null);
        }

        if (identifier.startsWith("world_display_name_")) {
            String worldName = identifier.replace("world_display_name_", "");
            BorderConfig.WorldSettings settings = plugin.getBorderConfig().getWorldSettings(worldName);
            return settings != null ? settings.getDisplayName() : plugin.getBorderConfig().getMessage("world_not_found", null);
        }

        // Written as %borderplus_collective_progress_<world>%; the expansion prefix is already removed.
        if (identifier.startsWith("collective_progress_")) {
            String worldName = identifier.replace("collective_progress_", "");
            int totalContributed = plugin.getSQLiteManager().getTotalContributed(worldName);
            int totalNeeded = plugin.getBorderConfig().getCollectiveGoal(worldName);
            // The cast truncates, e.g. 2 of 3 gives 66. A goal of 0 or less returns 0 instead of
            // dividing by zero.
            int progress = totalNeeded > 0 ? (int)((double)totalContributed / totalNeeded * 100) : 0;
            return String.valueOf(progress);
        }

        if (identifier.startsWith("progress_bar_")) {
            String worldName = identifier.replace("progress_bar_", "");
            int totalContributed = plugin.getSQLiteManager().getTotalContributed(worldName);
            int totalNeeded = plugin.getBorderConfig().getCollectiveGoal(worldName);
            int progress = totalNeeded > 0 ? (int)((double)totalContributed / totalNeeded * 100) : 0;
            // One of the 20 bars per full 5 percent, e.g. 47 gives 9. Progress above 100 gives more than 20.
            int progressBars = progress / 5;
            return MenuListener.buildProgressBar(progress, progressBars);
        }

        // This exact name is matched without case. It cannot clash with
        // "collective_progress_<world>" above, because that form always has a trailing underscore.
        if (identifier.equalsIgnoreCase("collective_progress")) {
            int totalContributed = plugin.getSQLiteManager().getTotalContributed();
            // The goals of all configured worlds are summed, so worlds with no goal add whatever
            // getCollectiveGoal returns for them.
            int totalNeeded = 0;
            for (String worldName : plugin.getBorderConfig().getWorldSettingsMap().keySet()) {
                totalNeeded += plugin.getBorderConfig().getCollectiveGoal(worldName);
            }
            int progress = totalNeeded > 0 ? (int)((double)totalContributed / totalNeeded * 100) : 0;
            return String.valueOf(progress);
        }

        // Checked before the "collective_player_contribution_" prefix. If no collective menu is
        // open, the player-wide total is used instead of a per-world one.
        if (identifier.equalsIgnoreCase("collective_player_contribution")) {
            String worldName = getCollectiveWorldFromPlayer(player);
            if (worldName != null) {
                int contribution = plugin.getSQLiteManager().getPlayerContribution(player.getName(), worldName);
                return String.valueOf(contribution);
            } else {
                int contribution = plugin.getSQLiteManager().getPlayerContribution(player.getName());
                return String.valueOf(contribution);
            }
        }

        if (identifier.startsWith("collective_player_contribution_")) {
            String worldName = identifier.replace("collective_player_contribution_", "");
            int contribution = plugin.getSQLiteManager().getPlayerContribution(player.getName(), worldName);
            return String.valueOf(contribution);
        }

        if (identifier.startsWith("collective_top_name_")) {
            try {
                // The suffix must be a whole integer, e.g. "collective_top_name_3" gives 3. Any
                // other text raises NumberFormatException and returns the invalid-position
                // message.
                int rankPosition = Integer.parseInt(identifier.replace("collective_top_name_", ""));
                String worldName = getCollectiveWorldFromPlayer(player);
                // Without an open collective menu, the ranking falls back to the world the player
                // is standing in.
                if (worldName == null) worldName = player.getWorld().getName();
                List<Map.Entry<String, Integer>> topContributors = plugin.getSQLiteManager().getTopContributors(worldName, rankPosition);
                // Positions are 1-based. Zero, negatives and ranks beyond the list length return
                // the no-data message, so get never goes out of bounds.
                if (rankPosition > 0 && topContributors.size() >= rankPosition) {
                    return topContributors.get(rankPosition - 1).getKey();
                } else {
                    return plugin.getBorderConfig().getMessage("no_data", null);
                }
            } catch (NumberFormatException e) {
                return plugin.getBorderConfig().getMessage("invalid_position_number", null);
            }
        }

        if (identifier.startsWith("collective_top_amount_")) {
            try {
                int rankPosition = Integer.parseInt(identifier.replace("collective_top_amount_", ""));
                String worldName = getCollectiveWorldFromPlayer(player);
                if (worldName == null) worldName = player.getWorld().getName();
                List<Map.Entry<String, Integer>> topContributors = plugin.getSQLiteManager().getTopContributors(worldName, rankPosition);
                if (rankPosition > 0 && topContributors.size() >= rankPosition) {
                    return String.valueOf(topContributors.get(rankPosition - 1).getValue());
                } else {
                    // Here a missing rank gives "0" rather than a message, so the value stays
                    // numeric.
                    return "0";
                }
            } catch (NumberFormatException e) {
                return plugin.getBorderConfig().getMessage("invalid_position_number", null);
            }
        }

        // Only these exact names are matched without case. The default branch checks its prefixes
        // against the original, case-sensitive identifier.
        switch (identifier.toLowerCase()) {
            case "player_rank": {
                int rank = plugin.getSQLiteManager().getPlayerRank(player.getName());
                return rank > 0 ? String.valueOf(rank) : plugin.getBorderConfig().getMessage("not_in_top", null);
            }
            case "world_name": {
                World world = player.getWorld();
                return world != null ? world.getName() : plugin.getBorderConfig().getMessage("world_not_found", null);
            }
            case "player_blocks": {
                int blocks = plugin.getSQLiteManager().getPlayerBlocks(player.getName());
                return String.valueOf(blocks);
            }
            case "player_radius": {
                int radiusBlocks = plugin.getSQLiteManager().getPlayerBlocks(player.getName());
                // Halves the stored block count, with integer division, e.g. 7 gives 3.
                return String.valueOf(radiusBlocks / 2);
            }
            default:
                if (identifier.startsWith("top_block_nick_")) {
                    try {
                        int rankPosition = Integer.parseInt(identifier.replace("top_block_nick_", ""));
                        return plugin.getSQLiteManager().getTopDonorName(rankPosition);
                    } catch (NumberFormatException e) {
                        return plugin.getBorderConfig().getMessage("invalid_position_number", null);
                    }
                }
                if (identifier.startsWith("top_block_rank_")) {
                    try {
                        int rankPosition = Integer.parseInt(identifier.replace("top_block_rank_", ""));
                        return String.valueOf(plugin.getSQLiteManager().getTopDonorBlocks(rankPosition));
                    } catch (NumberFormatException e) {
                        return plugin.getBorderConfig().getMessage("invalid_position_number", null);
                    }
                }
                if (identifier.startsWith("top_block_position_")) {
                    try {
                        int rankPosition = Integer.parseInt(identifier.replace("top_block_position_", ""));
                        // Echoes the parsed number back after checking it is numeric. No lookup is
                        // made.
                        return String.valueOf(rankPosition);
                    } catch (NumberFormatException e) {
                        return plugin.getBorderConfig().getMessage("invalid_position_number", null);
                    }
                }
                if (identifier.startsWith("top_block_radius_")) {
                    try {
                        int rankPosition = Integer.parseInt(identifier.replace("top_block_radius_", ""));
                        int totalBlocks = plugin.getSQLiteManager().getTopDonorBlocks(rankPosition);
                        return String.valueOf(totalBlocks / 2);
                    } catch (NumberFormatException e) {
                        return plugin.getBorderConfig().getMessage("invalid_position_number", null);
                    }
                }
        }

        // Null tells PlaceholderAPI that the identifier was not recognized.
        return null;
    }

    /**
     * Returns a world name only when the player's top open inventory belongs to a
     * CustomInventoryHolder whose world name starts with "collective_". For example,
     * "collective_world_nether" gives "world_nether". Every other case gives null, and callers
     * fall back on null.
     */
    private String getCollectiveWorldFromPlayer(Player player) {
        if (player.getOpenInventory().getTopInventory().getHolder() instanceof CustomInventoryHolder holder) {
            String worldName = holder.getWorldName();
            if (worldName.startsWith("collective_")) {
                return worldName.replace("collective_", "");
            }
        }
        return null;
    }
}
