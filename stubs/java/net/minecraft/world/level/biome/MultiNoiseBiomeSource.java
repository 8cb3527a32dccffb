// Stand-in for Minecraft's MultiNoiseBiomeSource: a biome for each 64-block cell, chosen by the sampler.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.Holder;

public final class MultiNoiseBiomeSource extends BiomeSource {
    public MultiNoiseBiomeSource(List<Holder<Biome>> biomes) {
        super(biomes);
    }

    @Override
    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return biomes.get((int) Math.floorMod(sampler.sample(quartX >> 4, quartZ >> 4), (long) biomes.size()));
    }
}
