/*
 * Keeps donation and contribution totals in one SQLite file, donations.db, in the plugin's data
 * folder, through a single shared JDBC connection. The constructor opens the connection and then
 * creates the tables, so every later method can assume they exist. Before each query, every public
 * method except getConnection calls checkConnection to reopen the connection if it is null or
 * closed. The personal donation ranking in the donations table is separate from the per-world
 * collective goals in collective_donations and player_contributions. The two collective write
 * methods wrap their pair of statements in one transaction so that the world total and the
 * per-player rows change together. On a SQLException, every method logs it and returns a fallback
 * value instead of throwing.
 */
package com.alrario.plugins.borderplus.db;

import com.alrario.plugins.borderplus.BorderPlus;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

public class SQLiteManager {
    /**
     * Source of the data folder, logger, config and border config used throughout.
     */
    private final BorderPlus plugin;
    /**
     * The one connection shared by all methods; connect replaces it and getConnection hands it
     * out. A failed connect leaves it unchanged, which is null at startup.
     */
    private Connection connection;

    /**
     * Order matters: the connection must exist before either table step runs. The collective step
     * also reads the plugin's border config, so that config must already be loaded when this is
     * constructed.
     */
    public SQLiteManager(BorderPlus plugin) {
        this.plugin = plugin;
        connect();
        createTableIfNotExists();
        createCollectiveTables();
    }

    private void connect() {
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder() + "/donations.db");
        } catch (SQLException e) {
            plugin.getLogger().severe("Error connecting to the database: " + e.getMessage());
        }
    }

    private void createTableIfNotExists() {
        try (PreparedStatement statement = connection.prepareStatement(
                "CREATE TABLE IF NOT EXISTS donations (" +
                        "player_name TEXT PRIMARY KEY, " +
                        "total_blocks INTEGER NOT NULL)")) {
            statement.execute();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error creating table in the database: " + e.getMessage());
        }
    }

    /**
     * Only reopens the connection; it does not recreate tables.
     */
    private void checkConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                connect();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error checking or reconnecting to the database: " + e.getMessage());
        }
    }

    /**
     * Adds to a running total rather than setting it. If the name is new, a row is inserted with
     * actualAmount; otherwise EXCLUDED.total_blocks is that same proposed value. For example, a
     * stored 10 plus a donation of 5 becomes 15. Rows are keyed by player name, not by any other
     * player id.
     */
    public void updateDonation(Player player, int actualAmount) {
        checkConnection();
        String playerName = player.getName();
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO donations (player_name, total_blocks) VALUES (?, ?) " +
                        "ON CONFLICT(player_name) DO UPDATE SET total_blocks = donations.total_blocks + EXCLUDED.total_blocks")) {
            statement.setString(1, playerName);
            statement.setInt(2, actualAmount);
            statement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error updating donation for player: " + playerName + " - " + e.getMessage());
        }
    }

    /**
     * Position is 1-based, so position 1 maps to OFFSET 0 and returns the largest total.
     */
    public String getTopDonorName(int position) {
        checkConnection();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT player_name FROM donations " +
                        "ORDER BY total_blocks DESC LIMIT 1 OFFSET ?")) {
            statement.setInt(1, position - 1);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getString("player_name");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error retrieving top donor name: " + e.getMessage());
        }
        // Reached both when no row exists at that position and after an error, so the caller gets
        // the configured no_data text, or "No data", in place of a name.
        return plugin.getConfig().getString("messages.no_data", "No data");
    }

    /**
     * Uses the same 1-based position and ordering as getTopDonorName, so the two calls at one
     * position describe the same donor unless the data changes between them. It returns 0 when
     * there is no row or on error.
     */
    public int getTopDonorBlocks(int position) {
        checkConnection();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT total_blocks FROM donations " +
                        "ORDER BY total_blocks DESC LIMIT 1 OFFSET ?")) {
            statement.setInt(1, position - 1);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt("total_blocks");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error retrieving top donor blocks: " + e.getMessage());
        }
        return 0;
    }

    /**
     * The rank counts every row whose total is at least this player's. Ties therefore share the
     * lowest position among them: with totals 50, 30 and 30, the first player is rank 1 and both
     * others are rank 3. A name with no row gives -1.
     */
    public int getPlayerRank(String playerName) {
        checkConnection();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT (SELECT COUNT(*) FROM donations d WHERE d.total_blocks >= t.total_blocks) as rank " +
                        "FROM donations t WHERE player_name = ?")) {
            statement.setString(1, playerName);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt("rank");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error retrieving player rank: " + e.getMessage());
        }
        return -1;  // Valor predeterminado si no se encuentra el rango
    }

    /**
     * Returns 0 both for an unknown name and on error.
     */
    public int getPlayerBlocks(String name) {
        checkConnection();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT total_blocks FROM donations WHERE player_name = ?")) {
            statement.setString(1, name);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt("total_blocks");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error retrieving blocks for player: " + name + " - " + e.getMessage());
        }
        return 0;
    }

    // -------------------------
    // Métodos para donaciones colectivas por mundo
    // -------------------------

    // Crear las tablas necesarias para las donaciones colectivas y los aportes de los jugadores
    private void createCollectiveTables() {
        // INSERT OR IGNORE seeds a row with total_contributed at its default of 0 only for worlds
        // not yet present. A world already stored keeps its old total_needed, even if the
        // configured goal has since changed. One SQLException anywhere aborts the remaining
        // worlds.
        try (Statement statement = connection.createStatement()) {
            // Crear la tabla collective_donations
            statement.execute(
                    "CREATE TABLE IF NOT EXISTS collective_donations (" +
                            "world_name TEXT PRIMARY KEY," +
                            "total_needed INTEGER NOT NULL," +
                            "total_contributed INTEGER NOT NULL DEFAULT 0)"
            );

            // Crear la tabla player_contributions
            statement.execute(
                    "CREATE TABLE IF NOT EXISTS player_contributions (" +
                            "player_name TEXT," +
                            "world_name TEXT," +
                            "contribution INTEGER NOT NULL," +
                            "PRIMARY KEY(player_name, world_name))"
            );

            // Insertar los mundos configurados en la tabla collective_donations si no existen
            for (String worldName : plugin.getBorderConfig().getWorldSettingsMap().keySet()) {
                int totalNeeded = plugin.getBorderConfig().getCollectiveGoal(worldName);
                try (PreparedStatement ps = connection.prepareStatement(
                        "INSERT OR IGNORE INTO collective_donations (world_name, total_needed) VALUES (?, ?)")) {
                    ps.setString(1, worldName);
                    ps.setInt(2, totalNeeded);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error creating collective tables: " + e.getMessage());
        }
    }

    /**
     * Returns the same shared connection, so a caller that changes auto-commit or closes it
     * affects every method here. After a close, the next checkConnection reconnects.
     */
    public Connection getConnection() {
        return connection;
    }

    // Obtener el total de donaciones colectivas realizadas para un mundo específico
    public int getTotalContributed(String worldName) {
        // Returns 0 when the world has no row or on error.
        checkConnection();
        int totalContributed = 0;
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT total_contributed FROM collective_donations WHERE world_name = ?")) {
            statement.setString(1, worldName);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    totalContributed = rs.getInt("total_contributed");
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error getting total contributed for world " + worldName + ": " + e.getMessage());
        }
        return totalContributed;
    }

    // Método para obtener el total de bloques contribuidos en todos los mundos
    public int getTotalContributed() {
        checkConnection();
        int totalContributed = 0;
        // SUM over an empty table is SQL NULL, which getInt reads as 0.
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT SUM(total_contributed) as total FROM collective_donations")) {
            if (rs.next()) {
                totalContributed = rs.getInt("total");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error getting total contributed across all worlds: " + e.getMessage());
        }
        return totalContributed;
    }

    // Incrementar la contribución general y la del jugador de manera atómica
    public void updateCollectiveContribution(Player player, String worldName, int amount) {
        // Both statements commit together or not at all. Auto-commit is switched back on in both
        // paths so that the single-statement methods keep committing immediately.
        checkConnection();
        try {
            connection.setAutoCommit(false); // Iniciar la transacción manualmente
            // Actualizar la contribución total
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE collective_donations SET total_contributed = total_contributed + ? WHERE world_name = ?")) {
                statement.setInt(1, amount);
                statement.setString(2, worldName);
                statement.executeUpdate();
            }
            // Actualizar o insertar el aporte del jugador
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO player_contributions (player_name, world_name, contribution) VALUES (?, ?, ?) " +
                            "ON CONFLICT(player_name, world_name) DO UPDATE SET contribution = player_contributions.contribution + EXCLUDED.contribution")) {
                statement.setString(1, player.getName());
                statement.setString(2, worldName);
                statement.setInt(3, amount);
                statement.executeUpdate();
            }
            connection.commit(); // Confirmar la transacción
            connection.setAutoCommit(true); // Restablecer el auto-commit después de la transacción
        } catch (SQLException e) {
            try {
                connection.rollback(); // En caso de error, hacer rollback de la transacción
                connection.setAutoCommit(true);
            } catch (SQLException ex) {
                plugin.getLogger().severe("Error rolling back transaction: " + ex.getMessage());
            }
            plugin.getLogger().severe("Error updating collective contribution: " + e.getMessage());
        }
    }

    // Consultar el aporte de un jugador en un mundo específico
    public int getPlayerContribution(String playerName, String worldName) {
        checkConnection();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT contribution FROM player_contributions WHERE player_name = ? AND world_name = ?")) {
            statement.setString(1, playerName);
            statement.setString(2, worldName);
            // Returns 0 for a player with nothing recorded in that world, and on error.
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt("contribution");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error retrieving player contribution: " + e.getMessage());
        }
        return 0;
    }

    public int getPlayerContribution(String playerName) {
        checkConnection();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT SUM(contribution) as total_contribution FROM player_contributions WHERE player_name = ?")) {
            statement.setString(1, playerName);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt("total_contribution");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error retrieving player total contribution: " + e.getMessage());
        }
        return 0;
    }

    // Resetear las contribuciones colectivas de un mundo específico
    public void resetCollectiveContributions(String worldName) {
        // Clears both the world total and every player row for that world in one transaction. The
        // world's total_needed goal is left unchanged.
        checkConnection();
        try {
            connection.setAutoCommit(false); // Iniciar la transacción manualmente
            // Resetear la contribución total del mundo
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE collective_donations SET total_contributed = 0 WHERE world_name = ?")) {
                statement.setString(1, worldName);
                statement.executeUpdate();
            }
            // Eliminar las contribuciones de los jugadores para ese mundo
            try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM player_contributions WHERE world_name = ?")) {
                statement.setString(1, worldName);
                statement.executeUpdate();
            }
            connection.commit(); // Confirmar la transacción
            connection.setAutoCommit(true); // Restablecer el auto-commit
        } catch (SQLException e) {
            try {
                connection.rollback(); // En caso de error, hacer rollback de la transacción
                connection.setAutoCommit(true);
            } catch (SQLException ex) {
                plugin.getLogger().severe("Error rolling back transaction: " + ex.getMessage());
            }
            plugin.getLogger().severe("Error resetting collective contributions: " + e.getMessage());
        }
    }

    // Obtener los mejores contribuidores por mundo
    public List<Map.Entry<String, Integer>> getTopContributors(String worldName, int limit) {
        checkConnection();
        List<Map.Entry<String, Integer>> topContributors = new ArrayList<>();
        // Entries come back in descending contribution order, holding at most limit entries. The
        // order among equal contributions is not fixed by the query. An error yields whatever was
        // collected so far, usually an empty list.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT player_name, contribution FROM player_contributions " +
                        "WHERE world_name = ? ORDER BY contribution DESC LIMIT ?")) {
            statement.setString(1, worldName);
            statement.setInt(2, limit);
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                topContributors.add(new AbstractMap.SimpleEntry<>(
                        resultSet.getString("player_name"),
                        resultSet.getInt("contribution")
                ));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error retrieving top contributors: " + e.getMessage());
        }
        return topContributors;
    }

    // Consultar todos los jugadores aportan al mundo, sin importar el mundo
    public List<Map.Entry<String, Integer>> getTopContributors(int limit) {
        checkConnection();
        List<Map.Entry<String, Integer>> topContributors = new ArrayList<>();
        // Sums each player's rows across all worlds before ranking. A player with 10 in one world
        // and 15 in another appears once with 25.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT player_name, SUM(contribution) as total_contribution FROM player_contributions " +
                        "GROUP BY player_name ORDER BY total_contribution DESC LIMIT ?")) {
            statement.setInt(1, limit);
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                topContributors.add(new AbstractMap.SimpleEntry<>(
                        resultSet.getString("player_name"),
                        resultSet.getInt("total_contribution")
                ));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error retrieving top contributors across all worlds: " + e.getMessage());
        }
        return topContributors;
    }

}
