// Stand-in for Minecraft's TheEndBiomeSource: the central island, then its outer biomes chosen by the sampler.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.Holder;

public final class TheEndBiomeSource extends BiomeSource {
    private static final int CENTRAL_ISLAND_CHUNKS = 12;

    /** The first biome is the central island's. */
    public TheEndBiomeSource(List<Holder<Biome>> biomes) {
        super(biomes);
    }

    @Override
    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        long chunkX = quartX >> 2;
        long chunkZ = quartZ >> 2;
        if (chunkX * chunkX + chunkZ * chunkZ <= (long) CENTRAL_ISLAND_CHUNKS * CENTRAL_ISLAND_CHUNKS || biomes.size() == 1) {
            return biomes.get(0);
        }
        return biomes.get(1 + (int) Math.floorMod(sampler.sample(quartX >> 4, quartZ >> 4), (long) biomes.size() - 1));
    }
}
