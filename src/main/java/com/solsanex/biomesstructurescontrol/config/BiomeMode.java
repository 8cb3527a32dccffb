/*
 * Three biome selection modes. parse never fails: null or unknown text maps to ORIGINAL, and
 * isValid reports whether the same input actually names a mode. Both trim and upper-case with
 * Locale.ROOT, so " whitelist " matches WHITELIST.
 */
package com.solsanex.biomesstructurescontrol.config;

import java.util.Locale;

public enum BiomeMode {
    ORIGINAL,
    WHITELIST,
    BLACKLIST;

    public static BiomeMode parse(String value) {
        if (value == null) {
            return ORIGINAL;
        }
        try {
            return BiomeMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return ORIGINAL;
        }
    }

    public static boolean isValid(String value) {
        if (value == null) {
            return false;
        }
        try {
            BiomeMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
