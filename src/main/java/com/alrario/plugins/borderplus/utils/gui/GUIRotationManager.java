/*
 * Re-rolls configured values in each world's border and collective GUI YAML files on a timer,
 * pushing the results into storage, the files, the loaded GUIs and open menus. The constructor
 * reads settings, seeds per-GUI timestamps (re-applying stored rotations to the files), then
 * starts a repeating task that reads those timestamps. When a GUI's elapsed seconds reach the
 * interval, each item's rotation lists yield random picks. RotationStorageManager persists them,
 * they are written into the GUI file, the GUI reloads from that file and open inventories follow.
 * Timestamps are kept here and mirrored in storage so the schedule survives restarts.
 */
package com.alrario.plugins.borderplus.utils.gui;

import com.alrario.plugins.borderplus.BorderPlus;
import com.alrario.plugins.borderplus.config.BorderConfig;
import com.alrario.plugins.borderplus.inventory.CustomInventoryHolder;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class GUIRotationManager {
    private final BorderPlus plugin;
    private final RotationStorageManager storageManager;
    /**
     * Seconds since the epoch of each GUI's last rotation, keyed as worldName + "_" + guiFileName;
     * an in-memory copy of the times in storage, read by the task and by getTimeUntilNextRotation.
     */
    private final Map<String, Long> lastRotationTimes;
    /**
     * Stays null when rotation is disabled, so reload and shutdown check it before cancelling.
     */
    private BukkitTask rotationTask;
    private boolean isEnabled;
    private int rotationIntervalSeconds;
    private boolean autoRotationNotifications;
    private boolean manualRotationNotifications;
    /**
     * collective_only and world_only filter both notification kinds by whether the GUI file name
     * contains "collective"; with both set, no notice is ever sent.
     */
    private boolean collectiveOnlyNotifications;
    private boolean worldOnlyNotifications;

    public GUIRotationManager(BorderPlus plugin) {
        this.plugin = plugin;
        this.storageManager = new RotationStorageManager(plugin);
        this.lastRotationTimes = new HashMap<>();
        loadConfig();
        initializeRotations();
        startRotationTask();
    }

    /**
     * Runs at construction and on each reload. Missing keys fall back to enabled, a 300-second
     * interval, both notification kinds on and neither filter set.
     */
    private void loadConfig() {
        FileConfiguration config = plugin.getConfig();
        this.isEnabled = config.getBoolean("gui_rotation.enabled", true);
        this.rotationIntervalSeconds = config.getInt("gui_rotation.interval_seconds", 300);
        this.autoRotationNotifications = config.getBoolean("gui_rotation.notifications.auto_rotation", true);
        this.manualRotationNotifications = config.getBoolean("gui_rotation.notifications.manual_rotation", true);
        this.collectiveOnlyNotifications = config.getBoolean("gui_rotation.notifications.collective_only", false);
        this.worldOnlyNotifications = config.getBoolean("gui_rotation.notifications.world_only", false);

        BorderPlus.logInfo(plugin.getMessagesConfig().getMessage("log_gui_rotation_enabled", Map.of("enabled", String.valueOf(isEnabled))));
        BorderPlus.logInfo(plugin.getMessagesConfig().getMessage("log_rotation_interval", Map.of("seconds", String.valueOf(rotationIntervalSeconds))));
        BorderPlus.logInfo(plugin.getMessagesConfig().getMessage("log_auto_notifications", Map.of("enabled", String.valueOf(autoRotationNotifications))));
        BorderPlus.logInfo(plugin.getMessagesConfig().getMessage("log_manual_notifications", Map.of("enabled", String.valueOf(manualRotationNotifications))));
    }

    private void initializeRotations() {
        // With rotation disabled the timestamp map stays empty, and startRotationTask also returns
        // early, so nothing rotates on its own.
        if (!isEnabled) return;

        // Whole seconds, the same unit as the interval and the times kept by
        // RotationStorageManager.
        long now = System.currentTimeMillis() / 1000L;

        for (String worldName : plugin.getBorderConfig().getWorldSettingsMap().keySet()) {
            BorderConfig.WorldSettings worldSettings = plugin.getBorderConfig().getWorldSettings(worldName);
            String borderGuiName = worldSettings.getGuiName();
            String collectiveGuiName = worldSettings.getCollectiveGuiName();

            // Null or empty GUI names are skipped, so a world may seed none, one or both of its
            // menus.
            if (borderGuiName != null && !borderGuiName.isEmpty()) {
                seedOrApplyExisting(worldName, borderGuiName, now);
            }
            if (collectiveGuiName != null && !collectiveGuiName.isEmpty()) {
                seedOrApplyExisting(worldName, collectiveGuiName, now);
            }
        }
    }

    /**
     * A GUI with stored, non-empty rotations gets them written back into its file and its loaded
     * GUI reloaded, so a restart keeps the last rolled values, and its timer resumes from the
     * stored time. A GUI with none starts its interval now and records that time, leaving the file
     * unchanged until its first rotation.
     */
    private void seedOrApplyExisting(String worldName, String guiFileName, long now) {
        if (storageManager.hasRotations(worldName, guiFileName)) {
            Map<String, Object> existingRotations = storageManager.getCurrentRotations(worldName, guiFileName);
            applyRotationsToFile(guiFileName, existingRotations);
            // While HeadDatabase or Skulls delay the GUIs, none is built yet; they read the files.
            if (plugin.getGUIConfig() != null) {
                plugin.getGUIConfig().reloadGUIForWorld(worldName, guiFileName);
            }

            // Example: a stored time of 5000 with a 300-second interval makes the first check at
            // or after 5300 rotate, instead of waiting a full interval from startup.
            Long stored = storageManager.getLastRotationTime(worldName, guiFileName);
            long seeded = stored != null ? stored : now;
            lastRotationTimes.put(worldName + "_" + guiFileName, seeded);
        } else {
            lastRotationTimes.put(worldName + "_" + guiFileName, now);
            storageManager.setLastRotationTime(worldName, guiFileName, now);
        }
    }

    /**
     * runTaskTimer runs on the server thread with no delay and a 600-tick period, about 30 seconds
     * at the normal 20 ticks per second, so a due rotation can lag the interval by up to one
     * period.
     */
    private void startRotationTask() {
        if (!isEnabled) return;

        rotationTask = new BukkitRunnable() {
            @Override
            public void run() {
                checkAndRotateGUIs();
            }
        }.runTaskTimer(plugin, 0L, 600L);

        BorderPlus.logInfo(plugin.getMessagesConfig().getMessage("log_rotation_task_started", Map.of()));
    }

    /**
     * Walks every configured world on each run of the task; here only null GUI names are skipped.
     */
    private void checkAndRotateGUIs() {
        long currentTime = System.currentTimeMillis() / 1000L;

        for (String worldName : plugin.getBorderConfig().getWorldSettingsMap().keySet()) {
            BorderConfig.WorldSettings worldSettings = plugin.getBorderConfig().getWorldSettings(worldName);
            String borderGuiName = worldSettings.getGuiName();
            String collectiveGuiName = worldSettings.getCollectiveGuiName();

            if (borderGuiName != null) {
                checkAndRotateGUIFile(worldName, borderGuiName, currentTime);
            }
            if (collectiveGuiName != null) {
                checkAndRotateGUIFile(worldName, collectiveGuiName, currentTime);
            }
        }
    }

    /**
     * A key not yet in the map, such as a world added after startup, is only seeded from storage
     * or the current time on this call, so it rotates no earlier than the next check.
     */
    private void checkAndRotateGUIFile(String worldName, String guiFileName, long currentTime) {
        String key = worldName + "_" + guiFileName;
        Long lastRotation = lastRotationTimes.get(key);

        if (lastRotation == null) {
            Long stored = storageManager.getLastRotationTime(worldName, guiFileName);
            long seeded = stored != null ? stored : currentTime;
            lastRotationTimes.put(key, seeded);
            return;
        }

        // Example: last rotation 1000, now 1300, interval 300 gives 300 >= 300, so it rotates and
        // both copies of the timestamp become 1300. The timestamp is reset even when rotateGUIFile
        // returned early because the file is absent.
        if (currentTime - lastRotation >= rotationIntervalSeconds) {
            rotateGUIFile(worldName, guiFileName);
            lastRotationTimes.put(key, currentTime);
            storageManager.setLastRotationTime(worldName, guiFileName, currentTime);
        }
    }

    /**
     * Collects rotated values for every item under sectionPath that has a rotation section.
     */
    private void processGUISection(FileConfiguration config, String sectionPath, Map<String, Object> rotations) {
        // A file without this menu path contributes nothing.
        ConfigurationSection itemsSection = config.getConfigurationSection(sectionPath);
        if (itemsSection == null) return;

        // Only direct children count as items; each one is checked for its own rotation
        // subsection.
        for (String itemKey : itemsSection.getKeys(false)) {
            String itemPath = sectionPath + "." + itemKey;

            // contains also passes for a plain rotation value, but getConfigurationSection then
            // yields null and the item is skipped.
            if (config.contains(itemPath + ".rotation")) {
                ConfigurationSection rotationSection = config.getConfigurationSection(itemPath + ".rotation");
                if (rotationSection != null) {
                    applyRotation(itemPath, rotationSection, rotations);
                }
            }
        }
    }

    /**
     * Each list is rolled on its own with a uniform index, and only non-empty lists write keys,
     * all under the item's full path so applyRotationsToFile can set them directly. Example:
     * amounts [16, 32, 64] with nextInt(3) returning 2 writes 64 to both contribution_amount and
     * weight.
     */
    private void applyRotation(String itemPath, ConfigurationSection rotationSection, Map<String, Object> rotations) {
        // Materials rotate only when rotate_material is true; costs, amounts and xp_costs rotate
        // whenever present.
        boolean rotateMaterial = rotationSection.getBoolean("rotate_material", false);
        if (rotateMaterial && rotationSection.contains("materials")) {
            List<String> materials = rotationSection.getStringList("materials");
            if (!materials.isEmpty()) {
                String randomMaterial = materials.get(ThreadLocalRandom.current().nextInt(materials.size()));
                // material and required_material always receive the same pick.
                rotations.put(itemPath + ".material", randomMaterial);
                rotations.put(itemPath + ".required_material", randomMaterial);
            }
        }

        if (rotationSection.contains("costs")) {
            List<Double> costs = rotationSection.getDoubleList("costs");
            if (!costs.isEmpty()) {
                double randomCost = costs.get(ThreadLocalRandom.current().nextInt(costs.size()));
                rotations.put(itemPath + ".cost", randomCost);
            }
        }

        if (rotationSection.contains("amounts")) {
            List<Integer> amounts = rotationSection.getIntegerList("amounts");
            if (!amounts.isEmpty()) {
                int randomAmount = amounts.get(ThreadLocalRandom.current().nextInt(amounts.size()));
                rotations.put(itemPath + ".contribution_amount", randomAmount);
                rotations.put(itemPath + ".weight", randomAmount);
            }
        }

        if (rotationSection.contains("xp_costs")) {
            List<Integer> xpCosts = rotationSection.getIntegerList("xp_costs");
            if (!xpCosts.isEmpty()) {
                int randomXpCost = xpCosts.get(ThreadLocalRandom.current().nextInt(xpCosts.size()));
                rotations.put(itemPath + ".xp_cost", randomXpCost);
            }
        }
    }

    private void rotateGUIFile(String worldName, String guiFileName) {
        rotateGUIFile(worldName, guiFileName, false);
    }

    /**
     * Persisting first means storage holds the new values even if writing the GUI file fails, and
     * startup re-applies them from there. The reload must follow the file write because the GUI is
     * rebuilt from the file, and open menus are updated last from that reloaded GUI.
     */
    private void rotateGUIFile(String worldName, String guiFileName, boolean isManual) {
        Map<String, Object> rotations = processGUIFile(guiFileName);
        // Null only when the GUI file is absent; an existing file with no rotation sections yields
        // an empty map, which is still persisted and counts as no rotations in hasRotations.
        if (rotations == null) return;

        // 1) Persist (authoritative)
        storageManager.setRotations(worldName, guiFileName, rotations);

        // 2) Apply into GUI YAML
        applyRotationsToFile(guiFileName, rotations);

        // 3) Reload in memory
        plugin.getGUIConfig().reloadGUIForWorld(worldName, guiFileName);

        // 4) Update any open inventories
        updateOpenGUIs(worldName, guiFileName);

        // Manual rotations skip the automatic notice because forceRotateGUI sends its own
        // afterwards; the log line is written in both cases.
        if (!isManual) {
            notifyGUIRotation(worldName, guiFileName);
        }

        String displayName = getWorldDisplayName(worldName);
        BorderPlus.logInfo(plugin.getMessagesConfig().getMessage("log_gui_rotated", Map.of(
                "world", displayName,
                "gui", guiFileName,
                "seconds", String.valueOf(rotationIntervalSeconds)
        )));
    }

    /**
     * Only players standing in this world whose top inventory belongs to a CustomInventoryHolder
     * for this world, or for its "collective_" variant, are updated; both menus of the world pass
     * this filter whichever file rotated.
     */
    private void updateOpenGUIs(String worldName, String guiFileName) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.getWorld().getName().equals(worldName)) continue;

            Inventory openInventory = player.getOpenInventory().getTopInventory();
            if (!(openInventory.getHolder() instanceof CustomInventoryHolder)) continue;

            CustomInventoryHolder holder = (CustomInventoryHolder) openInventory.getHolder();
            if (!holder.getWorldName().equals(worldName) && !holder.getWorldName().equals("collective_" + worldName)) {
                continue;
            }

            updateInventoryItems(openInventory, worldName, guiFileName);
        }
    }

    /**
     * The stored rotations only gate the update; the new materials come from the reloaded GUI
     * looked up by the holder's own world name. Only the type is changed, then the stack is set
     * back into its slot so the viewer sees it.
     */
    private void updateInventoryItems(Inventory inventory, String worldName, String guiFileName) {
        Map<String, Object> rotations = storageManager.getCurrentRotations(worldName, guiFileName);
        if (rotations == null || rotations.isEmpty()) return;

        // The reloaded GUI of this menu gives each slot its new material; the item keeps the
        // player's own name and lore.
        WorldGUI worldGUI = plugin.getGUIConfig().getWorldGUI(((CustomInventoryHolder) inventory.getHolder()).getWorldName());
        if (worldGUI == null) return;
        Inventory template = worldGUI.getInventoryHolder().getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType() == Material.AIR) continue;
            // Slots past the template's size get no template item and are left alone.
            ItemStack templateItem = slot < template.getSize() ? template.getItem(slot) : null;
            // Empty template slots and slots already holding the right material need no change.
            if (templateItem == null || templateItem.getType() == item.getType()) continue;
            item.setType(templateItem.getType());
            inventory.setItem(slot, item);
        }
    }

    /**
     * A GUI counts as collective when its file name contains "collective"; the message goes only
     * to players in that world, and nothing is sent if the world is not loaded.
     */
    private void notifyGUIRotation(String worldName, String guiFileName) {
        if (!autoRotationNotifications) return;
        boolean isCollectiveGUI = guiFileName.contains("collective");
        if (collectiveOnlyNotifications && !isCollectiveGUI) return;
        if (worldOnlyNotifications && isCollectiveGUI) return;

        String displayName = getWorldDisplayName(worldName);
        String message = plugin.getMessagesConfig().getMessage("gui_rotation_changed", Map.of(
                "world", displayName,
                "gui", guiFileName
        ));

        World world = Bukkit.getWorld(worldName);
        if (world == null) return;
        world.getPlayers().forEach(player -> player.sendMessage(message));
    }

    public Map<String, Object> getCurrentRotations(String worldName, String guiFileName) {
        return storageManager.getCurrentRotations(worldName, guiFileName);
    }

    /**
     * Example: last rotation 1000, now 1120, interval 300 leaves 180 seconds; an overdue GUI gives
     * 0 rather than a negative value, and an unknown key also gives 0.
     */
    public long getTimeUntilNextRotation(String worldName, String guiFileName) {
        String key = worldName + "_" + guiFileName;
        Long lastRotation = lastRotationTimes.get(key);
        if (lastRotation == null) return 0;

        long currentTime = System.currentTimeMillis() / 1000L;
        long timePassed = currentTime - lastRotation;
        long timeRemaining = rotationIntervalSeconds - timePassed;
        return Math.max(0, timeRemaining);
    }

    /**
     * Rotates at once whatever the timer says, but leaves the timestamp untouched, so the
     * scheduled rotation still comes at its usual time.
     */
    public void forceRotateGUI(String worldName, String guiFileName) {
        rotateGUIFile(worldName, guiFileName, true);
        notifyManualRotation(worldName, guiFileName);
    }

    /**
     * Uses the same collective and world filters as notifyGUIRotation, but is gated by the manual
     * setting and uses the manual message key.
     */
    private void notifyManualRotation(String worldName, String guiFileName) {
        if (!manualRotationNotifications) return;
        boolean isCollectiveGUI = guiFileName.contains("collective");
        if (collectiveOnlyNotifications && !isCollectiveGUI) return;
        if (worldOnlyNotifications && isCollectiveGUI) return;

        String displayName = getWorldDisplayName(worldName);
        String message = plugin.getMessagesConfig().getMessage("gui_rotated_manually", Map.of(
                "world", displayName,
                "gui", guiFileName
        ));

        World world = Bukkit.getWorld(worldName);
        if (world == null) return;
        world.getPlayers().forEach(player -> player.sendMessage(message));
    }

    /**
     * The old task is cancelled first so two timers never run together; storage is reloaded before
     * initializeRotations because seeding reads the stored rotations and times.
     */
    public void reload() {
        if (rotationTask != null) {
            rotationTask.cancel();
        }
        lastRotationTimes.clear();
        storageManager.reload();
        loadConfig();
        initializeRotations();
        startRotationTask();
    }

    /**
     * Only stops the timer; storage needs no flush because every change is saved as it is made.
     */
    public void shutdown() {
        if (rotationTask != null) {
            rotationTask.cancel();
        }
    }

    // ---- IO helpers (menus.*) ----

    private Map<String, Object> processGUIFile(String guiFileName) {
        // The file is read from disk on each call, so picks come from the rotation lists as
        // currently written; both menu paths are scanned whichever menu the file holds.
        File guiFile = new File(plugin.getDataFolder(), guiFileName);
        if (!guiFile.exists()) return null;

        YamlConfiguration config = YamlConfiguration.loadConfiguration(guiFile);
        Map<String, Object> rotations = new HashMap<>();

        processGUISection(config, "menus.border_menu.items", rotations);
        processGUISection(config, "menus.collective_menu.items", rotations);

        return rotations;
    }

    /**
     * Keys are full dotted paths, so set writes each value at its nested place. A missing file is
     * skipped without a message, and a load or save failure is logged and swallowed, leaving the
     * stored values as they are.
     */
    private void applyRotationsToFile(String guiFileName, Map<String, Object> rotations) {
        File guiFile = new File(plugin.getDataFolder(), guiFileName);
        if (!guiFile.exists()) return;

        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(guiFile);
            for (Map.Entry<String, Object> entry : rotations.entrySet()) {
                config.set(entry.getKey(), entry.getValue());
            }
            config.save(guiFile);
            BorderPlus.logInfo("Re-applied stored rotations to GUI file: " + guiFileName);
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to apply rotations to GUI file: " + guiFileName);
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the raw world name when the world has no settings.
     */
    private String getWorldDisplayName(String worldName) {
        BorderConfig.WorldSettings worldSettings = plugin.getBorderConfig().getWorldSettings(worldName);
        return worldSettings != null ? worldSettings.getDisplayName() : worldName;
    }

    public boolean isManualRotationNotificationsEnabled() {
        return manualRotationNotifications;
    }
}
