/*
 * Turns the biome and structure JSON held by the config manager into worldgen checks.
 * applyStartupChecks activates RuntimeWorldgenRules and warns, once per key, about dimensions
 * whose biome source or chunk generator is not under net.minecraft. and about biomes with active
 * control settings. canStructureStart filters a structure start by its enabled flag, its dimension
 * and biome lists, and its distance from spawn. The conflicts counter and the warned-key set are
 * instance state shared by these methods and reset by clear.
 */
package com.solsanex.biomesstructurescontrol.worldgen;

import com.solsanex.biomesstructurescontrol.ControlRuntimeState;
import com.solsanex.biomesstructurescontrol.SolsanexBiomesStructuresControl;
import com.solsanex.biomesstructurescontrol.config.ControlConfigManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class WorldgenControlService {
    private final ControlConfigManager configManager;
    /**
     * Holds keys already logged, so a repeated warning is not printed again until clear empties
     * the set.
     */
    private final Set<String> warnedCompatibilityKeys = new HashSet<>();
    /**
     * Counts every warnOnce call, including calls whose message is suppressed as a repeat.
     */
    private int conflicts;

    public WorldgenControlService(ControlConfigManager configManager) {
        this.configManager = configManager;
    }

    public void applyStartupChecks(MinecraftServer server, ControlRuntimeState state) {
        // Only the count is reset here, not the warned keys, so warnings logged in an earlier pass
        // stay silent but are still counted.
        conflicts = 0;
        RuntimeWorldgenRules.activate(server, configManager.biomesRoot(), configManager.structuresRoot());

        JsonObject biomes = configManager.biomesRoot().getAsJsonObject("Biomes");
        for (ServerLevel level : server.m_129785_()) {
            String dimensionId = level.m_46472_().m_135782_().toString();
            String biomeSource = level.m_7726_().m_8481_().m_62218_().getClass().getName();
            String chunkGenerator = level.m_7726_().m_8481_().getClass().getName();
            // Any class outside net.minecraft. packages is treated as custom; it is only reported,
            // and nothing changes for that dimension here.
            if (!biomeSource.startsWith("net.minecraft.")) {
                warnOnce("biome_source:" + dimensionId + ":" + biomeSource,
                    "Dimension {} uses custom biome source {}. Biome size and weight controls will be applied only when the source follows the standard Forge/Minecraft registry path.",
                    dimensionId,
                    biomeSource);
            }
            if (!chunkGenerator.startsWith("net.minecraft.")) {
                warnOnce("chunk_generator:" + dimensionId + ":" + chunkGenerator,
                    "Dimension {} uses custom chunk generator {}. Structure collision and biome placement controls may be skipped for unsupported custom generation paths.",
                    dimensionId,
                    chunkGenerator);
            }
        }

        for (String biomeId : biomes.keySet()) {
            // default_settings holds shared fallbacks rather than a biome, and entries that are
            // not objects are ignored.
            if ("default_settings".equals(biomeId) || !biomes.get(biomeId).isJsonObject()) {
                continue;
            }
            ResolvedBiomeSettings settings = resolveBiome(biomeId, biomes.getAsJsonObject(biomeId), biomes.getAsJsonObject("default_settings"));
            // Warns when the biome is disabled or its resolved multiplier differs from 1.0; the
            // size values play no part in this test.
            if (!settings.enabled() || settings.weightMultiplier() == 0.0D || settings.weightMultiplier() != 1.0D) {
                warnOnce("biome_control:" + biomeId,
                    "Biome control for {} is active. Forge 1.20.1 cannot rewrite every third-party biome source at runtime; unsupported sources will keep their original behavior.",
                    biomeId);
            }
        }

    }

    /**
     * Only structures with their own object under Structures are filtered, so an unlisted
     * structure may always start; the default entry only supplies the enabled fallback.
     */
    public boolean canStructureStart(String structureId, String dimensionId, String biomeId, ChunkPos pos, BlockPos levelSpawn) {
        JsonObject structuresRoot = configManager.structuresRoot();
        JsonObject structures = structuresRoot.getAsJsonObject("Structures");
        JsonObject specific = structures.get(structureId) instanceof JsonObject object ? object : null;
        JsonObject defaults = structures.getAsJsonObject("default");
        if (specific == null) {
            return true;
        }

        Boolean enabled = booleanValue(specific, "enabled", booleanValue(defaults, "enabled", Boolean.TRUE));
        if (Boolean.FALSE.equals(enabled)) {
            return false;
        }

        if (!allowsAnyOrContains(specific.get("dimensions"), dimensionId)) {
            return false;
        }

        if (!allowsAnyOrContains(specific.get("biomes"), biomeId)) {
            return false;
        }

        // A missing or non-numeric setting falls back to 100 blocks.
        int distance = intValue(structuresRoot.getAsJsonObject("Control_World_Settings"), "distance_from_world_spawn_in_blocks", 100);
        return isOutsideSpawnDistance(pos, levelSpawn, distance);
    }

    public int conflicts() {
        return conflicts;
    }

    public void refreshLoadedLevels(MinecraftServer server) {
        RuntimeWorldgenRules.refreshLoadedLevels(server);
    }

    /**
     * Also forgets the warned keys, so the next startup pass logs every warning again.
     */
    public void clear() {
        RuntimeWorldgenRules.clear();
        warnedCompatibilityKeys.clear();
        conflicts = 0;
    }

    private void warnOnce(String key, String message, Object... args) {
        conflicts++;
        if (warnedCompatibilityKeys.add(key)) {
            SolsanexBiomesStructuresControl.LOGGER.warn(message, args);
        }
    }

    /**
     * Takes the larger of the per-axis gaps from spawn to the chunk's nearest block, so the
     * blocked zone is a square. For example, with spawn at (0,0) and a chunk spanning x 112..127
     * and z 0..15, dx is 112 and dz is 0, and 112 > 100 allows the start. A gap of exactly 100 is
     * refused.
     */
    private static boolean isOutsideSpawnDistance(ChunkPos pos, BlockPos levelSpawn, int blocks) {
        int minX = pos.m_45604_();
        int maxX = pos.m_45608_();
        int minZ = pos.m_45605_();
        int maxZ = pos.m_45609_();
        int dx = distanceFromRange(levelSpawn.m_123341_(), minX, maxX);
        int dz = distanceFromRange(levelSpawn.m_123343_(), minZ, maxZ);
        return Math.max(dx, dz) > blocks;
    }

    /**
     * Returns zero when the value lies inside min..max inclusive, else the gap to the nearer end.
     */
    private static int distanceFromRange(int value, int min, int max) {
        if (value < min) {
            return min - value;
        }
        if (value > max) {
            return value - max;
        }
        return 0;
    }

    private static ResolvedBiomeSettings resolveBiome(String biomeId, JsonObject specific, JsonObject defaults) {
        Boolean enabled = booleanValue(specific, "enabled", booleanValue(defaults, "enabled", Boolean.TRUE));
        Integer min = intValue(specific, "Biome_Min_Size_Blocks", intValue(defaults, "Biome_Min_Size_Blocks", 100));
        Integer max = intValue(specific, "Biome_Max_Size_Blocks", intValue(defaults, "Biome_Max_Size_Blocks", 300));
        Double weight = doubleValue(specific, "weight_multiplier", doubleValue(defaults, "weight_multiplier", 1.0D));
        return new ResolvedBiomeSettings(biomeId, enabled, min, max, weight);
    }

    /**
     * A missing or non-array value, or an empty array, allows every ID. Otherwise only an exact
     * string match passes, and non-primitive entries count as values but never match, so [{}]
     * rejects every ID.
     */
    private static boolean allowsAnyOrContains(JsonElement values, String expected) {
        if (values == null || !values.isJsonArray()) {
            return true;
        }
        boolean hasValues = false;
        for (JsonElement value : values.getAsJsonArray()) {
            hasValues = true;
            if (value.isJsonPrimitive() && expected.equals(value.getAsString())) {
                return true;
            }
        }
        return !hasValues;
    }

    /**
     * A missing key or JSON null yields the fallback, but unlike the numeric readers there is no
     * exception guard around the read.
     */
    private static Boolean booleanValue(JsonObject object, String key, Boolean fallback) {
        return object == null || !object.has(key) || object.get(key).isJsonNull() ? fallback : object.get(key).getAsBoolean();
    }

    /**
     * Any RuntimeException while reading, such as one from a non-numeric string, yields the
     * fallback, as does a JSON null.
     */
    private static Integer intValue(JsonObject object, String key, Integer fallback) {
        try {
            return object == null || !object.has(key) || object.get(key).isJsonNull() ? fallback : object.get(key).getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static Double doubleValue(JsonObject object, String key, Double fallback) {
        try {
            return object == null || !object.has(key) || object.get(key).isJsonNull() ? fallback : object.get(key).getAsDouble();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String stringValue(JsonObject object, String key, String fallback) {
        return object == null || !object.has(key) || object.get(key).isJsonNull()
            ? fallback
            : object.get(key).getAsString().toUpperCase(Locale.ROOT);
    }

    /**
     * Holds the per-biome values resolved from the biome entry, then default_settings, then the
     * built-in fallbacks of true, 100, 300 and 1.0.
     */
    private record ResolvedBiomeSettings(
        String id,
        Boolean enabled,
        Integer minSizeBlocks,
        Integer maxSizeBlocks,
        Double weightMultiplier
    ) {
    }
}
