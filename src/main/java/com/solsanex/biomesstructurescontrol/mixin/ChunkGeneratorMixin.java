/*
 * Mixin into ChunkGenerator that lets runtime rules replace or filter structure placement. When
 * the rules enable controlled generation, the createStructures head hook cancels the normal pass.
 * Instead it ranks each distinct structure from the chunk's structure sets by a deterministic
 * score and tries them in that order until one start is placed. When the normal pass runs, the
 * tryGenerateStructure head hook can force a controlled start or veto a structure, and its return
 * hook records successful starts. Every decision is keyed by the structure id, the set of biome
 * ids sampled down one column of the chunk, and the chunk position.
 */
package com.solsanex.biomesstructurescontrol.mixin;

import com.solsanex.biomesstructurescontrol.worldgen.RuntimeWorldgenRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorMixin {
    /**
     * Returning early lets the original createStructures run. Once controlled generation is on,
     * the original is cancelled every time, even when the rules refuse the pass for this chunk, so
     * the chunk gets no structure starts from this call.
     */
    @Inject(method = {"createStructures", "m_255037_"}, at = @At("HEAD"), cancellable = true)
    private void solsanex$controlledCreateStructures(
            RegistryAccess registryAccess,
            ChunkGeneratorStructureState structureState,
            StructureManager structureManager,
            ChunkAccess chunk,
            StructureTemplateManager templateManager,
            CallbackInfo ci) {
        if (!RuntimeWorldgenRules.shouldUseControlledStructureGeneration(this)) {
            return;
        }
        ChunkPos chunkPos = chunk.m_7697_();
        if (RuntimeWorldgenRules.shouldRunControlledStructurePass(this, chunkPos)) {
            RandomState randomState = structureState.m_255046_();
            Set<String> biomeIds = sampledBiomeIds(((ChunkGenerator) (Object) this).m_62218_(), registryAccess, randomState, chunkPos);
            // Candidates come back sorted by score, so for the same biome set and chunk the loop
            // visits them in the same order.
            List<StructureSet.StructureSelectionEntry> candidates = controlledCandidates(structureState, biomeIds, chunkPos);
            for (StructureSet.StructureSelectionEntry entry : candidates) {
                Optional<ResourceLocation> structureId = entry.f_210026_().m_203543_().map(ResourceKey::m_135782_);
                if (structureId.isEmpty()) {
                    continue;
                }
                // Each candidate is still filtered per structure by the rules before any
                // generation attempt.
                if (!RuntimeWorldgenRules.shouldTryControlledStructureEntry(this, structureId.get().toString(), biomeIds, chunkPos)) {
                    continue;
                }
                // The loop stops at the first start that is placed, so this pass adds at most one
                // structure start per chunk; a failed attempt moves on to the next candidate.
                if (solsanex$generateControlledStart(entry, structureManager, registryAccess, randomState, templateManager,
                        structureState.m_254887_(), chunk, chunkPos, SectionPos.m_175562_(chunk))) {
                    break;
                }
            }
        }
        // Reached whether or not a start was placed, so the original createStructures never runs
        // in controlled mode.
        ci.cancel();
    }

    /**
     * Head hook on the normal per-entry attempt. Entries without a registry key pass through
     * untouched. A forced structure is generated by the controlled path and its result replaces
     * the original's. A structure the rules disallow is reported as not generated. Otherwise the
     * original method runs.
     */
    @Inject(method = {"tryGenerateStructure", "m_223104_"}, at = @At("HEAD"), cancellable = true)
    private void solsanex$controlStructureStart(
            StructureSet.StructureSelectionEntry entry,
            StructureManager structureManager,
            RegistryAccess registryAccess,
            RandomState randomState,
            StructureTemplateManager templateManager,
            long seed,
            ChunkAccess chunk,
            ChunkPos chunkPos,
            SectionPos sectionPos,
            CallbackInfoReturnable<Boolean> cir) {
        Optional<ResourceLocation> structureId = entry.f_210026_().m_203543_().map(ResourceKey::m_135782_);
        if (structureId.isEmpty()) {
            return;
        }
        // Biomes are sampled on every call, at nine heights in one column of the chunk, before any
        // rule is consulted.
        Set<String> biomeIds = sampledBiomeIds(((ChunkGenerator) (Object) this).m_62218_(), registryAccess, randomState, chunkPos);
        if (RuntimeWorldgenRules.shouldForceControlledStructureStart(
                this,
                structureId.get().toString(),
                biomeIds,
                chunkPos)) {
            cir.setReturnValue(solsanex$generateControlledStart(entry, structureManager, registryAccess, randomState,
                    templateManager, seed, chunk, chunkPos, sectionPos));
            return;
        }
        if (!RuntimeWorldgenRules.shouldAllowStructure(this, structureId.get().toString(), biomeIds, chunkPos)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Runs where the original method returns, and records only attempts that reported true.
     */
    @Inject(method = {"tryGenerateStructure", "m_223104_"}, at = @At("RETURN"))
    private void solsanex$recordGeneratedStructure(
            StructureSet.StructureSelectionEntry entry,
            StructureManager structureManager,
            RegistryAccess registryAccess,
            RandomState randomState,
            StructureTemplateManager templateManager,
            long seed,
            ChunkAccess chunk,
            ChunkPos chunkPos,
            SectionPos sectionPos,
            CallbackInfoReturnable<Boolean> cir) {
        if (!Boolean.TRUE.equals(cir.getReturnValue())) {
            return;
        }
        entry.f_210026_().m_203543_()
                .map(ResourceKey::m_135782_)
                .map(ResourceLocation::toString)
                .ifPresent(structureId -> RuntimeWorldgenRules.recordGeneratedStructure(this, structureId, chunkPos));
    }

    /**
     * Collects structure entries across all structure sets, keeping the first entry seen for each
     * id and dropping entries without a key. Sorting ascending by controlledScore then gives a
     * per-chunk order driven by structure id, biome set and chunk coordinates.
     */
    private static List<StructureSet.StructureSelectionEntry> controlledCandidates(
            ChunkGeneratorStructureState structureState,
            Set<String> biomeIds,
            ChunkPos chunkPos) {
        List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Holder<StructureSet> setHolder : structureState.m_255252_()) {
            for (StructureSet.StructureSelectionEntry entry : setHolder.m_203334_().f_210003_()) {
                Optional<ResourceLocation> id = entry.f_210026_().m_203543_().map(ResourceKey::m_135782_);
                // seen.add returns false for a repeated id, so a structure listed in two sets is
                // tried only once.
                if (id.isPresent() && seen.add(id.get().toString())) {
                    entries.add(entry);
                }
            }
        }
        entries.sort(Comparator.comparingDouble(entry -> entry.f_210026_().m_203543_()
                .map(ResourceKey::m_135782_)
                .map(id -> controlledScore(id.toString(), biomeIds, chunkPos))
                .orElse(1.0D)));
        return entries;
    }

    /**
     * Hashes the id, the biome set and the chunk's two coordinate fields into a long, mixes it
     * with shifts and a multiply, and keeps the low 24 bits as a fraction in [0, 1). For example,
     * low bits 0x800000 give 8388608 / 16777216 = 0.5.
     */
    private static double controlledScore(String structureId, Set<String> biomeIds, ChunkPos chunkPos) {
        long value = 0x9E3779B97F4A7C15L;
        value = 31L * value + structureId.hashCode();
        // A Set's hashCode is the sum of its element hashes, so the same biomes in any insertion
        // order give the same score.
        value = 31L * value + biomeIds.hashCode();
        value = 31L * value + chunkPos.f_45578_;
        value = 31L * value + chunkPos.f_45579_;
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        // Masking to 24 bits keeps the result non-negative and strictly below 1.
        return (value & 0x00FFFFFFL) / 16777216.0D;
    }

    /**
     * Builds a start for the entry directly, passing a biome filter that asks the rules about each
     * candidate biome. A start that fails its check returns false and nothing is stored; a passing
     * start is stored for the chunk's section and recorded with the rules.
     */
    private boolean solsanex$generateControlledStart(
            StructureSet.StructureSelectionEntry entry,
            StructureManager structureManager,
            RegistryAccess registryAccess,
            RandomState randomState,
            StructureTemplateManager templateManager,
            long seed,
            ChunkAccess chunk,
            ChunkPos chunkPos,
            SectionPos sectionPos) {
        Optional<ResourceLocation> structureId = entry.f_210026_().m_203543_().map(ResourceKey::m_135782_);
        if (structureId.isEmpty()) {
            return false;
        }
        Structure structure = entry.f_210026_().m_203334_();
        // The reference count of an existing start for this section and structure is carried into
        // the new start, or 0 when none is found.
        int references = fetchReferences(structureManager, chunk, sectionPos, structure);
        StructureStart start = structure.m_226596_(
                registryAccess,
                (ChunkGenerator) (Object) this,
                ((ChunkGenerator) (Object) this).m_62218_(),
                randomState,
                templateManager,
                seed,
                chunkPos,
                references,
                chunk,
                biome -> controlledBiomeAllowed(registryAccess, structureId.get().toString(), biome));
        if (!start.m_73603_()) {
            return false;
        }
        structureManager.m_220516_(sectionPos, structure, start, chunk);
        RuntimeWorldgenRules.recordGeneratedStructure(this, structureId.get().toString(), chunkPos);
        return true;
    }

    private static int fetchReferences(StructureManager structureManager, ChunkAccess chunk, SectionPos sectionPos, Structure structure) {
        StructureStart start = structureManager.m_220512_(sectionPos, structure, chunk);
        return start == null ? 0 : start.m_73608_();
    }

    /**
     * Resolves the biome to an id, first through the holder's key, else through a registry lookup,
     * else as unknown:unknown, and lets the rules decide for this structure.
     */
    private static boolean controlledBiomeAllowed(RegistryAccess registryAccess, String structureId, Holder<Biome> biome) {
        String biomeId = biome.m_203543_()
                .map(ResourceKey::m_135782_)
                .map(ResourceLocation::toString)
                .orElseGet(() -> lookupBiomeId(registryAccess, biome).orElse("unknown:unknown"));
        return RuntimeWorldgenRules.shouldAllowStructureBiome(structureId, biomeId);
    }

    /**
     * Looks the biome value up in the biome registry held by registryAccess; the result is empty
     * when the registry has no name for it.
     */
    private static Optional<String> lookupBiomeId(RegistryAccess registryAccess, Holder<Biome> biome) {
        Registry<Biome> registry = registryAccess.m_175515_(Registries.f_256952_);
        return Optional.ofNullable(registry.m_7981_(biome.m_203334_())).map(ResourceLocation::toString);
    }

    /**
     * Samples the biome source at nine fixed quart heights from -16 to 32, in one column whose x
     * and z are the chunk position's coordinate values shifted right by 2. The linked set keeps
     * first-seen order and drops repeats, so a chunk with one biome at every height yields a set
     * of size one.
     */
    private static Set<String> sampledBiomeIds(
            BiomeSource biomeSource,
            RegistryAccess registryAccess,
            RandomState randomState,
            ChunkPos chunkPos) {
        Set<String> ids = new LinkedHashSet<>();
        int quartX = chunkPos.m_151390_() >> 2;
        int quartZ = chunkPos.m_151393_() >> 2;
        for (int quartY : new int[] {-16, -8, 0, 4, 8, 12, 16, 24, 32}) {
            Holder<Biome> biome = biomeSource.m_203407_(quartX, quartY, quartZ, randomState.m_224579_());
            String id = biome.m_203543_()
                    .map(ResourceKey::m_135782_)
                    .map(ResourceLocation::toString)
                    .orElseGet(() -> lookupBiomeId(registryAccess, biome).orElse("unknown:unknown"));
            ids.add(id);
        }
        return ids;
    }
}
