/*
 * Runs each feature of the mod end to end on the example server. It covers default files at
 * construction, merging registries at startup, and the faxardcontrol reload, validate, scan,
 * cleanup and status commands with their permission check. It also covers the spawn distance, gap
 * and grid rules seen in generated structure starts, experimental full-control mode, runtime biome
 * replacement, the game's own generation coming back on stop, and a direct canStructureStart
 * query. Most tests edit a file, apply it by starting or reloading, then judge command replies or
 * the ids from starts(generate(...)).
 */
package com.solsanex.biomesstructurescontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.solsanex.biomesstructurescontrol.config.ControlConfigManager;
import com.solsanex.biomesstructurescontrol.scan.RegistryScanner;
import com.solsanex.biomesstructurescontrol.worldgen.WorldgenControlService;

import example.ExampleServer;

import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

import org.junit.jupiter.api.Test;

/** One test for each job the mod offers, through the mod as the server joins it. */
class ModJobsTest extends ModHarness {
    /**
     * The names come from the manager, so the tests follow any rename.
     */
    private static final String BIOMES = ControlConfigManager.BIOMES_FILE_NAME;
    private static final String STRUCTURES = ControlConfigManager.STRUCTURES_FILE_NAME;

    /**
     * The existing structures file must stay untouched, while the missing biomes file is created
     * with exactly five entries.
     */
    @Test
    void constructionWritesDefaultFilesAndLeavesExistingOnes() throws Exception {
        write(STRUCTURES, "{\"Structures\": {}}");
        construct();
        JsonObject biomes = read(BIOMES).getAsJsonObject("Biomes");
        assertEquals(Set.of("default_settings", "minecraft:jungle", "minecraft:snowy_taiga", "minecraft:plains", "minecraft:sunflower_plains"), biomes.keySet());
        assertFalse(biomes.getAsJsonObject("default_settings").get("runtime_replacement_enabled").getAsBoolean());
        assertEquals(0.5D, biomes.getAsJsonObject("minecraft:jungle").get("weight_multiplier").getAsDouble());
        assertEquals("{\"Structures\": {}}", Files.readString(file(STRUCTURES)));
    }

    /**
     * The structures file holds an id the server does not know, which must end up inactive and be
     * logged as the only configuration error. The counts below are those of the example server's
     * registries.
     */
    @Test
    void startupMergesTheRegistriesAndLogsTheSummary() throws Exception {
        write(STRUCTURES, "{\"Structures\": {\"default\": {\"enabled\": true}, \"othermod:ruin\": {\"enabled\": true, \"dimensions\": [], \"biomes\": []}}}");
        String log = start();
        JsonObject biomes = read(BIOMES);
        assertTrue(entry(biomes, "Biomes", "minecraft:forest").get("currently_registered").getAsBoolean());
        assertEquals("[\"minecraft:overworld\"]", entry(biomes, "Biomes", "minecraft:forest").get("dimensions").toString());
        JsonObject structures = read(STRUCTURES);
        assertFalse(entry(structures, "Structures", "othermod:ruin").get("currently_registered").getAsBoolean());
        JsonObject fortress = entry(structures, "Structures", "minecraft:fortress");
        assertEquals("[\"minecraft:the_nether\"]", fortress.get("dimensions").toString());
        assertEquals("[\"minecraft:nether_wastes\",\"minecraft:soul_sand_valley\"]", fortress.get("biomes").toString());
        // One entry per detected dimension.
        assertEquals(3, structures.getAsJsonObject("Control_World_Settings").getAsJsonObject("dimensions").size());
        // Each line only has to appear somewhere in the captured log, in any order.
        for (String line : List.of("Detected biomes: 11", "Detected dimensions: 3", "Detected structures: 8", "Detected structure sets: 6",
                "Configuration entries added: 18", "Inactive configuration entries: 1", "Configuration errors: 1", "Compatibility conflicts: 2",
                "$.Structures.othermod:ruin value=othermod:ruin - Structure id is not currently registered.")) {
            assertTrue(log.contains(line), line + " in " + log);
        }
    }

    /**
     * The first generation shows the pyramid does appear, so its later absence comes from the
     * reload.
     */
    @Test
    void reloadAppliesAnEditAndRepliesWithTheErrorCount() throws Exception {
        start();
        assertTrue(starts(generate("minecraft:overworld", 24)).containsValue("minecraft:desert_pyramid"));
        edit(STRUCTURES, root -> {
            entry(root, "Structures", "minecraft:desert_pyramid").addProperty("enabled", false);
            // The unknown biome gives exactly one validation error, but the reload still applies
            // the pyramid change.
            entry(root, "Structures", "minecraft:igloo").getAsJsonArray("biomes").add("minecraft:no_such_biome");
        });
        assertEquals(List.of("Solsanex control configuration reloaded. Some worldgen changes require a world or server restart.",
                "Validation errors: 1"), command("faxardcontrol reload"));
        Map<ChunkPos, String> starts = starts(generate("minecraft:overworld", 24));
        // Desert villages still appear, so only the disabled structure is gone, not every start in
        // desert chunks.
        assertTrue(starts.containsValue("minecraft:village_desert") && !starts.containsValue("minecraft:desert_pyramid"), starts.toString());
    }

    /**
     * Nine issues give ten replies: the header, the first eight issues, and a line pointing to the
     * log for the rest.
     */
    @Test
    void validateSaysValidOrListsEightIssuesAndPointsToTheLog() throws Exception {
        start();
        assertEquals(List.of("Solsanex control configuration is valid."), command("faxardcontrol validate"));
        edit(STRUCTURES, root -> {
            JsonArray biomes = entry(root, "Structures", "minecraft:igloo").getAsJsonArray("biomes");
            // Indices 0 to 8 give nine unknown biome ids.
            for (int i = 0; i < 9; i++) {
                biomes.add("minecraft:unknown_" + i);
            }
        });
        List<String> replies = command("faxardcontrol validate");
        assertEquals(10, replies.size());
        assertEquals("Solsanex control configuration has 9 issue(s).", replies.get(0));
        assertEquals("Structures_Control.json $.Structures.minecraft:igloo.biomes value=\"minecraft:unknown_0\" - Biome id is not currently registered.", replies.get(1));
        assertEquals("Additional issues were written to the server log.", replies.get(9));
    }

    /**
     * The old biome is not registered, so it counts as one inactive entry and one validation
     * error. The scan is run twice to show that files are rewritten only when the scan adds
     * something.
     */
    @Test
    void scanAddsNewRegistryEntriesAndRewritesOnlyWhenChanged() throws Exception {
        write(BIOMES, "{\"Biomes\": {\"minecraft:old_biome\": {\"dimensions\": [], \"enabled\": true}}}");
        start();
        // Both timestamps are set to time zero, a value no fresh write can leave, so any rewrite
        // during the first scan would change them.
        FileTime old = FileTime.fromMillis(0);
        Files.setLastModifiedTime(file(BIOMES), old);
        Files.setLastModifiedTime(file(STRUCTURES), old);
        assertEquals(List.of("Solsanex registry scan completed. Added entries: 0", "Inactive entries: 1, validation errors: 1"), command("faxardcontrol scan"));
        assertEquals(old, Files.getLastModifiedTime(file(BIOMES)));
        assertEquals(old, Files.getLastModifiedTime(file(STRUCTURES)));
        var biomeRegistry = (MappedRegistry<Biome>) server.m_206579_().m_175515_(Registries.f_256952_);
        var mushroom = biomeRegistry.register("minecraft:mushroom_fields", new Biome());
        ((MappedRegistry<Structure>) server.m_206579_().m_175515_(Registries.f_256944_)).register("othermod:hut", new Structure(new HolderSet<>(mushroom)));
        // One new biome and one new structure make two added entries.
        assertEquals("Solsanex registry scan completed. Added entries: 2", command("faxardcontrol scan").get(0));
        assertTrue(entry(read(BIOMES), "Biomes", "minecraft:mushroom_fields").get("currently_registered").getAsBoolean());
        assertEquals("[\"minecraft:mushroom_fields\"]", entry(read(STRUCTURES), "Structures", "othermod:hut").get("biomes").toString());
    }

    /**
     * Three unknown entries are placed across both files before start() so that startup marks them
     * inactive. Without confirm, cleanup only warns and leaves the file as it is.
     */
    @Test
    void cleanupRemovesInactiveEntriesOnlyWhenConfirmed() throws Exception {
        construct();
        edit(BIOMES, root -> root.getAsJsonObject("Biomes").add("minecraft:old_biome", new JsonObject()));
        edit(STRUCTURES, root -> {
            root.getAsJsonObject("Structures").add("othermod:ruin", new JsonObject());
            root.getAsJsonObject("Control_World_Settings").getAsJsonObject("dimensions").add("othermod:sky", new JsonObject());
        });
        start();
        assertEquals(List.of("Cleanup removes entries marked currently_registered=false. Run /faxardcontrol cleanup confirm to continue."),
                command("faxardcontrol cleanup"));
        assertTrue(read(BIOMES).getAsJsonObject("Biomes").has("minecraft:old_biome"));
        // All three go, in both files, while registered entries such as the igloo stay.
        assertEquals(List.of("Removed inactive Solsanex configuration entries: 3"), command("faxardcontrol cleanup confirm"));
        assertFalse(read(BIOMES).getAsJsonObject("Biomes").has("minecraft:old_biome"));
        assertFalse(read(STRUCTURES).getAsJsonObject("Structures").has("othermod:ruin"));
        assertFalse(read(STRUCTURES).getAsJsonObject("Control_World_Settings").getAsJsonObject("dimensions").has("othermod:sky"));
        assertTrue(read(STRUCTURES).getAsJsonObject("Structures").has("minecraft:igloo"));
        List<String> status = command("faxardcontrol status");
        assertTrue(status.contains("Inactive entries: 0") && status.contains("Configuration errors: 0"), status.toString());
    }

    /**
     * The exact status lines in order. The scan leaves the two conflicts in place, but setting the
     * jungle's default 0.5 weight to 1.0 and reloading drops the count to one.
     */
    @Test
    void statusReportsCountsErrorsConflictsAndRestartFlag() throws Exception {
        start();
        assertEquals(List.of("Solsanex Control Status", "Biomes: 11", "Dimensions: 3", "Structures: 8", "Structure sets: 6", "Inactive entries: 0",
                "Configuration errors: 0", "Compatibility conflicts: 2", "Restart required: true"), command("faxardcontrol status"));
        command("faxardcontrol scan");
        assertTrue(command("faxardcontrol status").contains("Compatibility conflicts: 2"));
        edit(BIOMES, root -> entry(root, "Biomes", "minecraft:jungle").addProperty("weight_multiplier", 1.0D));
        command("faxardcontrol reload");
        assertTrue(command("faxardcontrol status").contains("Compatibility conflicts: 1"));
    }

    /**
     * Level 1 and level 0 are refused and level 2 is accepted, so the commands need level 2.
     */
    @Test
    void commandsAreRefusedBelowOperatorLevel() throws Exception {
        start();
        assertThrows(CommandSyntaxException.class, () -> command("faxardcontrol status", 1));
        assertThrows(CommandSyntaxException.class, () -> command("faxardcontrol cleanup confirm", 0));
        assertEquals("Solsanex Control Status", command("faxardcontrol status", 2).get(0));
    }

    /**
     * A spawn distance of 300 blocks. Each start's distance is built from four values of its chunk
     * position, two of them negated, and must exceed 300. The non-empty check keeps the loop from
     * passing with no starts at all.
     */
    @Test
    void noStructureStartsWithinTheSpawnDistance() throws Exception {
        construct();
        edit(STRUCTURES, root -> root.getAsJsonObject("Control_World_Settings").addProperty("distance_from_world_spawn_in_blocks", 300));
        start();
        Set<ChunkPos> starts = starts(generate("minecraft:overworld", 24)).keySet();
        assertFalse(starts.isEmpty());
        for (ChunkPos pos : starts) {
            int distance = Math.max(Math.max(pos.m_45604_(), -pos.m_45608_()), Math.max(pos.m_45605_(), -pos.m_45609_()));
            assertTrue(distance > 300, pos + " is " + distance + " blocks from spawn");
        }
    }

    @Test
    void stableModeKeepsDisabledStructuresListsAndMinimumGap() throws Exception {
        start();
        edit(STRUCTURES, root -> {
            entry(root, "Structures", "minecraft:igloo").addProperty("enabled", false);
            // Replaces the first listed dimension, moving the jungle pyramid out of the overworld.
            entry(root, "Structures", "minecraft:jungle_pyramid").getAsJsonArray("dimensions").set(0, new JsonPrimitive("minecraft:the_nether"));
            JsonArray plainsVillageBiomes = new JsonArray();
            plainsVillageBiomes.add("minecraft:sunflower_plains");
            entry(root, "Structures", "minecraft:village_plains").add("biomes", plainsVillageBiomes);
        });
        command("faxardcontrol reload");
        List<ChunkAccess> chunks = generate("minecraft:overworld", 24);
        Map<ChunkPos, String> starts = starts(chunks);
        assertTrue(starts.containsValue("minecraft:village_plains") && starts.containsValue("minecraft:desert_pyramid"));
        assertFalse(starts.containsValue("minecraft:igloo") || starts.containsValue("minecraft:jungle_pyramid"));
        // Every plains village start must sit in a sunflower_plains chunk, the only biome now
        // listed for it.
        chunks.stream().filter(chunk -> "minecraft:village_plains".equals(starts.get(chunk.m_7697_())))
                .forEach(chunk -> assertEquals("minecraft:sunflower_plains", chunk.getBiome().toString()));
        // Every ordered pair is checked, skipping a start paired with itself, whose gap would be
        // −1.
        for (ChunkPos first : starts.keySet()) {
            for (ChunkPos second : starts.keySet()) {
                assertTrue(first.equals(second) || chunkGap(first, second) >= 5, first + " and " + second);
            }
        }
    }

    /**
     * Every start lies on a 7-chunk grid, 7 being the smallest maximum gap. The villages set is
     * read back as a random-spread placement and asked with the seed and 100, 100. The expected
     * (98, 98) is 14 × 7, the largest multiple of 7 not above 100.
     */
    @Test
    void randomSpreadSetsUseTheSmallestMaximumGapAsSpacing() {
        start();
        Map<ChunkPos, String> starts = starts(generate("minecraft:overworld", 24));
        // More than twenty starts, so the grid check is not met by chance.
        assertTrue(starts.size() > 20);
        starts.keySet().forEach(pos -> assertTrue(Math.floorMod(pos.f_45578_, 7) == 0 && Math.floorMod(pos.f_45579_, 7) == 0, pos.toString()));
        var villages = (RandomSpreadStructurePlacement) server.m_206579_().m_175515_(Registries.f_256998_)
                .m_7745_(new ResourceLocation("minecraft:villages")).f_210004_();
        assertEquals(new ChunkPos(98, 98), villages.m_227008_(ExampleServer.SEED, 100, 100));
    }

    /**
     * In experimental mode, each chunk's offset inside its 8 × 8 cell is (first mod 8) × 8 +
     * (second mod 8). For example, (9, 3) gives 1 × 8 + 3 = 11. A single offset across all starts
     * means one slot per cell. Each such chunk must hold exactly one start, in a biome its entry
     * lists.
     */
    @Test
    void experimentalFullControlStartsOnlyOnTheSlotGridInListedBiomes() throws Exception {
        construct();
        edit(STRUCTURES, root -> root.getAsJsonObject("Control_World_Settings").addProperty("generation_mode", "solsanex_experimental_full_control"));
        start();
        JsonObject structures = read(STRUCTURES).getAsJsonObject("Structures");
        List<ChunkAccess> withStarts = generate("minecraft:overworld", 24).stream().filter(chunk -> !chunk.getAllStarts().isEmpty()).toList();
        assertTrue(withStarts.size() > 10);
        Set<Integer> slotOffsets = withStarts.stream()
                .map(chunk -> Math.floorMod(chunk.m_7697_().f_45578_, 8) * 8 + Math.floorMod(chunk.m_7697_().f_45579_, 8)).collect(Collectors.toSet());
        assertEquals(1, slotOffsets.size());
        for (ChunkAccess chunk : withStarts) {
            assertEquals(1, chunk.getAllStarts().size());
            Structure structure = chunk.getAllStarts().keySet().iterator().next();
            String id = server.m_206579_().m_175515_(Registries.f_256944_).m_7981_(structure).toString();
            // A substring match against the array's JSON text.
            assertTrue(structures.getAsJsonObject(id).getAsJsonArray("biomes").toString().contains(chunk.getBiome().toString()), id);
        }
    }

    /**
     * With replacement on and desert disabled, every generated biome must come from the five
     * listed. Once replacement is turned off and reloaded, desert appears again.
     */
    @Test
    void runtimeBiomeReplacementDropsDisabledBiomesOnlyWhenEnabled() throws Exception {
        construct();
        edit(BIOMES, root -> {
            root.getAsJsonObject("Biomes").getAsJsonObject("default_settings").addProperty("runtime_replacement_enabled", true);
            JsonObject desert = new JsonObject();
            desert.addProperty("enabled", false);
            root.getAsJsonObject("Biomes").add("minecraft:desert", desert);
        });
        start();
        Set<String> biomes = generate("minecraft:overworld", 12).stream().map(chunk -> chunk.getBiome().toString()).collect(Collectors.toSet());
        assertTrue(biomes.size() > 1 && Set.of("minecraft:forest", "minecraft:jungle", "minecraft:plains", "minecraft:snowy_taiga",
                "minecraft:sunflower_plains").containsAll(biomes), biomes.toString());
        edit(BIOMES, root -> root.getAsJsonObject("Biomes").getAsJsonObject("default_settings").addProperty("runtime_replacement_enabled", false));
        command("faxardcontrol reload");
        assertTrue(generate("minecraft:overworld", 12).stream().anyMatch(chunk -> chunk.getBiome().toString().equals("minecraft:desert")));
    }

    /**
     * Disabling the pyramid holds while running. After stop() the pyramid returns and some start
     * falls off the 7-chunk grid, so the placement override is gone as well.
     */
    @Test
    void stoppingTheServerBringsBackTheGamesOwnGeneration() throws Exception {
        construct();
        edit(STRUCTURES, root -> entry(root, "Structures", "minecraft:desert_pyramid").addProperty("enabled", false));
        start();
        assertFalse(starts(generate("minecraft:overworld", 24)).containsValue("minecraft:desert_pyramid"));
        stop();
        Map<ChunkPos, String> starts = starts(generate("minecraft:overworld", 24));
        assertTrue(starts.containsValue("minecraft:desert_pyramid"));
        assertTrue(starts.keySet().stream().anyMatch(pos -> Math.floorMod(pos.f_45578_, 7) != 0));
    }

    /**
     * A fresh manager is loaded from the edited files, independent of the running mod. Each case
     * changes one input from the first allowed query: the nether is the wrong dimension, the
     * jungle is not listed, six chunks out is inside the spawn distance, and the igloo is
     * disabled. The boolean entry for othermod:ruin is passed over, so that structure is allowed.
     */
    @Test
    void canStructureStartAnswersFromTheStructuresFile() throws Exception {
        start();
        edit(STRUCTURES, root -> {
            entry(root, "Structures", "minecraft:igloo").addProperty("enabled", false);
            root.getAsJsonObject("Structures").addProperty("othermod:ruin", false);
        });
        ControlConfigManager configManager = new ControlConfigManager();
        configManager.reloadAndValidate(server, new RegistryScanner());
        WorldgenControlService service = new WorldgenControlService(configManager);
        BlockPos spawn = new BlockPos(0, 64, 0);
        ChunkPos far = new ChunkPos(20, -20);
        assertTrue(service.canStructureStart("minecraft:desert_pyramid", "minecraft:overworld", "minecraft:desert", far, spawn));
        assertFalse(service.canStructureStart("minecraft:desert_pyramid", "minecraft:the_nether", "minecraft:desert", far, spawn));
        assertFalse(service.canStructureStart("minecraft:desert_pyramid", "minecraft:overworld", "minecraft:jungle", far, spawn));
        assertFalse(service.canStructureStart("minecraft:desert_pyramid", "minecraft:overworld", "minecraft:desert", new ChunkPos(6, 0), spawn));
        assertFalse(service.canStructureStart("minecraft:igloo", "minecraft:overworld", "minecraft:snowy_taiga", far, spawn));
        assertTrue(service.canStructureStart("othermod:ruin", "minecraft:overworld", "minecraft:desert", far, spawn));
    }
}
