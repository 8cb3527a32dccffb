/*
 * Holds the active biome and structure rules built from two JSON documents and answers
 * world-generation queries against them through static entry points. activate clears every lookup
 * map, maps each chunk generator, biome source and structure placement object (by identity) to its
 * dimension or structure-set id, then publishes a Snapshot with per-level spawn points; clear
 * resets to an empty Snapshot that allows every structure and replaces no biome. Each query reads
 * the current Snapshot from ACTIVE and resolves its object key to an id, falling back to
 * "unknown:unknown". Structure queries check enable, dimension and biome lists, then a
 * spawn-distance rule and either a per-dimension slot grid or a minimum gap to positions stored
 * through recordGeneratedStructure. Biome queries pick replacements with deterministic hash rolls
 * per cell, so the same inputs and rules give the same biome.
 */
package com.solsanex.biomesstructurescontrol.worldgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;

public final class RuntimeWorldgenRules {
    /**
     * Swapped whole on activate, clear and refresh, so a reader works against one consistent rule
     * set; a Snapshot is replaced, not edited.
     */
    private static final AtomicReference<Snapshot> ACTIVE = new AtomicReference<>(Snapshot.empty());
    /**
     * Keyed by object identity, not equals, so lookups succeed only with the exact generator
     * instances registered here; any other generator resolves to "unknown:unknown".
     */
    private static final Map<Object, String> GENERATOR_DIMENSIONS = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * One biome source can serve several dimensions, so it maps to a set of dimension ids;
     * replacementBiomeFor uses an empty set for an unregistered source.
     */
    private static final Map<Object, Set<String>> BIOME_SOURCE_DIMENSIONS = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<Object, String> PLACEMENT_STRUCTURE_SETS = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Per dimension id, the structure positions stored through recordGeneratedStructure, which
     * canUseStructureSlot measures minimum gaps against. Each list is a synchronized list and is
     * iterated only inside a synchronized block on it, as Collections.synchronizedList requires.
     */
    private static final Map<String, List<PlannedStructure>> ACCEPTED_STRUCTURES = new ConcurrentHashMap<>();

    private RuntimeWorldgenRules() {
    }

    /**
     * Maps are cleared first so objects from an earlier activation keep no stale ids and recorded
     * positions start empty; level stems are registered before the ServerLevels, so a
     * ServerLevel's id replaces a stem's id for the same object, and the Snapshot is published
     * only after the maps are filled.
     */
    public static void activate(MinecraftServer server, JsonObject biomes, JsonObject structures) {
        GENERATOR_DIMENSIONS.clear();
        BIOME_SOURCE_DIMENSIONS.clear();
        PLACEMENT_STRUCTURE_SETS.clear();
        ACCEPTED_STRUCTURES.clear();
        registerLevelStemGenerators(server);
        registerLoadedLevelGenerators(server);
        ACTIVE.set(Snapshot.from(server, biomes, structures).withSpawnChunks(server));
    }

    /**
     * Leaves an empty Snapshot, under which every structure is allowed and no biome is replaced,
     * and drops all recorded structure positions.
     */
    public static void clear() {
        GENERATOR_DIMENSIONS.clear();
        BIOME_SOURCE_DIMENSIONS.clear();
        PLACEMENT_STRUCTURE_SETS.clear();
        ACCEPTED_STRUCTURES.clear();
        ACTIVE.set(Snapshot.empty());
    }

    /**
     * Adds entries for the current ServerLevels without clearing earlier entries or recorded
     * positions, then republishes the same rules with spawn points re-read from those levels.
     */
    public static void refreshLoadedLevels(MinecraftServer server) {
        registerLoadedLevelGenerators(server);
        Snapshot current = ACTIVE.get();
        ACTIVE.set(current.withSpawnChunks(server));
    }

    /**
     * Structures that have no rule in the configuration are allowed; see
     * Snapshot.shouldAllowStructure for the order of checks.
     */
    public static boolean shouldAllowStructure(Object chunkGenerator, String structureId, Set<String> biomeIds, ChunkPos chunkPos) {
        String dimension = GENERATOR_DIMENSIONS.getOrDefault(chunkGenerator, "unknown:unknown");
        return ACTIVE.get().shouldAllowStructure(structureId, dimension, biomeIds, chunkPos);
    }

    /**
     * Depends only on the world generation mode; the generator argument is not consulted.
     */
    public static boolean shouldUseControlledStructureGeneration(Object chunkGenerator) {
        return ACTIVE.get().worldRule.controlledGeneration();
    }

    public static boolean shouldRunControlledStructurePass(Object chunkGenerator, ChunkPos chunkPos) {
        String dimension = GENERATOR_DIMENSIONS.getOrDefault(chunkGenerator, "unknown:unknown");
        return ACTIVE.get().shouldRunControlledStructurePass(dimension, chunkPos);
    }

    /**
     * In controlled mode, true when the structure has a rule, is enabled, is allowed in this
     * dimension and one of these biomes, and the chunk is the dimension's slot and clear of spawn
     * and of recorded structures.
     */
    public static boolean shouldTryControlledStructureEntry(Object chunkGenerator, String structureId, Set<String> biomeIds, ChunkPos chunkPos) {
        String dimension = GENERATOR_DIMENSIONS.getOrDefault(chunkGenerator, "unknown:unknown");
        return ACTIVE.get().shouldTryControlledStructureEntry(structureId, dimension, biomeIds, chunkPos);
    }

    /**
     * Gives the same answer as shouldTryControlledStructureEntry for the same arguments; only the
     * order of the checks differs.
     */
    public static boolean shouldForceControlledStructureStart(Object chunkGenerator, String structureId, Set<String> biomeIds, ChunkPos chunkPos) {
        String dimension = GENERATOR_DIMENSIONS.getOrDefault(chunkGenerator, "unknown:unknown");
        return ACTIVE.get().shouldForceControlledStructureStart(structureId, dimension, biomeIds, chunkPos);
    }

    /**
     * True only for structures whose rule lists this biome; structures without a rule or without a
     * biome list get false.
     */
    public static boolean shouldAllowStructureBiome(String structureId, String originalBiomeId) {
        return ACTIVE.get().shouldAllowStructureBiome(structureId, originalBiomeId);
    }

    /**
     * Stores the position under the generator's dimension so later gap checks see it; a second
     * record for the same chunk is ignored.
     */
    public static void recordGeneratedStructure(Object chunkGenerator, String structureId, ChunkPos chunkPos) {
        String dimension = GENERATOR_DIMENSIONS.getOrDefault(chunkGenerator, "unknown:unknown");
        ACTIVE.get().recordGeneratedStructure(structureId, dimension, chunkPos);
    }

    /**
     * With no dimension context the strict grid is skipped and every biome rule applies, and quart
     * coordinates 0 place the query in cell (0, 0).
     */
    public static Optional<Holder<Biome>> replacementBiomeFor(String originalBiomeId) {
        return ACTIVE.get().replacementBiomeFor(Set.of(), originalBiomeId, 0, 0, 0);
    }

    public static Optional<Holder<Biome>> replacementBiomeFor(Object biomeSource, String originalBiomeId, int quartX, int quartY, int quartZ) {
        return ACTIVE.get().replacementBiomeFor(BIOME_SOURCE_DIMENSIONS.getOrDefault(biomeSource, Set.of()), originalBiomeId, quartX, quartY, quartZ);
    }

    /**
     * The placement object is mapped to its structure-set id; a placement with no set rule still
     * gets the world-wide gap override unless potentialMaximumGap is 0 or less.
     */
    public static Optional<ChunkPos> overrideRandomSpreadPotentialChunk(Object placement, long worldSeed, int chunkX, int chunkZ, int originalSpacing, int originalSeparation, RandomSpreadType spreadType, int salt) {
        String setId = PLACEMENT_STRUCTURE_SETS.getOrDefault(placement, "unknown:unknown");
        return ACTIVE.get().overrideRandomSpreadPotentialChunk(setId, worldSeed, chunkX, chunkZ, originalSpacing, originalSeparation, spreadType, salt);
    }

    /**
     * Like shouldUseControlledStructureGeneration, true exactly in the controlled generation mode.
     */
    public static boolean shouldAllowExtraRandomSpreadPlacement() {
        return ACTIVE.get().worldRule.controlledGeneration();
    }

    public static boolean shouldUseRuntimeBiomeReplacement() {
        return ACTIVE.get().runtimeBiomeReplacement();
    }

    /**
     * Walks the LevelStem registry, keying each stem's f_63976_ object by the stem id and adding
     * that id to the set for its m_62218_ object, then keys every StructureSet's f_210004_ object
     * by the set id.
     */
    private static void registerLevelStemGenerators(MinecraftServer server) {
        Registry<LevelStem> levelStems = server.m_206579_().m_175515_(Registries.f_256862_);
        for (ResourceLocation id : levelStems.m_6566_()) {
            LevelStem levelStem = levelStems.m_7745_(id);
            if (levelStem != null) {
                GENERATOR_DIMENSIONS.put(levelStem.f_63976_(), id.toString());
                BIOME_SOURCE_DIMENSIONS.computeIfAbsent(levelStem.f_63976_().m_62218_(), key -> new LinkedHashSet<>())
                        .add(id.toString());
            }
        }

        Registry<StructureSet> structureSets = server.m_206579_().m_175515_(Registries.f_256998_);
        for (ResourceLocation id : structureSets.m_6566_()) {
            StructureSet structureSet = structureSets.m_7745_(id);
            if (structureSet != null) {
                PLACEMENT_STRUCTURE_SETS.put(structureSet.f_210004_(), id.toString());
            }
        }
    }

    /**
     * For each ServerLevel, keys the m_7726_().m_8481_() object by the level's id string and adds
     * that id to the set for its m_62218_ object; entries put here replace earlier ones for the
     * same object, while the sets only grow.
     */
    private static void registerLoadedLevelGenerators(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            GENERATOR_DIMENSIONS.put(level.m_7726_().m_8481_(), level.m_46472_().m_135782_().toString());
            BIOME_SOURCE_DIMENSIONS.computeIfAbsent(level.m_7726_().m_8481_().m_62218_(), key -> new LinkedHashSet<>())
                    .add(level.m_46472_().m_135782_().toString());
        }
    }

    /**
     * A fixed set of rules for one configuration: biome and structure rules by id, every registry
     * biome holder by id, structure-set placement overrides, the runtime replacement switch and
     * world settings. All structure and biome decisions for a query are made against one Snapshot
     * read from ACTIVE; spawn points are added by building a new Snapshot.
     */
    private record Snapshot(
            Map<String, BiomeRule> biomes,
            Map<String, Holder<Biome>> biomeHolders,
            Map<String, StructureRule> structures,
            Map<String, StructureSetRule> structureSets,
            StructureDefaults structureDefaults,
            boolean runtimeBiomeReplacement,
            WorldRule worldRule
    ) {
        /**
         * With no rules, shouldAllowStructure is true for every id and the controlled checks are
         * false; runtime replacement is off and the world rule has zero gaps and spawn distance.
         */
        static Snapshot empty() {
            return new Snapshot(Map.of(), Map.of(), Map.of(), Map.of(), new StructureDefaults(true), false, WorldRule.empty());
        }

        /**
         * Needs a "Biomes" object in the biome JSON and a "Structures" object in the structure
         * JSON, since both are dereferenced directly; "Structure_Sets", "Control_World_Settings"
         * and each default block may be absent, and their values then fall back to the literals
         * below.
         */
        static Snapshot from(MinecraftServer server, JsonObject biomes, JsonObject structures) {
            Registry<Biome> biomeRegistry = server.m_206579_().m_175515_(Registries.f_256952_);
            // Every registry biome is collected, not only configured ones, so a configured id can
            // be turned back into a holder; configured ids missing here are filtered out of
            // replacement candidates.
            Map<String, Holder<Biome>> biomeHolders = new LinkedHashMap<>();
            for (ResourceLocation id : biomeRegistry.m_6566_()) {
                biomeRegistry.m_203636_(ResourceKey.m_135785_(Registries.f_256952_, id))
                        .ifPresent(holder -> biomeHolders.put(id.toString(), holder));
            }

            Map<String, BiomeRule> biomeRules = new LinkedHashMap<>();
            JsonObject biomeObject = biomes.getAsJsonObject("Biomes");
            JsonObject biomeDefaults = biomeObject.getAsJsonObject("default_settings");
            boolean defaultBiomeEnabled = bool(biomeDefaults, "enabled", true);
            boolean runtimeBiomeReplacement = bool(biomeDefaults, "runtime_replacement_enabled", false);
            double defaultBiomeWeight = dbl(biomeDefaults, "weight_multiplier", 1.0D);
            int defaultBiomeMinSizeBlocks = integer(biomeDefaults, "Biome_Min_Size_Blocks", 100);
            int defaultBiomeMaxSizeBlocks = integer(biomeDefaults, "Biome_Max_Size_Blocks", 300);
            // Non-object entries and the default block are skipped; a missing field inherits the
            // default_settings value.
            for (String id : biomeObject.keySet()) {
                if ("default_settings".equals(id) || !biomeObject.get(id).isJsonObject()) {
                    continue;
                }
                JsonObject item = biomeObject.getAsJsonObject(id);
                int minimumSizeBlocks = integer(item, "Biome_Min_Size_Blocks", defaultBiomeMinSizeBlocks);
                int maximumSizeBlocks = integer(item, "Biome_Max_Size_Blocks", defaultBiomeMaxSizeBlocks);
                boolean enabled = bool(item, "enabled", defaultBiomeEnabled);
                double weight = dbl(item, "weight_multiplier", defaultBiomeWeight);
                // Sizes are normalized so the minimum is at least 4 and the maximum never below
                // the minimum; e.g. min 2 and max 3 become 4 and 4.
                int normalizedMinimum = Math.max(4, minimumSizeBlocks);
                int normalizedMaximum = Math.max(normalizedMinimum, maximumSizeBlocks);
                // A biome counts as controlled when any of its settings differs from the defaults
                boolean controlled = enabled != defaultBiomeEnabled
                        || Math.abs(weight - defaultBiomeWeight) > 0.000001D
                        || normalizedMinimum != Math.max(4, defaultBiomeMinSizeBlocks)
                        || normalizedMaximum != Math.max(Math.max(4, defaultBiomeMinSizeBlocks), defaultBiomeMaxSizeBlocks);
                // An empty or missing dimensions list means the rule applies in every dimension
                // (see appliesToAny).
                biomeRules.put(id, new BiomeRule(enabled, weight, normalizedMinimum, normalizedMaximum, strings(item.get("dimensions")), controlled));
            }

            JsonObject structureObject = structures.getAsJsonObject("Structures");
            WorldRule worldRule = WorldRule.from(structures.getAsJsonObject("Control_World_Settings"));
            JsonObject defaultsObject = structureObject.getAsJsonObject("default");
            StructureDefaults defaults = new StructureDefaults(bool(defaultsObject, "enabled", true));

            // Only the default block's frequency_multiplier is passed on to each set; spacing and
            // separation are taken per set, and null there means derive them from the world gaps.
            Map<String, StructureSetRule> structureSetRules = new LinkedHashMap<>();
            JsonObject structureSetObject = structures.getAsJsonObject("Structure_Sets");
            if (structureSetObject != null) {
                JsonObject structureSetDefaultsObject = structureSetObject.getAsJsonObject("default");
                StructureSetRule structureSetDefaults = new StructureSetRule(
                        nullableInteger(structureSetDefaultsObject, "spacing_chunks"),
                        nullableInteger(structureSetDefaultsObject, "separation_chunks"),
                        dbl(structureSetDefaultsObject, "frequency_multiplier", 1.0D)
                );
                for (String id : structureSetObject.keySet()) {
                    if ("default".equals(id) || !structureSetObject.get(id).isJsonObject()) {
                        continue;
                    }
                    JsonObject item = structureSetObject.getAsJsonObject(id);
                    structureSetRules.put(id, new StructureSetRule(
                            nullableInteger(item, "spacing_chunks"),
                            nullableInteger(item, "separation_chunks"),
                            dbl(item, "frequency_multiplier", structureSetDefaults.frequencyMultiplier())
                    ));
                }
            }

            Map<String, StructureRule> structureRules = new LinkedHashMap<>();
            // Each structure's enabled flag falls back to Structures.default.enabled, itself true
            // when absent; empty dimensions or biomes lists put no limit on shouldAllowStructure.
            for (String id : structureObject.keySet()) {
                if ("default".equals(id) || !structureObject.get(id).isJsonObject()) {
                    continue;
                }
                JsonObject item = structureObject.getAsJsonObject(id);
                structureRules.put(id, new StructureRule(
                        bool(item, "enabled", defaults.enabled()),
                        strings(item.get("dimensions")),
                        strings(item.get("biomes"))
                ));
            }
            return new Snapshot(biomeRules, biomeHolders, structureRules, structureSetRules, defaults, runtimeBiomeReplacement, worldRule);
        }

        /**
         * Spawn points combine those already in the world rule with one per ServerLevel, keyed by
         * the level's id, a level replacing an earlier entry with the same id; x and z come from
         * m_123341_ and m_123343_ of m_220360_.
         */
        Snapshot withSpawnChunks(MinecraftServer server) {
            Map<String, SpawnPoint> spawnPoints = new LinkedHashMap<>(worldRule.spawnPoints());
            for (ServerLevel level : server.m_129785_()) {
                spawnPoints.put(level.m_46472_().m_135782_().toString(), new SpawnPoint(level.m_220360_().m_123341_(), level.m_220360_().m_123343_()));
            }
            return new Snapshot(biomes, biomeHolders, structures, structureSets, structureDefaults, runtimeBiomeReplacement, worldRule.withSpawnPoints(spawnPoints));
        }

        /**
         * A structure with no rule is allowed outright; then disabled, wrong-dimension and
         * wrong-biome cases are refused. In controlled mode the slot grid and spawn distance alone
         * decide, without the recorded-gap test; otherwise spawn distance and the minimum gap to
         * recorded structures decide.
         */
        boolean shouldAllowStructure(String structureId, String dimensionId, Set<String> biomeIds, ChunkPos chunkPos) {
            StructureRule structure = structures.get(structureId);
            if (structure == null) {
                return true;
            }
            if (!structure.enabled()) {
                return false;
            }
            if (!structure.dimensions().isEmpty() && !structure.dimensions().contains(dimensionId)) {
                return false;
            }
            if (!structure.biomes().isEmpty() && !matchesControlledStructureBiome(structure, biomeIds)) {
                return false;
            }
            if (worldRule.controlledGeneration()) {
                return isControlledStructureSlot(dimensionId, chunkPos);
            }
            return canUseStructureSlot(dimensionId, chunkPos, worldRule.minimumGapFor(dimensionId), worldRule.spawnDistanceBlocks());
        }

        /**
         * The slot test already includes the spawn distance; the gap test then also requires
         * distance from every recorded structure in the dimension.
         */
        boolean shouldRunControlledStructurePass(String dimensionId, ChunkPos chunkPos) {
            return worldRule.controlledGeneration()
                    && isControlledStructureSlot(dimensionId, chunkPos)
                    && canUseStructureSlot(dimensionId, chunkPos, worldRule.minimumGapFor(dimensionId), worldRule.spawnDistanceBlocks());
        }

        /**
         * Unlike shouldAllowStructure, a structure without a rule or without a biome list is never
         * tried here, because matchesControlledStructureBiome is false for an empty list.
         */
        boolean shouldTryControlledStructureEntry(String structureId, String dimensionId, Set<String> biomeIds, ChunkPos chunkPos) {
            StructureRule structure = structures.get(structureId);
            if (!worldRule.controlledGeneration() || structure == null || !structure.enabled()) {
                return false;
            }
            if (!structure.dimensions().isEmpty() && !structure.dimensions().contains(dimensionId)) {
                return false;
            }
            return matchesControlledStructureBiome(structure, biomeIds)
                    && isControlledStructureSlot(dimensionId, chunkPos)
                    && canUseStructureSlot(dimensionId, chunkPos, worldRule.minimumGapFor(dimensionId), worldRule.spawnDistanceBlocks());
        }

        boolean shouldForceControlledStructureStart(String structureId, String dimensionId, Set<String> biomeIds, ChunkPos chunkPos) {
            StructureRule structure = structures.get(structureId);
            if (!worldRule.controlledGeneration() || structure == null || !structure.enabled()) {
                return false;
            }
            if (!structure.dimensions().isEmpty() && !structure.dimensions().contains(dimensionId)) {
                return false;
            }
            return isControlledStructureSlot(dimensionId, chunkPos)
                    && matchesControlledStructureBiome(structure, biomeIds)
                    && canUseStructureSlot(dimensionId, chunkPos, worldRule.minimumGapFor(dimensionId), worldRule.spawnDistanceBlocks());
        }

        boolean shouldAllowStructureBiome(String structureId, String originalBiomeId) {
            StructureRule structure = structures.get(structureId);
            return structure != null && !structure.biomes().isEmpty() && structure.biomes().contains(originalBiomeId);
        }

        void recordGeneratedStructure(String structureId, String dimensionId, ChunkPos chunkPos) {
            addStructureSlot(structureId, dimensionId, chunkPos);
        }

        /**
         * Does nothing unless runtime replacement is enabled; a strict-grid biome, when found,
         * overrides everything, and otherwise only a biome whose rule applies to these dimensions
         * can be replaced, and only when one of four reasons holds.
         */
        Optional<Holder<Biome>> replacementBiomeFor(Set<String> activeDimensions, String originalBiomeId, int quartX, int quartY, int quartZ) {
            if (!runtimeBiomeReplacement) {
                return Optional.empty();
            }
            // With a non-empty dimension set and at least one enabled, positive-weight, applicable
            // biome that has a holder, the grid returns a biome, so the per-biome rules below run
            // only when the set is empty or no biome qualifies.
            Optional<Holder<Biome>> gridReplacement = strictGridBiomeFor(activeDimensions, quartX, quartZ);
            if (gridReplacement.isPresent()) {
                return gridReplacement;
            }
            BiomeRule rule = biomes.get(originalBiomeId);
            if (rule == null || !rule.appliesToAny(activeDimensions)) {
                return Optional.empty();
            }
            // quartX * 4 brings the quart coordinate to the scale of the size settings; e.g. with
            // a 100 cell, quartX 50 gives floorDiv(200, 100) = 2, so quartX 50 to 74 share one
            // roll.
            ChunkPos biomeCell = new ChunkPos(
                    Math.floorDiv(quartX * 4, rule.cellSizeBlocks()),
                    Math.floorDiv(quartZ * 4, rule.cellSizeBlocks())
            );
            double roll = deterministicRoll(originalBiomeId, biomeCell);
            // A disabled biome, or one with weight 0 or less, is replaced on every cell.
            boolean disabledOriginal = !rule.enabled() || rule.weightMultiplier() <= 0.0D;
            // A weight below 1 keeps the original on that share of cells: with weight 0.6, rolls
            // of 0.6 and above, about 40% of cells, are replaced.
            boolean weightedReplacement = rule.weightMultiplier() < 1.0D && roll >= rule.weightMultiplier();
            // Boosted and controlled checks reuse the same roll, so their chances overlap rather
            // than add; each chance is capped at 0.85.
            boolean boostedAlternative = hasBoostedAlternatives(activeDimensions)
                    && roll < boostedReplacementChance(activeDimensions, originalBiomeId);
            boolean controlledReplacement = hasControlledAlternatives(activeDimensions)
                    && roll < controlledReplacementChance(activeDimensions, originalBiomeId);
            if (!disabledOriginal && !weightedReplacement && !boostedAlternative && !controlledReplacement) {
                return Optional.empty();
            }
            // Candidates are limited to controlled biomes only when the original is kept by its
            // own settings and the controlled roll hit; when no candidate remains the result is
            // empty and the original stays.
            return weightedReplacement(activeDimensions, originalBiomeId, quartX, quartY, quartZ, controlledReplacement && !disabledOriginal && !weightedReplacement);
        }

        /**
         * Candidates are sorted by id, the cell size is the smallest maximum size among them (at
         * least 4), and cell (x, z) takes index (x + z) mod count; e.g. candidates a, b, c and
         * cell (2, 3) give 5 mod 3 = 2, so c, and cells on the same diagonal share a biome.
         */
        private Optional<Holder<Biome>> strictGridBiomeFor(Set<String> activeDimensions, int quartX, int quartZ) {
            if (activeDimensions.isEmpty()) {
                return Optional.empty();
            }
            List<Map.Entry<String, BiomeRule>> candidates = biomes.entrySet().stream()
                    .filter(entry -> entry.getValue().enabled())
                    .filter(entry -> entry.getValue().weightMultiplier() > 0.0D)
                    .filter(entry -> entry.getValue().appliesToAny(activeDimensions))
                    .filter(entry -> biomeHolders.containsKey(entry.getKey()))
                    .sorted(Map.Entry.comparingByKey())
                    .toList();
            if (candidates.isEmpty()) {
                return Optional.empty();
            }
            int cellSize = candidates.stream()
                    .mapToInt(entry -> Math.max(4, entry.getValue().maxSizeBlocks()))
                    .min()
                    .orElse(300);
            cellSize = Math.max(4, cellSize);
            ChunkPos cell = new ChunkPos(Math.floorDiv(quartX * 4, cellSize), Math.floorDiv(quartZ * 4, cellSize));
            int index = candidates.size() == 1
                    ? 0
                    : Math.floorMod(cell.f_45578_ + cell.f_45579_, candidates.size());
            return Optional.ofNullable(biomeHolders.get(candidates.get(index).getKey()));
        }

        /**
         * Works the same in every dimension, since a placement carries no dimension; a set without
         * a rule or without spacing takes the smallest configured maximum gap, capped at the
         * original spacing.
         */
        Optional<ChunkPos> overrideRandomSpreadPotentialChunk(String setId, long worldSeed, int chunkX, int chunkZ, int originalSpacing, int originalSeparation, RandomSpreadType spreadType, int salt) {
            StructureSetRule rule = structureSets.get(setId);
            if (rule == null && worldRule.potentialMaximumGap() <= 0) {
                return Optional.empty();
            }
            int effectiveSpacing = rule == null || rule.spacingChunks() == null
                    ? Math.min(originalSpacing, worldRule.potentialMaximumGap())
                    : rule.spacingChunks();
            // Without explicit spacing, a multiplier above 1 sets spacing to originalSpacing /
            // sqrt(multiplier), so regions per area scale by the multiplier: spacing 32 with
            // multiplier 4 gives floor(32 / 2) = 16, four times as many regions.
            if (rule != null && rule.spacingChunks() == null && rule.frequencyMultiplier() > 1.0D) {
                effectiveSpacing = Math.max(1, (int) Math.floor(originalSpacing / Math.sqrt(rule.frequencyMultiplier())));
            }
            // Separation is kept below spacing so the offset range stays at least 1; e.g. no rule,
            // original spacing 32 and separation 8, world gaps 3 and 4: spacing min(32, 4) = 4,
            // separation min(max(3, 8), 3) = 3, range 1.
            int defaultSeparation = Math.min(Math.max(worldRule.potentialMinimumGap(), originalSeparation), Math.max(0, effectiveSpacing - 1));
            int effectiveSeparation = rule == null || rule.separationChunks() == null
                    ? defaultSeparation
                    : rule.separationChunks();
            effectiveSpacing = Math.max(1, effectiveSpacing);
            // Explicit values are clamped too: spacing at least 1 and separation within 0 to
            // spacing - 1, so range is never 0 or less.
            effectiveSeparation = Math.max(0, Math.min(effectiveSeparation, effectiveSpacing - 1));

            int regionX = Math.floorDiv(chunkX, effectiveSpacing);
            int regionZ = Math.floorDiv(chunkZ, effectiveSpacing);
            // The only inputs to the offsets are worldSeed, the region, salt and spreadType, so
            // every chunk of one region gets the same potential chunk.
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.m_190058_(worldSeed, regionX, regionZ, salt);
            int range = effectiveSpacing - effectiveSeparation;
            int offsetX = spreadType.m_227018_(random, range);
            int offsetZ = spreadType.m_227018_(random, range);
            // The region's corner plus offsets below range; e.g. chunkX 10 with spacing 4 is
            // region 2, corner 8.
            return Optional.of(new ChunkPos(regionX * effectiveSpacing + offsetX, regionZ * effectiveSpacing + offsetZ));
        }

        /**
         * True when the effective spacing, found as in overrideRandomSpreadPotentialChunk without
         * the frequency step, is no larger than the original; e.g. original 32 and rule spacing 40
         * give false.
         */
        boolean shouldAllowExtraRandomSpreadPlacement(String setId, int chunkX, int chunkZ, int originalSpacing, int salt) {
            StructureSetRule rule = structureSets.get(setId);
            int effectiveSpacing = rule == null || rule.spacingChunks() == null
                    ? Math.min(originalSpacing, worldRule.potentialMaximumGap())
                    : rule.spacingChunks();
            effectiveSpacing = Math.max(1, effectiveSpacing);
            return effectiveSpacing <= Math.max(1, originalSpacing);
        }

        private boolean hasBoostedAlternatives(Set<String> activeDimensions) {
            return biomes.values().stream()
                    .anyMatch(rule -> rule.enabled() && rule.weightMultiplier() > 1.0D && rule.appliesToAny(activeDimensions));
        }

        /**
         * controlled marks a biome whose settings differ from default_settings, as worked out in
         * from.
         */
        private boolean hasControlledAlternatives(Set<String> activeDimensions) {
            return biomes.values().stream()
                    .anyMatch(rule -> rule.controlled() && rule.enabled() && rule.weightMultiplier() > 0.0D && rule.appliesToAny(activeDimensions));
        }

        /**
         * Share of total weight that boosted biomes other than the original add above weight 1;
         * e.g. a at 2 and the original b at 1 give (2 - 1) / 3, about 0.33. Disabled or
         * non-applying biomes count in neither sum.
         */
        private double boostedReplacementChance(Set<String> activeDimensions, String originalBiomeId) {
            double boostedWeight = 0.0D;
            double totalWeight = 0.0D;
            for (Map.Entry<String, BiomeRule> entry : biomes.entrySet()) {
                BiomeRule rule = entry.getValue();
                if (!rule.enabled() || !rule.appliesToAny(activeDimensions)) {
                    continue;
                }
                totalWeight += Math.max(0.0D, rule.weightMultiplier());
                if (!entry.getKey().equals(originalBiomeId) && rule.weightMultiplier() > 1.0D) {
                    boostedWeight += rule.weightMultiplier() - 1.0D;
                }
            }
            return totalWeight <= 0.0D ? 0.0D : Math.min(0.85D, boostedWeight / totalWeight);
        }

        /**
         * Share of total weight held by controlled biomes other than the original; e.g. controlled
         * a at 1 and original b at 1 give 1 / 2 = 0.5.
         */
        private double controlledReplacementChance(Set<String> activeDimensions, String originalBiomeId) {
            double controlledWeight = 0.0D;
            double totalWeight = 0.0D;
            for (Map.Entry<String, BiomeRule> entry : biomes.entrySet()) {
                BiomeRule rule = entry.getValue();
                if (!rule.enabled() || !rule.appliesToAny(activeDimensions)) {
                    continue;
                }
                double weight = Math.max(0.0D, rule.weightMultiplier());
                totalWeight += weight;
                if (!entry.getKey().equals(originalBiomeId) && rule.controlled()) {
                    controlledWeight += weight;
                }
            }
            return totalWeight <= 0.0D ? 0.0D : Math.min(0.85D, controlledWeight / totalWeight);
        }

        /**
         * Candidates are every other enabled, positive-weight, applicable biome with a holder,
         * narrowed to controlled ones when controlledOnly is set. The cell here uses the smallest
         * minimum size among candidates, which can differ from the original biome's cell used for
         * the roll.
         */
        private Optional<Holder<Biome>> weightedReplacement(Set<String> activeDimensions, String originalBiomeId, int quartX, int quartY, int quartZ, boolean controlledOnly) {
            List<Map.Entry<String, BiomeRule>> candidates = biomes.entrySet().stream()
                    .filter(entry -> !entry.getKey().equals(originalBiomeId))
                    .filter(entry -> entry.getValue().enabled())
                    .filter(entry -> entry.getValue().weightMultiplier() > 0.0D)
                    .filter(entry -> entry.getValue().appliesToAny(activeDimensions))
                    .filter(entry -> !controlledOnly || entry.getValue().controlled())
                    .filter(entry -> biomeHolders.containsKey(entry.getKey()))
                    .toList();

            double totalWeight = candidates.stream()
                    .mapToDouble(entry -> Math.max(0.0D, entry.getValue().weightMultiplier()))
                    .sum();
            if (totalWeight <= 0.0D) {
                return Optional.empty();
            }

            int cellSize = candidates.stream()
                    .mapToInt(entry -> entry.getValue().cellSizeBlocks())
                    .min()
                    .orElse(128);
            ChunkPos biomeCell = new ChunkPos(
                    Math.floorDiv(quartX * 4, cellSize),
                    Math.floorDiv(quartZ * 4, cellSize)
            );
            return selectedReplacement(candidates, originalBiomeId, quartY, biomeCell)
                    .map(Map.Entry::getKey)
                    .map(biomeHolders::get);
        }

        /**
         * Ranks candidates by weightedCellScore, highest first, and takes the best one that is not
         * the top choice of an edge-adjacent cell; if all are reserved it takes index (x + z) mod
         * count of the ranking, e.g. two candidates in cell (1, 2) give ranked[1].
         */
        private Optional<Map.Entry<String, BiomeRule>> selectedReplacement(List<Map.Entry<String, BiomeRule>> candidates, String originalBiomeId, int quartY, ChunkPos biomeCell) {
            List<Map.Entry<String, BiomeRule>> ranked = candidates.stream()
                    .sorted((first, second) -> Double.compare(weightedCellScore(second, originalBiomeId, quartY, biomeCell), weightedCellScore(first, originalBiomeId, quartY, biomeCell)))
                    .toList();
            if (ranked.isEmpty()) {
                return Optional.empty();
            }
            if (ranked.size() == 1) {
                return Optional.of(ranked.get(0));
            }

            // Avoid picking the same biome the four neighbouring cells would pick
            Set<String> reservedNeighbors = new LinkedHashSet<>();
            reservedNeighbors.add(primaryReplacementId(ranked, originalBiomeId, quartY, new ChunkPos(biomeCell.f_45578_ - 1, biomeCell.f_45579_)));
            reservedNeighbors.add(primaryReplacementId(ranked, originalBiomeId, quartY, new ChunkPos(biomeCell.f_45578_, biomeCell.f_45579_ - 1)));
            reservedNeighbors.add(primaryReplacementId(ranked, originalBiomeId, quartY, new ChunkPos(biomeCell.f_45578_ + 1, biomeCell.f_45579_)));
            reservedNeighbors.add(primaryReplacementId(ranked, originalBiomeId, quartY, new ChunkPos(biomeCell.f_45578_, biomeCell.f_45579_ + 1)));

            return ranked.stream()
                    .filter(entry -> !reservedNeighbors.contains(entry.getKey()))
                    .findFirst()
                    .or(() -> Optional.of(ranked.get(Math.floorMod(biomeCell.f_45578_ + biomeCell.f_45579_, ranked.size()))));
        }

        /**
         * Top scorer for another cell; the empty string arises only for an empty list, which
         * selectedReplacement returns before reaching.
         */
        private String primaryReplacementId(List<Map.Entry<String, BiomeRule>> candidates, String originalBiomeId, int quartY, ChunkPos biomeCell) {
            return candidates.stream()
                    .max((first, second) -> Double.compare(weightedCellScore(first, originalBiomeId, quartY, biomeCell), weightedCellScore(second, originalBiomeId, quartY, biomeCell)))
                    .map(Map.Entry::getKey)
                    .orElse("");
        }

        /**
         * quartY is in the key, so different vertical positions in one cell can pick different
         * replacements; a weight-2 candidate outscores a weight-1 one unless its roll is under
         * half of the other's.
         */
        private double weightedCellScore(Map.Entry<String, BiomeRule> entry, String originalBiomeId, int quartY, ChunkPos biomeCell) {
            double roll = deterministicRoll("biome-cell:" + originalBiomeId + ":" + entry.getKey() + ":" + quartY, biomeCell);
            return roll * Math.max(0.000001D, entry.getValue().weightMultiplier());
        }
    }

    /**
     * Only reads the recorded positions; recordGeneratedStructure adds them. A minimum gap of 3
     * needs a Chebyshev distance of at least 4 chunks from each recorded structure, and a gap of 0
     * refuses only the same chunk.
     */
    private static boolean canUseStructureSlot(String dimensionId, ChunkPos chunkPos, int minimumGapChunks, int spawnDistanceBlocks) {
        if (!isOutsideSpawn(chunkPos, ACTIVE.get().worldRule.spawnPoints().get(dimensionId), spawnDistanceBlocks)) {
            return false;
        }
        List<PlannedStructure> accepted = ACCEPTED_STRUCTURES.computeIfAbsent(dimensionId, ignored -> Collections.synchronizedList(new ArrayList<>()));
        synchronized (accepted) {
            for (PlannedStructure planned : accepted) {
                if (chunkGap(planned.chunkPos(), chunkPos) < minimumGapChunks) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * One slot per region: spacing is the dimension's maximum gap plus 1, and in each spacing by
     * spacing region only the chunk at the dimension's fixed offset passes. E.g. maximum gap 4
     * gives spacing 5; chunk (12, 7) lies in region (2, 1) and passes only if it equals (10 +
     * offsetX, 5 + offsetZ).
     */
    private static boolean isControlledStructureSlot(String dimensionId, ChunkPos chunkPos) {
        Snapshot snapshot = ACTIVE.get();
        if (!isOutsideSpawn(chunkPos, snapshot.worldRule.spawnPoints().get(dimensionId), snapshot.worldRule.spawnDistanceBlocks())) {
            return false;
        }
        int spacing = Math.max(1, snapshot.worldRule.maximumGapFor(dimensionId) + 1);
        int regionX = Math.floorDiv(chunkPos.f_45578_, spacing);
        int regionZ = Math.floorDiv(chunkPos.f_45579_, spacing);
        int offsetX = controlledWorldOffset("x", dimensionId, spacing);
        int offsetZ = controlledWorldOffset("z", dimensionId, spacing);
        return chunkPos.f_45578_ == regionX * spacing + offsetX && chunkPos.f_45579_ == regionZ * spacing + offsetZ;
    }

    /**
     * Needs a non-empty biome list sharing at least one id with the given biomes; an empty list or
     * empty set gives false.
     */
    private static boolean matchesControlledStructureBiome(StructureRule structure, Set<String> biomeIds) {
        return !structure.biomes().isEmpty() && biomeIds.stream().anyMatch(structure.biomes()::contains);
    }

    /**
     * Offset in 0 to spacing - 1, the same for every region of one dimension and axis because the
     * roll uses cell (0, 0); spacing 1 leaves only 0.
     */
    private static int controlledWorldOffset(String axis, String dimensionId, int spacing) {
        if (spacing <= 1) {
            return 0;
        }
        String key = "controlled-structure-slot:" + axis + ":" + dimensionId;
        return (int) Math.floor(deterministicRoll(key, new ChunkPos(0, 0)) * spacing);
    }

    /**
     * Deduplicates by chunk only: another structure at an already recorded chunk is dropped and
     * the first id kept.
     */
    private static void addStructureSlot(String structureId, String dimensionId, ChunkPos chunkPos) {
        List<PlannedStructure> accepted = ACCEPTED_STRUCTURES.computeIfAbsent(dimensionId, ignored -> Collections.synchronizedList(new ArrayList<>()));
        synchronized (accepted) {
            for (PlannedStructure planned : accepted) {
                if (planned.chunkPos().equals(chunkPos)) {
                    return;
                }
            }
            accepted.add(new PlannedStructure(structureId, chunkPos));
        }
    }

    /**
     * Per axis, takes how far the spawn block lies outside the chunk's range (m_45604_ to m_45608_
     * on x, m_45605_ to m_45609_ on z) and passes only if the larger exceeds the limit; e.g. spawn
     * x 0 and range 16 to 31 give 16, so a limit of 16 refuses and 15 allows. No spawn point, or a
     * limit of 0 or less, allows every chunk.
     */
    private static boolean isOutsideSpawn(ChunkPos chunkPos, SpawnPoint spawnPoint, int spawnDistanceBlocks) {
        if (spawnDistanceBlocks <= 0 || spawnPoint == null) {
            return true;
        }
        int distanceX = distanceFromRange(spawnPoint.x(), chunkPos.m_45604_(), chunkPos.m_45608_());
        int distanceZ = distanceFromRange(spawnPoint.z(), chunkPos.m_45605_(), chunkPos.m_45609_());
        return Math.max(distanceX, distanceZ) > spawnDistanceBlocks;
    }

    private static int distanceFromRange(int spawn, int min, int max) {
        if (spawn < min) {
            return min - spawn;
        }
        if (spawn > max) {
            return spawn - max;
        }
        return 0;
    }

    // Number of whole chunks between two chunks (Chebyshev distance minus one)
    private static int chunkGap(ChunkPos first, ChunkPos second) {
        // Adjacent chunks give 0 and the same chunk -1; e.g. (0, 0) and (3, 1) give max(3, 1) - 1
        // = 2.
        int dx = Math.abs(first.f_45578_ - second.f_45578_);
        int dz = Math.abs(first.f_45579_ - second.f_45579_);
        return Math.max(dx, dz) - 1;
    }

    // Stable pseudo-random value in [0, 1) derived from the id and cell position
    private static double deterministicRoll(String key, ChunkPos cell) {
        // Folds the key's hashCode and both coordinates into one long, scrambles it with
        // shift-xor-multiply steps, then keeps the low 24 bits and divides by 2^24; keys with
        // equal hashCode share rolls.
        long value = 0x9E3779B97F4A7C15L;
        value = 31L * value + key.hashCode();
        value = 31L * value + cell.f_45578_;
        value = 31L * value + cell.f_45579_;
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        return (value & 0x00FFFFFFL) / 16777216.0D;
    }

    /**
     * A null object, a missing key or a JSON null gives the default.
     */
    private static boolean bool(JsonObject object, String key, boolean defaultValue) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return defaultValue;
        }
        return object.get(key).getAsBoolean();
    }

    /**
     * Also falls back to the default when the value can't be read as an int.
     */
    private static int integer(JsonObject object, String key, int defaultValue) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return defaultValue;
        }
        try {
            return object.get(key).getAsInt();
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    /**
     * null stands for "not configured", letting callers tell an absent spacing or separation apart
     * from any number.
     */
    private static Integer nullableInteger(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        try {
            return object.get(key).getAsInt();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String string(JsonObject object, String key, String defaultValue) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return defaultValue;
        }
        try {
            return object.get(key).getAsString();
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    private static double dbl(JsonObject object, String key, double defaultValue) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return defaultValue;
        }
        try {
            return object.get(key).getAsDouble();
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    /**
     * Non-array input gives an empty set, which callers treat as no limit; non-primitive elements
     * are skipped and duplicates collapse, keeping first-seen order.
     */
    private static Set<String> strings(JsonElement array) {
        Set<String> values = new LinkedHashSet<>();
        if (array == null || !array.isJsonArray()) {
            return values;
        }
        for (JsonElement element : array.getAsJsonArray()) {
            if (element.isJsonPrimitive()) {
                values.add(element.getAsString());
            }
        }
        return values;
    }

    private record BiomeRule(boolean enabled, double weightMultiplier, int minSizeBlocks, int maxSizeBlocks, Set<String> dimensions, boolean controlled) {
        /**
         * Either side empty matches, so an unrestricted rule, or a query with no dimension
         * context, applies everywhere.
         */
        boolean appliesToAny(Set<String> activeDimensions) {
            return dimensions.isEmpty() || activeDimensions.isEmpty() || activeDimensions.stream().anyMatch(dimensions::contains);
        }

        /**
         * Replacement cells are sized by the minimum size, while strictGridBiomeFor sizes its
         * cells by the maximum.
         */
        int cellSizeBlocks() {
            return Math.max(4, minSizeBlocks);
        }
    }

    private record StructureDefaults(boolean enabled) {
    }

    private record StructureRule(boolean enabled, Set<String> dimensions, Set<String> biomes) {
    }

    private record StructureSetRule(Integer spacingChunks, Integer separationChunks, double frequencyMultiplier) {
        /**
         * True when spacing or separation is set or the multiplier exceeds 1.
         */
        boolean hasPlacementChanges() {
            return spacingChunks != null || separationChunks != null || frequencyMultiplier > 1.0D;
        }
    }

    /**
     * World-wide structure placement settings: controlled mode, spawn distance in blocks, default
     * and per-dimension gaps in chunks, and spawn points by dimension id, which from leaves empty
     * for withSpawnChunks to fill.
     */
    private record WorldRule(
            boolean controlledGeneration,
            int spawnDistanceBlocks,
            int defaultMinimumGap,
            int defaultMaximumGap,
            Map<String, Integer> dimensionMinimumGaps,
            Map<String, Integer> dimensionMaximumGaps,
            Map<String, SpawnPoint> spawnPoints
    ) {
        static WorldRule empty() {
            return new WorldRule(false, 0, 0, 0, Map.of(), Map.of(), Map.of());
        }

        /**
         * Controlled mode only when generation_mode equals that string ignoring case. Missing
         * values default to a spawn distance of 100 and gaps of 3 and 4, each maximum raised to
         * its minimum; only the defaults are clamped to 0 or more here, per-dimension values when
         * read.
         */
        static WorldRule from(JsonObject object) {
            boolean controlledGeneration = "solsanex_experimental_full_control".equalsIgnoreCase(
                    string(object, "generation_mode", "stable_registry_control")
            );
            int worldSpawnDistance = integer(object, "distance_from_world_spawn_in_blocks", 100);
            JsonObject defaults = object == null ? null : object.getAsJsonObject("default");
            int defaultMinimumGap = integer(defaults, "minimum_gap_between_structures_in_chunks", 3);
            int defaultMaximumGap = Math.max(defaultMinimumGap, integer(defaults, "maximum_gap_between_structures_in_chunks", 4));
            Map<String, Integer> minimumGaps = new LinkedHashMap<>();
            Map<String, Integer> maximumGaps = new LinkedHashMap<>();
            JsonObject dimensionObject = object == null ? null : object.getAsJsonObject("dimensions");
            if (dimensionObject != null) {
                for (String dimensionId : dimensionObject.keySet()) {
                    if (!dimensionObject.get(dimensionId).isJsonObject()) {
                        continue;
                    }
                    JsonObject dimension = dimensionObject.getAsJsonObject(dimensionId);
                    int minimumGap = integer(dimension, "minimum_gap_between_structures_in_chunks", defaultMinimumGap);
                    int maximumGap = Math.max(minimumGap, integer(dimension, "maximum_gap_between_structures_in_chunks", defaultMaximumGap));
                    minimumGaps.put(dimensionId, minimumGap);
                    maximumGaps.put(dimensionId, maximumGap);
                }
            }
            return new WorldRule(
                    controlledGeneration,
                    Math.max(0, worldSpawnDistance),
                    Math.max(0, defaultMinimumGap),
                    Math.max(0, defaultMaximumGap),
                    minimumGaps,
                    maximumGaps,
                    Map.of()
            );
        }

        WorldRule withSpawnPoints(Map<String, SpawnPoint> spawnPoints) {
            // Map.copyOf copies, so later changes to the passed map don't reach the rule.
            return new WorldRule(controlledGeneration, spawnDistanceBlocks, defaultMinimumGap, defaultMaximumGap, dimensionMinimumGaps, dimensionMaximumGaps, Map.copyOf(spawnPoints));
        }

        int minimumGapFor(String dimensionId) {
            return Math.max(0, dimensionMinimumGaps.getOrDefault(dimensionId, defaultMinimumGap));
        }

        int maximumGapFor(String dimensionId) {
            int minimum = minimumGapFor(dimensionId);
            // Falls back to the default maximum when the dimension has no entry, and never goes
            // below the minimum.
            return Math.max(minimum, dimensionMaximumGaps.getOrDefault(dimensionId, defaultMaximumGap));
        }

        /**
         * Smallest per-dimension value, or the default only when no dimension is configured; e.g.
         * a single entry of 5 with default 3 gives 5. Used where no dimension is known, as for
         * structure-set placement.
         */
        int potentialMinimumGap() {
            return dimensionMinimumGaps.values().stream().mapToInt(Integer::intValue).min().orElse(defaultMinimumGap);
        }

        /**
         * Same rule as potentialMinimumGap, over the per-dimension maximum gaps.
         */
        int potentialMaximumGap() {
            return dimensionMaximumGaps.values().stream().mapToInt(Integer::intValue).min().orElse(defaultMaximumGap);
        }
    }

    private record PlannedStructure(String structureId, ChunkPos chunkPos) {
    }

    private record SpawnPoint(int x, int z) {
    }
}
