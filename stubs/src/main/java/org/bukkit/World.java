// Stand-in for Paper's org.bukkit.World: a named world with an environment and a border.
package org.bukkit;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public class World {
    private final String name;
    private final Environment environment;
    private final WorldBorder worldBorder;

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        this.worldBorder = new WorldBorder(new Location(this, 0, 0, 0));
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).collect(Collectors.toList());
    }

    public enum Environment {
        /**
         * This Environment has no CUSTOM constant, unlike Bukkit's.
         */
        NORMAL, NETHER, THE_END
    }
}
