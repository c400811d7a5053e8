/*
 * Fetches the newest version string from the URL set in config.yml and compares it with the
 * running version. Each outcome, including a failure, is written as an info log line.
 */
package com.alrario.plugins.borderplus.utils.upd;

import com.alrario.plugins.borderplus.BorderPlus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Update check: reads the newest version, one line of plain text, from update_check.url in
 * config.yml and logs whether the running version is the newest. Failures are logged, never thrown.
 */
public final class UpdateChecker {
    /**
     * Applied separately to connecting and to reading, so a silent server cannot hold the check
     * indefinitely.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    private UpdateChecker() {
    }

    public static void checkVersion(String current) {
        // The empty default makes a missing key behave the same as an empty one.
        String url = JavaPlugin.getPlugin(BorderPlus.class).getConfig().getString("update_check.url", "");
        if (url.isBlank()) {
            BorderPlus.logInfo("Update check skipped: update_check.url is not set.");
            return;
        }
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String newest;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line of the response is used; anything after it is ignored.
                newest = reader.readLine();
            }
            if (newest == null || newest.isBlank()) {
                BorderPlus.logInfo("Update check failed: " + url + " gave no version.");
            } else if (newest.trim().equals(current)) {
                BorderPlus.logInfo("You are running the newest version (" + current + ").");
            } else {
                BorderPlus.logInfo("A new version is available: " + newest.trim() + " (you are running " + current + ").");
            }
        } catch (IOException | IllegalArgumentException e) {
            BorderPlus.logInfo("Update check failed: " + e);
        }
    }
}
