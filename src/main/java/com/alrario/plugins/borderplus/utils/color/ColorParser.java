package com.alrario.plugins.borderplus.utils.color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the ampersand colour codes of the config files into the section-sign codes that
 * LegacyComponentSerializer.legacySection() reads: "&#rrggbb" becomes "§x§r§r§g§g§b§b" and "&a"
 * becomes "§a".
 */
public final class ColorParser {
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private ColorParser() {
    }

    public static String hex(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = HEX.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            StringBuilder sectionForm = new StringBuilder("§x");
            for (char digit : matcher.group(1).toCharArray()) {
                sectionForm.append('§').append(digit);
            }
            matcher.appendReplacement(result, sectionForm.toString());
        }
        matcher.appendTail(result);
        return CODE.matcher(result).replaceAll("§$1");
    }
}
