/*
 * Reads the server's biome, dimension, structure and structure-set registries and packs them into
 * a ScanResult of string ID sets and link maps. scan works in a fixed order. First it records
 * which dimensions' biome sources list each biome, then it gives unlisted biomes an inferred
 * dimension. Next it derives each structure's biomes and dimensions from that biome map. Last it
 * links structures to the sets that select them and records random-spread spacing. Each scan call
 * builds fresh collections, and the static helpers keep no state.
 */
package com.solsanex.biomesstructurescontrol.scan;

import com.solsanex.biomesstructurescontrol.SolsanexBiomesStructuresControl;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

public final class RegistryScanner {
    /**
     * Biome, structure and structure-set ID sets come out sorted, while dimension IDs keep
     * registry iteration order and include only keys whose lookup returns a non-null entry.
     */
    public ScanResult scan(MinecraftServer server) {
        Registry<Biome> biomes = server.m_206579_().m_175515_(Registries.f_256952_);
        Registry<LevelStem> dimensions = server.m_206579_().m_175515_(Registries.f_256862_);
        Registry<Structure> structures = server.m_206579_().m_175515_(Registries.f_256944_);
        Registry<StructureSet> structureSets = server.m_206579_().m_175515_(Registries.f_256998_);

        Set<String> biomeIds = sortedLocations(biomes.m_6566_());
        Set<String> structureIds = sortedLocations(structures.m_6566_());
        Set<String> structureSetIds = sortedLocations(structureSets.m_6566_());
        Set<String> dimensionIds = new LinkedHashSet<>();
        Map<String, Set<String>> biomeDimensions = new LinkedHashMap<>();
        Map<String, Set<String>> structureDimensions = new LinkedHashMap<>();
        Map<String, Set<String>> structureBiomes = new LinkedHashMap<>();
        Map<String, Set<String>> structureSetLinks = new LinkedHashMap<>();
        Map<String, Integer> spacing = new LinkedHashMap<>();
        Map<String, Integer> separation = new LinkedHashMap<>();

        // Every registered biome starts with an empty set, so a biome that no dimension source
        // lists is left with an empty set, which is what the fallback step looks for.
        for (String biomeId : biomeIds) {
            biomeDimensions.put(biomeId, new LinkedHashSet<>());
        }
        // Pre-creating these sets lets the structure loop call get(structureId) without a null
        // check, because it walks the same registry keys.
        for (String structureId : structureIds) {
            structureDimensions.put(structureId, new LinkedHashSet<>());
            structureBiomes.put(structureId, new LinkedHashSet<>());
            structureSetLinks.put(structureId, new LinkedHashSet<>());
        }

        Map<String, BiomeSource> dimensionSources = new LinkedHashMap<>();
        for (ResourceLocation dimensionKey : dimensions.m_6566_()) {
            LevelStem stem = dimensions.m_7745_(dimensionKey);
            if (stem == null) {
                continue;
            }
            String dimensionId = dimensionKey.toString();
            dimensionIds.add(dimensionId);
            BiomeSource source = stem.f_63976_().m_62218_();
            dimensionSources.put(dimensionId, source);
            Set<Holder<Biome>> possibleBiomes = source.m_207840_();
            for (Holder<Biome> holder : possibleBiomes) {
                // Holders without a key are skipped, and computeIfAbsent also covers a biome that
                // a source lists but the pre-filled map lacks.
                Optional<ResourceLocation> biomeKey = holder.m_203543_().map(key -> key.m_135782_());
                biomeKey.ifPresent(key -> biomeDimensions.computeIfAbsent(key.toString(), ignored -> new LinkedHashSet<>()).add(dimensionId));
            }
        }
        // This runs after every dimension is read, so a biome counts as orphaned only if no source
        // lists it. It runs before the structure loop, so structures also pick up the inferred
        // dimensions.
        addFallbackDimensionsForOrphanBiomes(biomeDimensions, dimensionIds);

        for (ResourceLocation key : structures.m_6566_()) {
            Structure structure = structures.m_7745_(key);
            if (structure == null) {
                continue;
            }
            String structureId = key.toString();
            structure.m_226559_().forEach(holder -> holder.m_203543_().ifPresent(biomeKey -> structureBiomes.get(structureId).add(biomeKey.m_135782_().toString())));
            // The first route to dimensions is the union of the dimensions mapped to each allowed
            // biome, including fallback-inferred ones; a biome ID absent from the map adds
            // nothing.
            for (String biomeId : structureBiomes.get(structureId)) {
                structureDimensions.get(structureId).addAll(biomeDimensions.getOrDefault(biomeId, Set.of()));
            }
            // The second route adds any dimension whose source's biome set contains one of the
            // structure's holders, which catches holders that have no key.
            for (Map.Entry<String, BiomeSource> entry : dimensionSources.entrySet()) {
                if (sharesAnyBiome(entry.getValue(), structure)) {
                    structureDimensions.get(structureId).add(entry.getKey());
                }
            }
        }

        for (ResourceLocation key : structureSets.m_6566_()) {
            StructureSet set = structureSets.m_7745_(key);
            if (set == null) {
                continue;
            }
            String setId = key.toString();
            // Only random-spread placements yield numbers; a set with any other placement type
            // gets no entry in either map.
            if (set.f_210004_() instanceof RandomSpreadStructurePlacement randomSpread) {
                spacing.put(setId, randomSpread.m_205003_());
                separation.put(setId, randomSpread.m_205004_());
            }
            // A structure selected by several sets collects all their IDs, and a structure key
            // missing from the pre-filled map gets a new entry.
            for (StructureSet.StructureSelectionEntry entry : set.f_210003_()) {
                entry.f_210026_().m_203543_().ifPresent(structureKey -> structureSetLinks.computeIfAbsent(structureKey.m_135782_().toString(), ignored -> new LinkedHashSet<>()).add(setId));
            }
        }

        SolsanexBiomesStructuresControl.LOGGER.info(
            "Registry scan completed. Biomes={}, dimensions={}, structures={}, structure_sets={}",
            biomeIds.size(),
            dimensionIds.size(),
            structureIds.size(),
            structureSetIds.size()
        );
        return new ScanResult(
            biomeIds,
            dimensionIds,
            structureIds,
            structureSetIds,
            biomeDimensions,
            structureDimensions,
            structureBiomes,
            structureSetLinks,
            spacing,
            separation
        );
    }

    /**
     * Keys become namespace:path strings sorted lexicographically, and the LinkedHashSet keeps
     * that order in the result.
     */
    private static Set<String> sortedLocations(Set<ResourceLocation> locations) {
        return locations.stream().map(ResourceLocation::toString).sorted().collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Compares holders within the source's set rather than IDs and returns on the first shared
     * one; a structure with no biome holders shares nothing.
     */
    private static boolean sharesAnyBiome(BiomeSource source, Structure structure) {
        Set<Holder<Biome>> levelBiomes = source.m_207840_();
        for (Holder<Biome> holder : structure.m_226559_()) {
            if (levelBiomes.contains(holder)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only biomes with an empty set are touched. The fallback is minecraft:overworld when that
     * dimension exists, otherwise null, and then a biome with no inferred match keeps its empty
     * set.
     */
    private static void addFallbackDimensionsForOrphanBiomes(Map<String, Set<String>> biomeDimensions, Set<String> dimensionIds) {
        String overworld = dimensionIds.contains("minecraft:overworld") ? "minecraft:overworld" : null;
        for (Map.Entry<String, Set<String>> entry : biomeDimensions.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                continue;
            }
            inferDimension(entry.getKey(), dimensionIds, overworld).ifPresent(entry.getValue()::add);
        }
    }

    // Picks a dimension of the same namespace whose path equals or prefixes the biome path, else the fallback.
    private static Optional<String> inferDimension(String biomeId, Set<String> dimensionIds, String fallback) {
        ResourceLocation biome = ResourceLocation.m_135820_(biomeId);
        if (biome == null) {
            return Optional.ofNullable(fallback);
        }
        String namespace = biome.m_135827_();
        String path = biome.m_135815_();
        // For example, biome mymod:frost_caves matches dimension mymod:frost through the path plus
        // underscore, and mymod:frost matches it exactly, but mymod:frosty_hills does not. Other
        // namespaces never match, and if several dimensions match, findFirst takes the first in
        // dimension set order.
        Optional<String> best = dimensionIds.stream()
            .map(ResourceLocation::m_135820_)
            .filter(key -> key != null && namespace.equals(key.m_135827_()))
            .filter(key -> path.equals(key.m_135815_()) || path.startsWith(key.m_135815_() + "_"))
            .map(ResourceLocation::toString)
            .findFirst();
        return best.isPresent() ? best : Optional.ofNullable(fallback);
    }
}
