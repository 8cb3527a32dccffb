// Stand-in for Minecraft's FixedBiomeSource: one biome everywhere.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.Holder;

public final class FixedBiomeSource extends BiomeSource {
    public FixedBiomeSource(Holder<Biome> biome) {
        super(List.of(biome));
    }

    @Override
    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return biomes.get(0);
    }
}
