// Stand-in for Minecraft's Structure: its biomes, and a start that is valid when the biome at the chunk is accepted.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class Structure {
    private final HolderSet<Biome> biomes;

    public Structure(HolderSet<Biome> biomes) {
        this.biomes = biomes;
    }

    public HolderSet<Biome> m_226559_() {
        return biomes;
    }

    /** generate: the biome at the chunk's centre, surface height, decides. */
    public StructureStart m_226596_(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource, RandomState randomState,
            StructureTemplateManager templateManager, long seed, ChunkPos chunkPos, int references, ChunkAccess chunk,
            Predicate<Holder<Biome>> validBiome) {
        Holder<Biome> biome = biomeSource.m_203407_(chunkPos.m_151390_() >> 2, 16, chunkPos.m_151393_() >> 2, randomState.m_224579_());
        return new StructureStart(this, chunkPos, references, validBiome.test(biome));
    }
}
