// Stand-in for PlayerPoints' org.black_ixx.playerpoints.PlayerPoints: the installed plug-in.
package org.black_ixx.playerpoints;

public final class PlayerPoints {
    private static PlayerPoints instance;
    private final PlayerPointsAPI api = new PlayerPointsAPI();

    /** Installs a fresh PlayerPoints with no points. */
    public static void install() {
        instance = new PlayerPoints();
    }

    public static PlayerPoints getInstance() {
        return instance;
    }

    public PlayerPointsAPI getAPI() {
        return api;
    }
}
