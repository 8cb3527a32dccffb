/*
 * Carries one scan's output: ID sets per registry kind, maps from each biome or structure ID to
 * related IDs, and spacing and separation per structure set.
 */
package com.solsanex.biomesstructurescontrol.scan;

import java.util.Map;
import java.util.Set;

public record ScanResult(
    Set<String> biomes,
    Set<String> dimensions,
    Set<String> structures,
    Set<String> structureSets,
    Map<String, Set<String>> biomeDimensions,
    Map<String, Set<String>> structureDimensions,
    Map<String, Set<String>> structureBiomes,
    Map<String, Set<String>> structureSetLinks,
    Map<String, Integer> structureSetSpacing,
    Map<String, Integer> structureSetSeparation
) {
}
