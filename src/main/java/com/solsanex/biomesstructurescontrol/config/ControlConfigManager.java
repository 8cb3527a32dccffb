/*
 * Keeps two JSON control files, one for biomes and one for structures and dimensions, in step with
 * what a RegistryScanner reports, and checks them. A load scans, reads both files (or in-memory
 * defaults), adds entries for new ids from the default blocks, re-marks scanned entries as
 * registered, fills missing fields, rewrites certain exact values, and flags unscanned entries
 * with currently_registered false. Validation then builds and logs ValidationIssue records, and a
 * file is rewritten only when its serialized text changed. The public methods synchronize on the
 * instance and share the two roots, the last scan, the issues and the runtime state.
 */
package com.solsanex.biomesstructurescontrol.config;

import com.solsanex.biomesstructurescontrol.ControlRuntimeState;
import com.solsanex.biomesstructurescontrol.SolsanexBiomesStructuresControl;
import com.solsanex.biomesstructurescontrol.scan.RegistryScanner;
import com.solsanex.biomesstructurescontrol.scan.ScanResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Holds the parsed roots between calls, so cleanupInactive and the getters work on whatever the
 * most recent load or reload left in memory.
 */
public final class ControlConfigManager {
    public static final String CONFIG_DIR_NAME = "Solsanex_Biomes_And_Structures";
    public static final String BIOMES_FILE_NAME = "Biomes_Control.json";
    public static final String STRUCTURES_FILE_NAME = "Structures_Control.json";
    /**
     * Both writers serialize through this one instance, so writeAtomicIfChanged compares against
     * exactly the text writeAtomic would produce. HTML escaping is off, so characters such as < or
     * & are written as they are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Resolved once under the Forge config directory; no file is touched until ensureDefaultFiles
     * or a load runs.
     */
    private final Path configDir;
    /**
     * Null until the first load or reload assigns it; while null, the getters hand out fresh
     * defaults and cleanupInactive returns 0.
     */
    private JsonObject biomesRoot;
    private JsonObject structuresRoot;
    /**
     * Null until a scan runs; cleanupInactive revalidates against it instead of scanning again.
     */
    private ScanResult lastScan;
    private List<ValidationIssue> lastIssues = List.of();
    /**
     * Starts empty; reloadAndValidate and cleanupInactive carry its conflicts value forward.
     */
    private ControlRuntimeState lastState = ControlRuntimeState.empty();

    public ControlConfigManager() {
        this.configDir = FMLPaths.CONFIGDIR.get().resolve(CONFIG_DIR_NAME);
    }

    /**
     * Writes a default file only when that file is absent, so an existing file is left as it is
     * even if it would not parse. An IOException is logged rather than thrown.
     */
    public synchronized void ensureDefaultFiles() {
        try {
            Files.createDirectories(this.configDir);
            Path biomesPath = this.configDir.resolve(BIOMES_FILE_NAME);
            Path structuresPath = this.configDir.resolve(STRUCTURES_FILE_NAME);
            if (!Files.exists(biomesPath)) {
                writeAtomic(biomesPath, defaultBiomesRoot());
                SolsanexBiomesStructuresControl.LOGGER.info("Created default configuration file {}.", biomesPath);
            }
            if (!Files.exists(structuresPath)) {
                writeAtomic(structuresPath, defaultStructuresRoot());
                SolsanexBiomesStructuresControl.LOGGER.info("Created default configuration file {}.", structuresPath);
            }
        } catch (IOException ex) {
            SolsanexBiomesStructuresControl.LOGGER.error("Failed to create default Solsanex configuration files.", ex);
        }
    }

    /**
     * Scans first, so merging and validation see the same id sets. Validation runs after the
     * merge, so fields filled by the merge count as present, and the files are saved even when
     * issues were found. If the structures read fails after the biomes read succeeded, biomesRoot
     * already holds the new file while structuresRoot keeps its previous value.
     */
    public synchronized ControlRuntimeState loadScanValidateAndSave(MinecraftServer server, RegistryScanner scanner) {
        ScanResult scan = scanner.scan(server);
        this.lastScan = scan;
        // Sums the new entries from both files; for example, 3 new biomes and 2 new structures
        // give 5.
        int added = 0;
        try {
            Files.createDirectories(this.configDir);
            this.biomesRoot = readOrDefault(this.configDir.resolve(BIOMES_FILE_NAME), defaultBiomesRoot());
            this.structuresRoot = readOrDefault(this.configDir.resolve(STRUCTURES_FILE_NAME), defaultStructuresRoot());
            added += mergeBiomes(scan);
            added += mergeStructures(scan);
            this.lastIssues = validate(scan);
            writeAtomicIfChanged(this.configDir.resolve(BIOMES_FILE_NAME), this.biomesRoot);
            writeAtomicIfChanged(this.configDir.resolve(STRUCTURES_FILE_NAME), this.structuresRoot);
        } catch (IOException | JsonSyntaxException ex) {
            SolsanexBiomesStructuresControl.LOGGER.error("Failed to load or save Solsanex worldgen control configuration.", ex);
            // Replaces any earlier issues with one entry at path "$", so the reported issue count
            // becomes 1.
            this.lastIssues = List.of(new ValidationIssue("configuration", "$", ex.getMessage(), "Configuration could not be loaded safely."));
        }
        // Returns 0 when either root is still null, for example when the very first read failed.
        int inactive = countInactiveEntries();
        // Passes 0 conflicts and true as the last argument, the value cleanupInactive later reads
        // back as restartRequired.
        this.lastState = new ControlRuntimeState(scan.biomes().size(), scan.dimensions().size(), scan.structures().size(), scan.structureSets().size(), added, inactive, this.lastIssues.size(), 0, true);
        return this.lastState;
    }

    /**
     * Rereads and validates the files but neither merges nor writes, so hand edits are checked
     * against a fresh scan without being changed. A missing file gives defaults in memory only.
     * The added count is 0, and the conflicts value is copied from the previous state.
     */
    public synchronized ControlRuntimeState reloadAndValidate(MinecraftServer server, RegistryScanner scanner) {
        ScanResult scan = scanner.scan(server);
        this.lastScan = scan;
        try {
            this.biomesRoot = readOrDefault(this.configDir.resolve(BIOMES_FILE_NAME), defaultBiomesRoot());
            this.structuresRoot = readOrDefault(this.configDir.resolve(STRUCTURES_FILE_NAME), defaultStructuresRoot());
            this.lastIssues = validate(scan);
        } catch (IOException | JsonSyntaxException ex) {
            SolsanexBiomesStructuresControl.LOGGER.error("Failed to reload Solsanex worldgen control configuration.", ex);
            this.lastIssues = List.of(new ValidationIssue("configuration", "$", ex.getMessage(), "Configuration could not be reloaded safely."));
        }
        this.lastState = new ControlRuntimeState(scan.biomes().size(), scan.dimensions().size(), scan.structures().size(), scan.structureSets().size(), 0, countInactiveEntries(), this.lastIssues.size(), this.lastState.conflicts(), true);
        return this.lastState;
    }

    /**
     * Deletes entries whose currently_registered is false from the three sections, sparing the
     * default_settings and default blocks. Dimensions have no spared key. It then revalidates,
     * updates the state and saves both files unconditionally. The removed count is returned even
     * if saving fails.
     */
    public synchronized int cleanupInactive() {
        if (this.biomesRoot == null || this.structuresRoot == null) return 0;
        int removed = 0;
        removed += removeInactive(this.biomesRoot.getAsJsonObject("Biomes"), Set.of("default_settings"));
        JsonObject world = this.structuresRoot.getAsJsonObject("Control_World_Settings");
        removed += removeInactive(world.getAsJsonObject("dimensions"), Set.of());
        removed += removeInactive(this.structuresRoot.getAsJsonObject("Structures"), Set.of("default"));
        // Revalidating drops issues that pointed at removed entries; for example, a deleted stale
        // biome no longer yields "Biome id is not currently registered."
        this.lastIssues = validate(this.lastScan);
        // The registry counts come from the last state because no new scan happens here; only the
        // inactive and issue counts change.
        this.lastState = new ControlRuntimeState(this.lastState.biomeCount(), this.lastState.dimensionCount(), this.lastState.structureCount(), this.lastState.structureSetCount(), this.lastState.addedEntries(), countInactiveEntries(), this.lastIssues.size(), this.lastState.conflicts(), this.lastState.restartRequired());
        try {
            writeAtomic(this.configDir.resolve(BIOMES_FILE_NAME), this.biomesRoot);
            writeAtomic(this.configDir.resolve(STRUCTURES_FILE_NAME), this.structuresRoot);
        } catch (IOException ex) {
            SolsanexBiomesStructuresControl.LOGGER.error("Failed to save cleanup changes.", ex);
        }
        return removed;
    }

    /**
     * Deep copies keep callers from mutating the shared roots; before any load, each call builds a
     * new default tree.
     */
    public synchronized JsonObject biomesRoot() { return this.biomesRoot == null ? defaultBiomesRoot() : this.biomesRoot.deepCopy(); }
    public synchronized JsonObject structuresRoot() { return this.structuresRoot == null ? defaultStructuresRoot() : this.structuresRoot.deepCopy(); }
    public synchronized List<ValidationIssue> lastIssues() { return List.copyOf(this.lastIssues); }
    public synchronized ControlRuntimeState lastState() { return this.lastState; }

    /**
     * Completes the default block first, so new and existing entries take their values from it.
     * Each scanned id is then added or refreshed, and every key present before the loop that no
     * scanned id claimed is marked unregistered. A scanned id whose value is not an object is
     * neither replaced nor counted. Returns the number of added entries.
     */
    private int mergeBiomes(ScanResult scan) {
        JsonObject biomes = object(this.biomesRoot, "Biomes");
        JsonObject defaults = object(biomes, "default_settings");
        ensureBooleanField(defaults, "enabled", true);
        ensureBooleanField(defaults, "runtime_replacement_enabled", false);
        // Runs before the fills, so a default block holding 200 and 400 becomes 100 and 300 and is
        // not then left alone as already present.
        migrateOldBiomeSizeDefaults(defaults);
        ensureIntegerField(defaults, "Biome_Min_Size_Blocks", 100);
        ensureIntegerField(defaults, "Biome_Max_Size_Blocks", 300);
        ensureDoubleField(defaults, "weight_multiplier", 1.0D);
        int added = 0;
        // Snapshot of the keys before merging; each scanned id is crossed off, so what remains
        // after the loop is stale.
        Set<String> existing = new LinkedHashSet<>(biomes.keySet());
        for (String biomeId : scan.biomes()) {
            if (!biomes.has(biomeId)) {
                biomes.add(biomeId, newBiomeEntry(scan, biomeId, defaults));
                added++;
            } else if (biomes.get(biomeId).isJsonObject()) {
                JsonObject entry = biomes.getAsJsonObject(biomeId);
                // Set even when the entry was previously marked false, so an id that reappears in
                // the registry becomes active again.
                entry.addProperty("currently_registered", true);
                mergeIdArray(entry, "dimensions", scan.biomeDimensions().getOrDefault(biomeId, Set.of()));
                // Copies the default block's resolved value into the entry, so later edits to the
                // defaults do not reach entries filled here.
                ensureBooleanField(entry, "enabled", bool(defaults, "enabled", true));
                migrateOldBiomeSizeDefaults(entry);
                ensureIntegerField(entry, "Biome_Min_Size_Blocks", integer(defaults, "Biome_Min_Size_Blocks", 100));
                ensureIntegerField(entry, "Biome_Max_Size_Blocks", integer(defaults, "Biome_Max_Size_Blocks", 300));
                ensureDoubleField(entry, "weight_multiplier", decimal(defaults, "weight_multiplier", 1.0D));
                // Runs after the fills, so the preset checks see concrete values and not absent
                // fields.
                applyStandardBiomePreset(biomeId, entry);
            }
            existing.remove(biomeId);
        }
        for (String stale : existing) {
            // The default block is never marked, and non-object values are skipped.
            if (!"default_settings".equals(stale) && biomes.get(stale).isJsonObject()) {
                biomes.getAsJsonObject(stale).addProperty("currently_registered", false);
            }
        }
        return added;
    }

    /**
     * Snapshots the default block's values at creation time. The dimensions list comes from the
     * scan and is sorted by array().
     */
    private static JsonObject newBiomeEntry(ScanResult scan, String biomeId, JsonObject defaults) {
        JsonObject entry = new JsonObject();
        entry.add("dimensions", array(scan.biomeDimensions().getOrDefault(biomeId, Set.of())));
        entry.addProperty("enabled", bool(defaults, "enabled", true));
        entry.addProperty("Biome_Min_Size_Blocks", integer(defaults, "Biome_Min_Size_Blocks", 100));
        entry.addProperty("Biome_Max_Size_Blocks", integer(defaults, "Biome_Max_Size_Blocks", 300));
        entry.addProperty("weight_multiplier", decimal(defaults, "weight_multiplier", 1.0D));
        entry.addProperty("currently_registered", true);
        return entry;
    }

    /**
     * Only an absent key or an explicit JSON null is replaced. A value of the wrong type, such as
     * a string, stays in the file; this rule is shared by the three fill helpers below.
     */
    private static void ensureBooleanField(JsonObject entry, String key, boolean value) {
        if (!entry.has(key) || entry.get(key).isJsonNull()) {
            entry.addProperty(key, value);
        }
    }

    private static void ensureIntegerField(JsonObject entry, String key, int value) {
        if (!entry.has(key) || entry.get(key).isJsonNull()) {
            entry.addProperty(key, value);
        }
    }

    private static void ensureDoubleField(JsonObject entry, String key, double value) {
        if (!entry.has(key) || entry.get(key).isJsonNull()) {
            entry.addProperty(key, value);
        }
    }

    private static void ensureStringField(JsonObject entry, String key, String value) {
        if (!entry.has(key) || entry.get(key).isJsonNull()) {
            entry.addProperty(key, value);
        }
    }

    private static void capIntegerField(JsonObject entry, String key, int maxValue) {
        if (entry == null || !entry.has(key) || entry.get(key).isJsonNull()) {
            return;
        }
        try {
            if (entry.get(key).getAsInt() > maxValue) entry.addProperty(key, maxValue);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * When the blocks field is missing, it derives it from the chunks field times 16, with a floor
     * of 100. For example, 10 chunks gives 160 and 3 chunks gives 48, which is raised to 100. A
     * value of 0 or less, or one that cannot be parsed, gives 100. The chunks key is removed in
     * every case, even when the blocks field already existed.
     */
    private static void migrateOldSpawnDistanceDefault(JsonObject world) {
        if (world == null) return;
        if (!world.has("distance_from_world_spawn_in_blocks") || world.get("distance_from_world_spawn_in_blocks").isJsonNull()) {
            int blocks = 100;
            try {
                if (world.has("distance_from_world_spawn_in_chunks") && !world.get("distance_from_world_spawn_in_chunks").isJsonNull()) {
                    int oldChunks = world.get("distance_from_world_spawn_in_chunks").getAsInt();
                    // A product that overflows int turns negative and is lifted to 100 by
                    // Math.max; 134217728 chunks, for example, gives Integer.MIN_VALUE.
                    blocks = oldChunks <= 0 ? 100 : Math.max(100, oldChunks * 16);
                }
            } catch (RuntimeException ignored) {
                blocks = 100;
            }
            world.addProperty("distance_from_world_spawn_in_blocks", blocks);
        }
        world.remove("distance_from_world_spawn_in_chunks");
    }

    /**
     * The two rewrites run in order, so 7/34 first becomes 4/7 and then 3/4 in the same call.
     */
    private static void migrateOldStructureGapDefaults(JsonObject object) {
        migrateExactGap(object, 7, 34, 4, 7);
        migrateExactGap(object, 4, 7, 3, 4);
    }

    /**
     * Matches case-insensitively, so "Controlled" is rewritten too; any other mode string stays as
     * written.
     */
    private static void migrateOldGenerationModeDefault(JsonObject world) {
        if (world == null || !world.has("generation_mode") || world.get("generation_mode").isJsonNull()) return;
        String mode = string(world, "generation_mode", "stable_registry_control");
        if ("solsanex_controlled".equalsIgnoreCase(mode) || "controlled".equalsIgnoreCase(mode)) {
            world.addProperty("generation_mode", "stable_registry_control");
        }
    }

    /**
     * Called right after the other gap rewrite, so a world default of 7/34 goes 4/7, then 3/4, and
     * finally 15/20. Because 15/20 is not one of the listed inputs, the order of these calls does
     * not change the result.
     */
    private static void migrateControlledWorldDefaultGap(JsonObject object) {
        migrateExactGap(object, 3, 4, 15, 20);
        migrateExactGap(object, 4, 7, 15, 20);
        migrateExactGap(object, 6, 7, 15, 20);
        migrateExactGap(object, 7, 8, 15, 20);
        migrateExactGap(object, 10, 15, 15, 20);
        migrateExactGap(object, 6, 4, 15, 20);
        migrateExactGap(object, 7, 4, 15, 20);
    }

    /**
     * Targets the dimension's default pair, which is 5/7 for the overworld and 15/20 for others. A
     * pair of 10/15 is rewritten only outside the overworld, so an overworld entry with 10/15
     * keeps it. For example, an overworld entry of 7/34 passes through 4/7 and 3/4 in
     * migrateOldStructureGapDefaults and ends at 5/7 here.
     */
    private static void migrateControlledDimensionGap(String dimensionId, JsonObject object) {
        int targetMin = defaultDimensionMinGap(dimensionId);
        int targetMax = defaultDimensionMaxGap(dimensionId);
        migrateExactGap(object, 3, 4, targetMin, targetMax);
        migrateExactGap(object, 4, 7, targetMin, targetMax);
        migrateExactGap(object, 6, 7, targetMin, targetMax);
        migrateExactGap(object, 7, 8, targetMin, targetMax);
        migrateExactGap(object, 6, 4, targetMin, targetMax);
        migrateExactGap(object, 3, 6, targetMin, targetMax);
        migrateExactGap(object, 6, 6, targetMin, targetMax);
        if (!"minecraft:overworld".equals(dimensionId)) {
            migrateExactGap(object, 4, 6, targetMin, targetMax);
            migrateExactGap(object, 10, 15, targetMin, targetMax);
        }
        if ("minecraft:overworld".equals(dimensionId)) {
            migrateExactGap(object, 4, 6, targetMin, targetMax);
            migrateExactGap(object, 7, 8, targetMin, targetMax);
        }
    }

    /**
     * Both fields must parse and match the old pair exactly; 4/8, a single matching field, or a
     * non-integer value leaves the entry unchanged.
     */
    private static void migrateExactGap(JsonObject object, int oldMin, int oldMax, int newMin, int newMax) {
        if (object == null) return;
        Integer min = nullableInteger(object, "minimum_gap_between_structures_in_chunks");
        Integer max = nullableInteger(object, "maximum_gap_between_structures_in_chunks");
        if (min == null || max == null) return;
        // The Integer values unbox against the int parameters, so this compares numbers and not
        // references.
        if (min == oldMin && max == oldMax) {
            object.addProperty("minimum_gap_between_structures_in_chunks", newMin);
            object.addProperty("maximum_gap_between_structures_in_chunks", newMax);
        }
    }

    /**
     * Each field is checked on its own, so 200/500 becomes 100/500.
     */
    private static void migrateOldBiomeSizeDefaults(JsonObject object) {
        migrateExactInteger(object, "Biome_Min_Size_Blocks", 200, 100);
        migrateExactInteger(object, "Biome_Max_Size_Blocks", 400, 300);
    }

    /**
     * Applies only to the two plains ids. Exact values are rewritten field by field first, so
     * plains at 300/500/1.5 becomes 100/500/1.0, because 500 is not the matched max. The overload
     * then runs on the result.
     */
    private static void applyStandardBiomePreset(String biomeId, JsonObject entry) {
        if ("minecraft:plains".equals(biomeId)) {
            migrateExactInteger(entry, "Biome_Min_Size_Blocks", 300, 100);
            migrateExactInteger(entry, "Biome_Max_Size_Blocks", 600, 300);
            migrateExactDouble(entry, "weight_multiplier", 1.5D, 1.0D);
            applyStandardBiomePreset(entry, 100, 300, 1.0D);
        } else if ("minecraft:sunflower_plains".equals(biomeId)) {
            migrateExactInteger(entry, "Biome_Min_Size_Blocks", 300, 100);
            migrateExactInteger(entry, "Biome_Max_Size_Blocks", 500, 300);
            migrateExactDouble(entry, "weight_multiplier", 1.2D, 1.0D);
            applyStandardBiomePreset(entry, 100, 300, 1.0D);
        }
    }

    /**
     * Writes the given values only when the entry resolves to 100, 300 and a weight within 1e-6 of
     * 1.0; absent fields count as those values through the fallbacks.
     */
    private static void applyStandardBiomePreset(JsonObject entry, int minSize, int maxSize, double weightMultiplier) {
        boolean hasOldDefaultSize = integer(entry, "Biome_Min_Size_Blocks", 100) == 100 && integer(entry, "Biome_Max_Size_Blocks", 300) == 300;
        boolean hasOldDefaultWeight = Math.abs(decimal(entry, "weight_multiplier", 1.0D) - 1.0D) < 0.000001D;
        if (hasOldDefaultSize && hasOldDefaultWeight) {
            entry.addProperty("Biome_Min_Size_Blocks", minSize);
            entry.addProperty("Biome_Max_Size_Blocks", maxSize);
            entry.addProperty("weight_multiplier", weightMultiplier);
        }
    }

    /**
     * A value that does not parse as an int is left untouched.
     */
    private static void migrateExactInteger(JsonObject object, String key, int oldValue, int newValue) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return;
        try {
            if (object.get(key).getAsInt() == oldValue) object.addProperty(key, newValue);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Compares with a 1e-6 tolerance, so 1.5000001 counts as 1.5.
     */
    private static void migrateExactDouble(JsonObject object, String key, double oldValue, double newValue) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return;
        try {
            if (Math.abs(object.get(key).getAsDouble() - oldValue) < 0.000001D) object.addProperty(key, newValue);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Drops the Structure_Sets section and prepares the world settings and default blocks before
     * any entry is merged, so new entries read settled defaults. Dimensions and structures are
     * then added or marked by mergeSimpleEntries. Two more passes refresh the existing entries for
     * scanned ids.
     */
    private int mergeStructures(ScanResult scan) {
        JsonObject world = object(this.structuresRoot, "Control_World_Settings");
        JsonObject worldDefault = object(world, "default");
        JsonObject dimensions = object(world, "dimensions");
        JsonObject structures = object(this.structuresRoot, "Structures");
        JsonObject structureDefaults = object(structures, "default");
        this.structuresRoot.remove("Structure_Sets");
        migrateOldGenerationModeDefault(world);
        ensureStringField(world, "generation_mode", "stable_registry_control");
        migrateOldSpawnDistanceDefault(world);
        migrateOldStructureGapDefaults(worldDefault);
        migrateControlledWorldDefaultGap(worldDefault);
        int defaultMinGap = integer(worldDefault, "minimum_gap_between_structures_in_chunks", 15);
        int defaultMaxGap = integer(worldDefault, "maximum_gap_between_structures_in_chunks", 20);
        ensureIntegerField(worldDefault, "minimum_gap_between_structures_in_chunks", defaultMinGap);
        // The max is filled with at least the min; for example, a default holding min 25 and no
        // max gets max 25 and not 20.
        ensureIntegerField(worldDefault, "maximum_gap_between_structures_in_chunks", Math.max(defaultMinGap, defaultMaxGap));
        worldDefault.remove("overlap_protection_gap_between_structure_groups_in_chunks");
        worldDefault.remove("cross_type_minimum_gap_between_structures_in_chunks");
        ensureBooleanField(structureDefaults, "enabled", true);
        // Read once after filling, so every new structure entry and every filled entry gets the
        // same value.
        boolean defaultStructureEnabled = bool(structureDefaults, "enabled", true);
        structureDefaults.remove("frequency_multiplier");
        structureDefaults.remove("biome_mode");
        int added = 0;
        // New dimension entries take per-dimension defaults (5/7 or 15/20), not the world default
        // block.
        added += mergeSimpleEntries(dimensions, scan.dimensions(), id -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("minimum_gap_between_structures_in_chunks", defaultDimensionMinGap(id));
            entry.addProperty("maximum_gap_between_structures_in_chunks", defaultDimensionMaxGap(id));
            entry.addProperty("currently_registered", true);
            return entry;
        });
        // The structure default block is protected, so it is never marked unregistered.
        added += mergeSimpleEntries(structures, scan.structures(), id -> {
            JsonObject entry = new JsonObject();
            entry.add("dimensions", array(scan.structureDimensions().getOrDefault(id, Set.of())));
            entry.add("biomes", array(scan.structureBiomes().getOrDefault(id, Set.of())));
            entry.addProperty("enabled", defaultStructureEnabled);
            entry.addProperty("currently_registered", true);
            return entry;
        }, "default");
        // Also visits entries created a moment ago; their 5/7 or 15/20 pairs are not rewrite
        // inputs and are not crossed, so they pass through unchanged.
        for (String dimensionId : scan.dimensions()) {
            // A missing key or a non-object value gives null and is skipped.
            JsonObject entry = dimensions.get(dimensionId) instanceof JsonObject object ? object : null;
            if (entry != null) {
                entry.addProperty("currently_registered", true);
                migrateOldStructureGapDefaults(entry);
                migrateControlledDimensionGap(dimensionId, entry);
                ensureIntegerField(entry, "minimum_gap_between_structures_in_chunks", defaultDimensionMinGap(dimensionId));
                ensureIntegerField(entry, "maximum_gap_between_structures_in_chunks", defaultDimensionMaxGap(dimensionId));
                entry.remove("overlap_protection_gap_between_structure_groups_in_chunks");
                entry.remove("cross_type_minimum_gap_between_structures_in_chunks");
                // Runs last, after rewrites and fills, so a remaining crossed pair such as 10/6
                // becomes 10/10.
                clampDimensionGap(entry);
            }
        }
        for (String structureId : scan.structures()) {
            JsonObject entry = structures.get(structureId) instanceof JsonObject object ? object : null;
            if (entry != null) {
                entry.addProperty("currently_registered", true);
                // Scanned ids are added to the arrays but none are removed, so ids the user listed
                // survive.
                mergeIdArray(entry, "dimensions", scan.structureDimensions().getOrDefault(structureId, Set.of()));
                mergeIdArray(entry, "biomes", scan.structureBiomes().getOrDefault(structureId, Set.of()));
                ensureBooleanField(entry, "enabled", defaultStructureEnabled);
                entry.remove("frequency_multiplier");
                entry.remove("biome_mode");
                entry.remove("structure_sets");
                entry.remove("structure_type");
            }
        }
        return added;
    }

    /**
     * Joins the user's non-blank primitive values with the detected ids. Objects, arrays and JSON
     * nulls in the old array are dropped, and a non-array value is replaced by the detected ids
     * alone. array() sorts the result, so insertion order is not kept in the file.
     */
    private static void mergeIdArray(JsonObject object, String key, Set<String> detectedIds) {
        Set<String> values = new LinkedHashSet<>();
        if (object.has(key) && object.get(key).isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray(key)) {
                if (element.isJsonPrimitive() && !element.getAsString().isBlank()) values.add(element.getAsString());
            }
        }
        values.addAll(detectedIds);
        object.add(key, array(values));
    }

    /**
     * Raises max to min only when both parse; 20/15 becomes 20/20.
     */
    private static void clampDimensionGap(JsonObject entry) {
        Integer min = nullableInteger(entry, "minimum_gap_between_structures_in_chunks");
        Integer max = nullableInteger(entry, "maximum_gap_between_structures_in_chunks");
        if (min != null && max != null && max < min) entry.addProperty("maximum_gap_between_structures_in_chunks", min);
    }

    /**
     * Adds a factory-built entry for each absent active id and re-marks existing object entries.
     * Keys that were present beforehand and are not active are marked unregistered unless
     * protected. Set.of rejects repeated protected keys, so they must be distinct.
     */
    private int mergeSimpleEntries(JsonObject parent, Set<String> activeIds, EntryFactory factory, String... protectedKeys) {
        Set<String> protectedSet = Set.of(protectedKeys);
        Set<String> existing = new LinkedHashSet<>(parent.keySet());
        int added = 0;
        for (String id : activeIds) {
            if (!parent.has(id)) {
                parent.add(id, factory.create(id));
                added++;
            } else if (parent.get(id).isJsonObject()) {
                parent.getAsJsonObject(id).addProperty("currently_registered", true);
            }
            existing.remove(id);
        }
        for (String stale : existing) {
            if (!protectedSet.contains(stale) && parent.get(stale).isJsonObject()) {
                parent.getAsJsonObject(stale).addProperty("currently_registered", false);
            }
        }
        return added;
    }

    /**
     * Resolves each field from the entry, then the default block, then a fixed fallback, so a
     * missing field alone never raises an issue. Every call logs all its issues, so each load,
     * reload or cleanup repeats the warnings for problems that remain.
     */
    private List<ValidationIssue> validate(ScanResult scan) {
        List<ValidationIssue> issues = new ArrayList<>();
        JsonObject biomeEntries = this.biomesRoot.getAsJsonObject("Biomes");
        JsonObject biomeDefault = biomeEntries.getAsJsonObject("default_settings");
        Boolean defaultBiomeEnabled = bool(biomeDefault, "enabled", true);
        Integer defaultMin = integer(biomeDefault, "Biome_Min_Size_Blocks", 100);
        Integer defaultMax = integer(biomeDefault, "Biome_Max_Size_Blocks", 300);
        Double defaultWeight = decimal(biomeDefault, "weight_multiplier", 1.0D);
        for (String key : biomeEntries.keySet()) {
            if ("default_settings".equals(key) || !biomeEntries.get(key).isJsonObject()) continue;
            JsonObject entry = biomeEntries.getAsJsonObject(key);
            if (!scan.biomes().contains(key)) issues.add(new ValidationIssue(BIOMES_FILE_NAME, "$.Biomes." + key, key, "Biome id is not currently registered."));
            Boolean enabled = bool(entry, "enabled", defaultBiomeEnabled);
            Integer min = integer(entry, "Biome_Min_Size_Blocks", defaultMin);
            Integer max = integer(entry, "Biome_Max_Size_Blocks", defaultMax);
            Double weight = decimal(entry, "weight_multiplier", defaultWeight);
            if (enabled == null) issues.add(new ValidationIssue(BIOMES_FILE_NAME, "$.Biomes." + key + ".enabled", "null", "Resolved enabled value is missing."));
            // The resolved minimum must be positive; 0 is reported with the value "0".
            if (min == null || min <= 0) issues.add(new ValidationIssue(BIOMES_FILE_NAME, "$.Biomes." + key + ".Biome_Min_Size_Blocks", String.valueOf(min), "Biome_Min_Size_Blocks must be greater than 0."));
            // A max below min, such as 300 with min 400, is reported on the max field.
            if (max == null || (min != null && max < min)) issues.add(new ValidationIssue(BIOMES_FILE_NAME, "$.Biomes." + key + ".Biome_Max_Size_Blocks", String.valueOf(max), "Biome_Max_Size_Blocks must be greater than or equal to Biome_Min_Size_Blocks."));
            // Zero is accepted and only negative weights are reported.
            if (weight == null || weight < 0.0D) issues.add(new ValidationIssue(BIOMES_FILE_NAME, "$.Biomes." + key + ".weight_multiplier", String.valueOf(weight), "weight_multiplier must not be negative."));
            validateIdArray(issues, BIOMES_FILE_NAME, "$.Biomes." + key + ".dimensions", entry, "dimensions", scan.dimensions(), "Dimension id is not currently registered.");
        }
        validateStructures(scan, issues);
        for (ValidationIssue issue : issues) SolsanexBiomesStructuresControl.LOGGER.warn(issue.format());
        return issues;
    }

    private void validateStructures(ScanResult scan, List<ValidationIssue> issues) {
        JsonObject world = this.structuresRoot.getAsJsonObject("Control_World_Settings");
        // Negative distances are reported; an unparseable value resolves to 100 and passes.
        Integer spawnDistance = integer(world, "distance_from_world_spawn_in_blocks", 100);
        if (spawnDistance == null || spawnDistance < 0) issues.add(new ValidationIssue(STRUCTURES_FILE_NAME, "$.Control_World_Settings.distance_from_world_spawn_in_blocks", String.valueOf(spawnDistance), "Spawn distance must not be negative."));
        // Per-dimension gaps fall back to these world defaults, and these fall back to 3 and 4
        // when the default block lacks them.
        Integer defaultGap = integer(world.getAsJsonObject("default"), "minimum_gap_between_structures_in_chunks", 3);
        Integer defaultMaxGap = integer(world.getAsJsonObject("default"), "maximum_gap_between_structures_in_chunks", 4);
        JsonObject dimensions = world.getAsJsonObject("dimensions");
        for (String key : dimensions.keySet()) {
            if (!dimensions.get(key).isJsonObject()) continue;
            if (!scan.dimensions().contains(key)) issues.add(new ValidationIssue(STRUCTURES_FILE_NAME, "$.Control_World_Settings.dimensions." + key, key, "Dimension id is not currently registered."));
            Integer gap = integer(dimensions.getAsJsonObject(key), "minimum_gap_between_structures_in_chunks", defaultGap);
            Integer maxGap = integer(dimensions.getAsJsonObject(key), "maximum_gap_between_structures_in_chunks", defaultMaxGap);
            if (gap == null || gap < 0) issues.add(new ValidationIssue(STRUCTURES_FILE_NAME, "$.Control_World_Settings.dimensions." + key + ".minimum_gap_between_structures_in_chunks", String.valueOf(gap), "minimum_gap_between_structures_in_chunks must not be negative."));
            if (maxGap == null || maxGap < 0) issues.add(new ValidationIssue(STRUCTURES_FILE_NAME, "$.Control_World_Settings.dimensions." + key + ".maximum_gap_between_structures_in_chunks", String.valueOf(maxGap), "maximum_gap_between_structures_in_chunks must not be negative."));
            // Merged scanned entries have been clamped, so this fires for hand edits picked up by
            // reloadAndValidate or for dimensions outside the scan.
            if (gap != null && maxGap != null && maxGap < gap) issues.add(new ValidationIssue(STRUCTURES_FILE_NAME, "$.Control_World_Settings.dimensions." + key + ".maximum_gap_between_structures_in_chunks", String.valueOf(maxGap), "maximum gap must be greater than or equal to minimum gap."));
        }
        JsonObject structures = this.structuresRoot.getAsJsonObject("Structures");
        Boolean defaultEnabled = bool(structures.getAsJsonObject("default"), "enabled", true);
        for (String key : structures.keySet()) {
            if ("default".equals(key) || !structures.get(key).isJsonObject()) continue;
            JsonObject entry = structures.getAsJsonObject(key);
            // An unscanned structure is both reported here and counted as inactive by its
            // currently_registered flag.
            if (!scan.structures().contains(key)) issues.add(new ValidationIssue(STRUCTURES_FILE_NAME, "$.Structures." + key, key, "Structure id is not currently registered."));
            Boolean enabled = bool(entry, "enabled", defaultEnabled);
            if (enabled == null) issues.add(new ValidationIssue(STRUCTURES_FILE_NAME, "$.Structures." + key + ".enabled", "null", "Resolved enabled value is missing."));
            validateIdArray(issues, STRUCTURES_FILE_NAME, "$.Structures." + key + ".dimensions", entry, "dimensions", scan.dimensions(), "Dimension id is not currently registered.");
            validateIdArray(issues, STRUCTURES_FILE_NAME, "$.Structures." + key + ".biomes", entry, "biomes", scan.biomes(), "Biome id is not currently registered.");
        }
    }

    /**
     * Sums explicitly false currently_registered flags across biomes, dimensions and structures,
     * the same sections cleanupInactive prunes.
     */
    private int countInactiveEntries() {
        if (this.biomesRoot == null || this.structuresRoot == null) return 0;
        int count = countInactive(this.biomesRoot.getAsJsonObject("Biomes"));
        JsonObject world = this.structuresRoot.getAsJsonObject("Control_World_Settings");
        count += countInactive(world.getAsJsonObject("dimensions"));
        count += countInactive(this.structuresRoot.getAsJsonObject("Structures"));
        return count;
    }

    /**
     * A missing file yields the fallback without writing it. A top-level value that is not an
     * object, such as an array, also yields the fallback, and the next save overwrites the file. A
     * syntax error propagates as JsonSyntaxException to the caller's catch.
     */
    private static JsonObject readOrDefault(Path path, JsonObject fallback) throws IOException {
        if (!Files.exists(path)) return fallback;
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : fallback;
        }
    }

    /**
     * Writes a sibling .tmp file and moves it over the target, so readers see either the old or
     * the new complete file. The temporary file sits in the same directory, so the move stays on
     * one filesystem; where an atomic move is unsupported, Files.move throws an IOException.
     */
    private static void writeAtomic(Path path, JsonObject root) throws IOException {
        Files.createDirectories(path.getParent());
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        }
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Compares exact text, so a file with other whitespace or key order but equal content is still
     * rewritten once in Gson's pretty format.
     */
    private static void writeAtomicIfChanged(Path path, JsonObject root) throws IOException {
        String serialized = GSON.toJson(root);
        if (Files.exists(path)) {
            String existing = Files.readString(path, StandardCharsets.UTF_8);
            if (existing.equals(serialized)) return;
        }
        Files.createDirectories(path.getParent());
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temporary, serialized, StandardCharsets.UTF_8);
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Builds a new tree on every call. It seeds four overworld biomes, jungle and snowy_taiga at
     * weight 0.5, all marked registered until the first merge corrects the flags.
     */
    private static JsonObject defaultBiomesRoot() {
        JsonObject root = new JsonObject();
        JsonObject biomes = new JsonObject();
        JsonObject defaults = new JsonObject();
        defaults.addProperty("enabled", true);
        defaults.addProperty("runtime_replacement_enabled", false);
        defaults.addProperty("Biome_Min_Size_Blocks", 100);
        defaults.addProperty("Biome_Max_Size_Blocks", 300);
        defaults.addProperty("weight_multiplier", 1.0D);
        biomes.add("default_settings", defaults);
        biomes.add("minecraft:jungle", defaultBiomeEntry(100, 300, 0.5D));
        biomes.add("minecraft:snowy_taiga", defaultBiomeEntry(100, 300, 0.5D));
        biomes.add("minecraft:plains", defaultBiomeEntry(100, 300, 1.0D));
        biomes.add("minecraft:sunflower_plains", defaultBiomeEntry(100, 300, 1.0D));
        root.add("Biomes", biomes);
        return root;
    }

    private static JsonObject defaultBiomeEntry(int minSize, int maxSize, double weightMultiplier) {
        JsonObject entry = new JsonObject();
        entry.add("dimensions", array(Set.of("minecraft:overworld")));
        entry.addProperty("enabled", true);
        entry.addProperty("Biome_Min_Size_Blocks", minSize);
        entry.addProperty("Biome_Max_Size_Blocks", maxSize);
        entry.addProperty("weight_multiplier", weightMultiplier);
        entry.addProperty("currently_registered", true);
        return entry;
    }

    /**
     * Seeds the world settings, the three vanilla dimensions at their per-dimension gaps, and a
     * desert_pyramid entry tied to the desert biome.
     */
    private static JsonObject defaultStructuresRoot() {
        JsonObject root = new JsonObject();
        JsonObject world = new JsonObject();
        world.addProperty("generation_mode", "stable_registry_control");
        world.addProperty("distance_from_world_spawn_in_blocks", 100);
        JsonObject worldDefault = new JsonObject();
        worldDefault.addProperty("minimum_gap_between_structures_in_chunks", 15);
        worldDefault.addProperty("maximum_gap_between_structures_in_chunks", 20);
        world.add("default", worldDefault);
        JsonObject dimensions = new JsonObject();
        dimensions.add("minecraft:overworld", defaultDimensionEntry("minecraft:overworld"));
        dimensions.add("minecraft:the_nether", defaultDimensionEntry("minecraft:the_nether"));
        dimensions.add("minecraft:the_end", defaultDimensionEntry("minecraft:the_end"));
        world.add("dimensions", dimensions);
        root.add("Control_World_Settings", world);
        JsonObject structures = new JsonObject();
        JsonObject structureDefault = new JsonObject();
        structureDefault.addProperty("enabled", true);
        structures.add("default", structureDefault);
        JsonObject desertPyramid = new JsonObject();
        desertPyramid.add("dimensions", array(Set.of("minecraft:overworld")));
        desertPyramid.add("biomes", array(Set.of("minecraft:desert")));
        desertPyramid.addProperty("enabled", true);
        desertPyramid.addProperty("currently_registered", true);
        structures.add("minecraft:desert_pyramid", desertPyramid);
        root.add("Structures", structures);
        return root;
    }

    private static JsonObject defaultDimensionEntry(String dimensionId) {
        JsonObject entry = new JsonObject();
        entry.addProperty("minimum_gap_between_structures_in_chunks", defaultDimensionMinGap(dimensionId));
        entry.addProperty("maximum_gap_between_structures_in_chunks", defaultDimensionMaxGap(dimensionId));
        entry.addProperty("currently_registered", true);
        return entry;
    }

    /**
     * The overworld gets 5..7 chunks and every other dimension 15..20.
     */
    private static int defaultDimensionMinGap(String dimensionId) {
        return "minecraft:overworld".equals(dimensionId) ? 5 : 15;
    }

    private static int defaultDimensionMaxGap(String dimensionId) {
        return "minecraft:overworld".equals(dimensionId) ? 7 : 20;
    }

    /**
     * Replaces an absent or non-object value with an empty object, discarding a string or an array
     * stored there; the merges rely on this to have every section present.
     */
    private static JsonObject object(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonObject()) parent.add(key, new JsonObject());
        return parent.getAsJsonObject(key);
    }

    /**
     * Sorts with natural string order, so the written arrays are alphabetical whatever the input
     * order.
     */
    private static JsonArray array(Set<String> values) {
        JsonArray array = new JsonArray();
        values.stream().sorted().forEach(array::add);
        return array;
    }

    /**
     * A missing or non-array value gives one issue, with the text "null" when the key is absent.
     * Otherwise each bad element gets its own issue.
     */
    private static void validateIdArray(List<ValidationIssue> issues, String file, String path, JsonObject parent, String key, Set<String> validIds, String message) {
        if (!parent.has(key) || !parent.get(key).isJsonArray()) {
            issues.add(new ValidationIssue(file, path, String.valueOf(parent.get(key)), "Expected a JSON array."));
            return;
        }
        for (JsonElement element : parent.getAsJsonArray(key)) {
            // The isJsonPrimitive check short-circuits first, so getAsString is never called on an
            // object or array element.
            if (!element.isJsonPrimitive() || !validIds.contains(element.getAsString())) issues.add(new ValidationIssue(file, path, String.valueOf(element), message));
        }
    }

    /**
     * Counts only object entries whose flag resolves to false; a missing flag counts as
     * registered.
     */
    private static int countInactive(JsonObject object) {
        int count = 0;
        for (String key : object.keySet()) {
            JsonElement element = object.get(key);
            if (element.isJsonObject() && Boolean.FALSE.equals(bool(element.getAsJsonObject(), "currently_registered", true))) count++;
        }
        return count;
    }

    /**
     * Keys are collected first and removed afterwards, because removing from a JsonObject while
     * iterating its keySet is not allowed.
     */
    private static int removeInactive(JsonObject object, Set<String> protectedKeys) {
        List<String> remove = new ArrayList<>();
        for (String key : object.keySet()) {
            JsonElement element = object.get(key);
            if (!protectedKeys.contains(key) && element.isJsonObject() && Boolean.FALSE.equals(bool(element.getAsJsonObject(), "currently_registered", true))) remove.add(key);
        }
        remove.forEach(object::remove);
        return remove.size();
    }

    /**
     * Objects and arrays give the fallback. Other primitives go through getAsBoolean, so a string
     * "TRUE" reads as true, and a number such as 1 reads as false.
     */
    private static Boolean bool(JsonObject object, String key, Boolean fallback) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        return object.get(key).isJsonPrimitive() ? object.get(key).getAsBoolean() : fallback;
    }

    private static Integer integer(JsonObject object, String key, Integer fallback) {
        Integer value = nullableInteger(object, key);
        return value == null ? fallback : value;
    }

    /**
     * The catch turns text such as "abc", or an object value, into null rather than an exception,
     * which callers treat as absent.
     */
    private static Integer nullableInteger(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return null;
        try {
            return object.get(key).getAsInt();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Like nullableInteger, but it returns the caller's fallback in place of null when parsing
     * fails.
     */
    private static Double decimal(JsonObject object, String key, Double fallback) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        try {
            return object.get(key).getAsDouble();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Unlike the numeric readers it has no catch, so an exception from getAsString reaches the
     * caller.
     */
    private static String string(JsonObject object, String key, String fallback) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        return object.get(key).getAsString();
    }

    /**
     * Called only for ids the parent lacks; the returned object is stored under that id without
     * further filling.
     */
    @FunctionalInterface
    private interface EntryFactory {
        JsonObject create(String id);
    }
}
