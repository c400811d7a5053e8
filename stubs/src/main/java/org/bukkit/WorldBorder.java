// Stand-in for Paper's org.bukkit.WorldBorder: a size (the full side length) and a centre; a size
// change over time is applied at once.
package org.bukkit;

public class WorldBorder {
    private final Location center;
    private double size = 59999968;

    public WorldBorder(Location center) {
        this.center = center;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double newSize) {
        this.size = newSize;
    }

    public void setSize(double newSize, long seconds) {
        this.size = newSize;
    }

    public Location getCenter() {
        return center;
    }
}
