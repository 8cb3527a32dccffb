// Stand-in for Minecraft's ChunkGenerator: the structure pass of chunk generation, plain but real.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class ChunkGenerator {
    private final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource m_62218_() {
        return biomeSource;
    }

    /** Fills the chunk's biome from the biome source at the chunk's centre. */
    public void createBiomes(RandomState randomState, ChunkAccess chunk) {
        ChunkPos pos = chunk.m_7697_();
        // One biome is sampled at the chunk's centre for the whole chunk, whereas Minecraft fills
        // a biome for every 4 × 4 × 4 cell.
        chunk.setBiome(biomeSource.m_203407_(pos.m_151390_() >> 2, 16, pos.m_151393_() >> 2, randomState.m_224579_()));
    }

    /** createStructures: every structure set whose placement picks this chunk tries its structures, first start wins. */
    public void m_255037_(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState, StructureManager structureManager,
            ChunkAccess chunk, StructureTemplateManager templateManager) {
        ChunkPos pos = chunk.m_7697_();
        SectionPos sectionPos = SectionPos.m_175562_(chunk);
        for (Holder<StructureSet> set : structureState.m_255252_()) {
            if (!set.m_203334_().f_210004_().isStructureChunk(structureState, pos.f_45578_, pos.f_45579_)) {
                continue;
            }
            for (StructureSet.StructureSelectionEntry entry : set.m_203334_().f_210003_()) {
                // Entries are tried in list order here and the first valid start wins. Minecraft
                // picks among several entries at random by weight and tries the rest if one fails.
                if (m_223104_(entry, structureManager, registryAccess, structureState.m_255046_(), templateManager,
                        structureState.m_254887_(), chunk, pos, sectionPos)) {
                    break;
                }
            }
        }
    }

    /** tryGenerateStructure: a start stands when the structure accepts the biome at the chunk. */
    private boolean m_223104_(StructureSet.StructureSelectionEntry entry, StructureManager structureManager, RegistryAccess registryAccess,
            RandomState randomState, StructureTemplateManager templateManager, long seed, ChunkAccess chunk, ChunkPos chunkPos,
            SectionPos sectionPos) {
        Structure structure = entry.f_210026_().m_203334_();
        StructureStart existing = structureManager.m_220512_(sectionPos, structure, chunk);
        int references = existing == null ? 0 : existing.m_73608_();
        StructureStart start = structure.m_226596_(registryAccess, this, biomeSource, randomState, templateManager, seed, chunkPos,
                references, chunk, structure.m_226559_()::contains);
        if (!start.m_73603_()) {
            return false;
        }
        structureManager.m_220516_(sectionPos, structure, start, chunk);
        return true;
    }
}
