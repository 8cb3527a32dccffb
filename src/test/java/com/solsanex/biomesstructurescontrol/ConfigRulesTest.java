/*
 * Checks how the mod handles its two JSON configuration files. It covers how startup rewrites old
 * values and drops retired keys, how validation words each mistake, how entries of the wrong kind
 * are kept but skipped, how a file that cannot be parsed is reported and left alone, and which
 * dimension a biome gets when no dimension lists it. Each test writes or edits files through
 * ModHarness before or after start(), then reads the files back or compares the replies to
 * faxardcontrol commands.
 */
package com.solsanex.biomesstructurescontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;

import org.junit.jupiter.api.Test;

/** The rules the configuration files rest on: migrations, validation, dimensions of orphan biomes. */
class ConfigRulesTest extends ModHarness {
    /**
     * The files are written before anything is constructed, so the mod meets them on first load.
     * Plains and sunflower_plains start with different sizes and weights but end identical, while
     * desert keeps its 2.0 weight yet has its minimum size set to 100.
     */
    @Test
    void startupMigratesOldDefaultsAndDropsRetiredKeys() throws Exception {
        write("Biomes_Control.json", """
                {"Biomes": {"default_settings": {"enabled": true, "Biome_Min_Size_Blocks": 200, "Biome_Max_Size_Blocks": 400},
                  "minecraft:plains": {"Biome_Min_Size_Blocks": 300, "Biome_Max_Size_Blocks": 600, "weight_multiplier": 1.5},
                  "minecraft:sunflower_plains": {"Biome_Min_Size_Blocks": 300, "Biome_Max_Size_Blocks": 500, "weight_multiplier": 1.2},
                  "minecraft:desert": {"Biome_Min_Size_Blocks": 200, "Biome_Max_Size_Blocks": 400, "weight_multiplier": 2.0}}}""");
        write("Structures_Control.json", """
                {"Control_World_Settings": {"generation_mode": "controlled", "distance_from_world_spawn_in_chunks": 10,
                  "default": {"minimum_gap_between_structures_in_chunks": 7, "maximum_gap_between_structures_in_chunks": 34,
                    "cross_type_minimum_gap_between_structures_in_chunks": 2},
                  "dimensions": {"minecraft:overworld": {"minimum_gap_between_structures_in_chunks": 3, "maximum_gap_between_structures_in_chunks": 4},
                    "minecraft:the_nether": {"minimum_gap_between_structures_in_chunks": 10, "maximum_gap_between_structures_in_chunks": 15},
                    "minecraft:the_end": {"minimum_gap_between_structures_in_chunks": 9, "maximum_gap_between_structures_in_chunks": 2}}},
                 "Structures": {"default": {"enabled": true, "frequency_multiplier": 2},
                  "minecraft:igloo": {"enabled": false, "biome_mode": "whitelist", "structure_sets": ["minecraft:igloos"]}},
                 "Structure_Sets": {"default": {"spacing_chunks": 4}}}""");
        // Migration happens as part of startup, so the files are only read back after start()
        // returns.
        start();
        JsonObject biomes = read("Biomes_Control.json").getAsJsonObject("Biomes");
        // Compared as a string, so key order matters: the two added keys must follow the original
        // three.
        assertEquals("{\"enabled\":true,\"Biome_Min_Size_Blocks\":100,\"Biome_Max_Size_Blocks\":300,\"runtime_replacement_enabled\":false,"
                + "\"weight_multiplier\":1.0}", biomes.get("default_settings").toString());
        assertEquals("{\"Biome_Min_Size_Blocks\":100,\"Biome_Max_Size_Blocks\":300,\"weight_multiplier\":1.0,\"currently_registered\":true,"
                + "\"dimensions\":[\"minecraft:overworld\"],\"enabled\":true}", biomes.get("minecraft:plains").toString());
        // Equal even though the two entries went in with different sizes and multipliers.
        assertEquals(biomes.get("minecraft:plains"), biomes.get("minecraft:sunflower_plains"));
        assertEquals(2.0D, biomes.getAsJsonObject("minecraft:desert").get("weight_multiplier").getAsDouble());
        assertEquals(100, biomes.getAsJsonObject("minecraft:desert").get("Biome_Min_Size_Blocks").getAsInt());
        JsonObject structures = read("Structures_Control.json");
        // The whole Structure_Sets section is removed, not just emptied.
        assertFalse(structures.has("Structure_Sets"));
        // The mode name is replaced and the cross-type gap is dropped. The spawn distance of 10
        // chunks becomes 160 blocks (10 × 16) under a new key placed last. Gaps change as follows:
        // default 7/34 becomes 15/20, overworld 3/4 becomes 5/7, nether 10/15 becomes 15/20, and
        // the end's 9/2, where the maximum is below the minimum, becomes 9/9. Each dimension also
        // gains currently_registered.
        assertEquals("{\"generation_mode\":\"stable_registry_control\","
                + "\"default\":{\"minimum_gap_between_structures_in_chunks\":15,\"maximum_gap_between_structures_in_chunks\":20},"
                + "\"dimensions\":{\"minecraft:overworld\":{\"minimum_gap_between_structures_in_chunks\":5,\"maximum_gap_between_structures_in_chunks\":7,\"currently_registered\":true},"
                + "\"minecraft:the_nether\":{\"minimum_gap_between_structures_in_chunks\":15,\"maximum_gap_between_structures_in_chunks\":20,\"currently_registered\":true},"
                + "\"minecraft:the_end\":{\"minimum_gap_between_structures_in_chunks\":9,\"maximum_gap_between_structures_in_chunks\":9,\"currently_registered\":true}},"
                + "\"distance_from_world_spawn_in_blocks\":160}",
                structures.get("Control_World_Settings").toString());
        // frequency_multiplier is removed from the default structure entry.
        assertEquals("{\"enabled\":true}", entry(structures, "Structures", "default").toString());
        // biome_mode and structure_sets are dropped, and the disabled flag survives. The entry is
        // filled in with its registry status, its dimension and the single biome the example
        // server gives the igloo.
        assertEquals("{\"enabled\":false,\"currently_registered\":true,\"dimensions\":[\"minecraft:overworld\"],\"biomes\":[\"minecraft:snowy_taiga\"]}",
                entry(structures, "Structures", "minecraft:igloo").toString());
    }

    /**
     * Starts from the default files, then plants seven separate mistakes, one per edit. Each one
     * must come back with its file, JSON path, offending value and message.
     */
    @Test
    void validationNamesEachMistake() throws Exception {
        start();
        edit("Biomes_Control.json", root -> {
            JsonObject biomes = root.getAsJsonObject("Biomes");
            biomes.getAsJsonObject("minecraft:plains").addProperty("Biome_Min_Size_Blocks", -5);
            biomes.getAsJsonObject("minecraft:desert").addProperty("Biome_Max_Size_Blocks", 50);
            // Written as an integer but reported as -1.0, so the multiplier is read as a double.
            biomes.getAsJsonObject("minecraft:forest").addProperty("weight_multiplier", -1);
            // A bare string where a list is required gives a shape error, not a registry error.
            biomes.getAsJsonObject("minecraft:jungle").addProperty("dimensions", "minecraft:overworld");
        });
        edit("Structures_Control.json", root -> {
            JsonObject world = root.getAsJsonObject("Control_World_Settings");
            world.addProperty("distance_from_world_spawn_in_blocks", -1);
            // Three is below the end's minimum gap, which is what the report names.
            world.getAsJsonObject("dimensions").getAsJsonObject("minecraft:the_end").addProperty("maximum_gap_between_structures_in_chunks", 3);
            // Only the added element is reported as the value, not the whole array.
            entry(root, "Structures", "minecraft:igloo").getAsJsonArray("dimensions").add("minecraft:moon");
        });
        // One header line followed by one line per issue. The report order is not the order in
        // which the edits were made.
        assertEquals(List.of("Solsanex control configuration has 7 issue(s).",
                "Biomes_Control.json $.Biomes.minecraft:jungle.dimensions value=\"minecraft:overworld\" - Expected a JSON array.",
                "Biomes_Control.json $.Biomes.minecraft:plains.Biome_Min_Size_Blocks value=-5 - Biome_Min_Size_Blocks must be greater than 0.",
                "Biomes_Control.json $.Biomes.minecraft:desert.Biome_Max_Size_Blocks value=50 - Biome_Max_Size_Blocks must be greater than or equal to Biome_Min_Size_Blocks.",
                "Biomes_Control.json $.Biomes.minecraft:forest.weight_multiplier value=-1.0 - weight_multiplier must not be negative.",
                "Structures_Control.json $.Control_World_Settings.distance_from_world_spawn_in_blocks value=-1 - Spawn distance must not be negative.",
                "Structures_Control.json $.Control_World_Settings.dimensions.minecraft:the_end.maximum_gap_between_structures_in_chunks value=3"
                        + " - maximum gap must be greater than or equal to minimum gap.",
                "Structures_Control.json $.Structures.minecraft:igloo.dimensions value=\"minecraft:moon\" - Dimension id is not currently registered."),
                command("faxardcontrol validate"));
        // Reload's second reply carries the same count that validate reports.
        assertEquals("Validation errors: 7", command("faxardcontrol reload").get(1));
    }

    /**
     * construct() writes the default files without starting the server, so these edits are in
     * place before the first load.
     */
    @Test
    void entriesAndValuesOfTheWrongKindAreKeptAndPassedOver() throws Exception {
        construct();
        edit("Biomes_Control.json", root -> {
            // A string where a number is expected, and further down booleans where objects are
            // expected, must neither count as errors nor be removed.
            entry(root, "Biomes", "minecraft:jungle").addProperty("weight_multiplier", "half");
            entry(root, "Biomes", "minecraft:plains").addProperty("Biome_Min_Size_Blocks", "big");
        });
        edit("Structures_Control.json", root -> {
            root.getAsJsonObject("Structures").addProperty("minecraft:desert_pyramid", false);
            root.getAsJsonObject("Control_World_Settings").getAsJsonObject("dimensions").addProperty("minecraft:the_end", false);
        });
        // Startup reports zero errors despite the four values of the wrong kind.
        assertTrue(start().contains("Configuration errors: 0"));
        // The boolean stays in the file; startup does not turn it into an object with
        // currently_registered.
        assertEquals("false", entry(read("Structures_Control.json"), "Control_World_Settings", "dimensions").get("minecraft:the_end").toString());
        assertEquals(List.of("Solsanex control configuration is valid."), command("faxardcontrol validate"));
    }

    /**
     * The structures file is cut off mid-object so it cannot be parsed.
     */
    @Test
    void aMalformedFileIsReportedAndLeftAsItIs() throws Exception {
        write("Structures_Control.json", "{\"Structures\": ");
        // The parse failure is counted as one startup error.
        assertTrue(start().contains("Configuration errors: 1"));
        // Cleanup removes nothing and must not rewrite the broken file.
        assertEquals(List.of("Removed inactive Solsanex configuration entries: 0"), command("faxardcontrol cleanup confirm"));
        // The content is unchanged byte for byte.
        assertEquals("{\"Structures\": ", Files.readString(file("Structures_Control.json")));
        List<String> replies = command("faxardcontrol validate");
        assertEquals("Solsanex control configuration has 1 issue(s).", replies.get(0));
        // Only the prefix and suffix are checked, because the value part holds parser text that is
        // not fixed here.
        assertTrue(replies.get(1).startsWith("configuration $ value=") && replies.get(1).endsWith(" - Configuration could not be reloaded safely."), replies.get(1));
    }

    /**
     * Registers three othermod biomes and one othermod dimension straight into the server
     * registries before start(). Only skylands is the dimension's fixed biome, yet skylands_meadow
     * also gets that dimension, while lost_caves falls back to the overworld.
     */
    @Test
    void orphanBiomesTakeADimensionByNamespaceAndPath() throws Exception {
        // The cast to MappedRegistry gives access to register.
        var biomes = (MappedRegistry<Biome>) server.m_206579_().m_175515_(Registries.f_256952_);
        Holder<Biome> skylands = biomes.register("othermod:skylands", new Biome());
        biomes.register("othermod:skylands_meadow", new Biome());
        biomes.register("othermod:lost_caves", new Biome());
        ((MappedRegistry<LevelStem>) server.m_206579_().m_175515_(Registries.f_256862_))
                .register("othermod:skylands", new LevelStem(new ChunkGenerator(new FixedBiomeSource(skylands))));
        start();
        JsonObject entries = read("Biomes_Control.json").getAsJsonObject("Biomes");
        assertEquals(dimensions("othermod:skylands"), entries.getAsJsonObject("othermod:skylands").get("dimensions"));
        assertEquals(dimensions("othermod:skylands"), entries.getAsJsonObject("othermod:skylands_meadow").get("dimensions"));
        assertEquals(dimensions("minecraft:overworld"), entries.getAsJsonObject("othermod:lost_caves").get("dimensions"));
    }

    /**
     * Builds a one-element array so that it can be compared with the parsed dimensions element by
     * JsonArray equality.
     */
    private static JsonArray dimensions(String id) {
        JsonArray array = new JsonArray();
        array.add(id);
        return array;
    }
}
