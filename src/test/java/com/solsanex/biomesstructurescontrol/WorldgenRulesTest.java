/*
 * Drives the mod through the ModHarness steps in a fixed order: construct, edit a JSON config,
 * start, then issue commands and sample generation. The first test checks that structure starts
 * keep away from the origin after a reload. The second checks that a plains-only biome source is
 * rewritten by per-biome weight multipliers, and that it returns plain plains once replacement is
 * switched off and reloaded.
 */
package com.solsanex.biomesstructurescontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FixedBiomeSource;

import org.junit.jupiter.api.Test;

/** The rules chunk generation rests on: spawn distance after a reload, biome replacement by weight. */
class WorldgenRulesTest extends ModHarness {
    @Test
    void reloadKeepsTheSpawnDistance() throws Exception {
        construct();
        edit("Structures_Control.json", root -> root.getAsJsonObject("Control_World_Settings").addProperty("distance_from_world_spawn_in_blocks", 300));
        start();
        // The reload after start makes the test cover a setting that must survive a reload, not
        // just the first load.
        command("faxardcontrol reload");
        for (ChunkPos pos : starts(generate("minecraft:overworld", 24)).keySet()) {
            // 300 blocks is 18.75 chunks, so a chunk coordinate above 18 puts the whole chunk past
            // block 300 on that axis; for example, chunk 19 starts at block 304.
            assertTrue(Math.abs(pos.f_45578_) > 18 || Math.abs(pos.f_45579_) > 18, pos.toString());
        }
    }

    @Test
    void biomesOutsideAnyLevelAreReplacedByWeight() throws Exception {
        construct();
        edit("Biomes_Control.json", root -> {
            JsonObject biomes = root.getAsJsonObject("Biomes");
            biomes.getAsJsonObject("default_settings").addProperty("runtime_replacement_enabled", true);
            biomes.getAsJsonObject("minecraft:plains").addProperty("weight_multiplier", 0.25D);
            JsonObject desert = new JsonObject();
            desert.addProperty("weight_multiplier", 0.0D);
            biomes.add("minecraft:desert", desert);
        });
        start();
        Holder<Biome> plains = holder("minecraft:plains");
        // The source returns plains everywhere, so any other biome that gets counted came from
        // replacement.
        FixedBiomeSource source = new FixedBiomeSource(plains);
        Map<String, Integer> counts = new TreeMap<>();
        for (int x = 0; x < 40; x++) {
            for (int z = 0; z < 40; z++) {
                // The loops take 1600 samples, spaced 32 quarts (128 blocks) apart, and the counts
                // are keyed by each holder's id string.
                counts.merge(source.m_203407_(x * 32, 16, z * 32, new Climate.Sampler(1L)).toString(), 1, Integer::sum);
            }
        }
        assertFalse(counts.containsKey("minecraft:desert"));
        // A multiplier of 0.25 should leave some plains, but fewer than 400, which is a quarter of
        // 1600.
        assertTrue(counts.get("minecraft:plains") > 0 && counts.get("minecraft:plains") < 400, counts.toString());
        assertTrue(counts.get("minecraft:jungle") < counts.get("minecraft:forest"), counts.toString());
        edit("Biomes_Control.json", root -> root.getAsJsonObject("Biomes").getAsJsonObject("default_settings").addProperty("runtime_replacement_enabled", false));
        command("faxardcontrol reload");
        // With replacement off after the reload, the fixed source yields plains again.
        assertEquals(plains, source.m_203407_(64, 16, 64, new Climate.Sampler(1L)));
    }

    private Holder<Biome> holder(String id) {
        return server.m_206579_().m_175515_(Registries.f_256952_).m_203636_(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id))).orElseThrow();
    }
}
