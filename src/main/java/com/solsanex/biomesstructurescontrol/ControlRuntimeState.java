/*
 * Immutable snapshot of registry scan counts, config entry and validation counts, and a restart
 * flag; empty() gives all zeros and false.
 */
package com.solsanex.biomesstructurescontrol;

public record ControlRuntimeState(
        int biomeCount,
        int dimensionCount,
        int structureCount,
        int structureSetCount,
        int addedEntries,
        int inactiveEntries,
        int validationErrors,
        int conflicts,
        boolean restartRequired) {
    public static ControlRuntimeState empty() {
        return new ControlRuntimeState(0, 0, 0, 0, 0, 0, 0, 0, false);
    }
}
