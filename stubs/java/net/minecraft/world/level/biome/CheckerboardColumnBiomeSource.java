// Stand-in for Minecraft's CheckerboardColumnBiomeSource: its biomes in turn along square columns.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.Holder;

public final class CheckerboardColumnBiomeSource extends BiomeSource {
    private final int shift;

    public CheckerboardColumnBiomeSource(List<Holder<Biome>> biomes, int size) {
        super(biomes);
        this.shift = size + 2;
    }

    @Override
    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return biomes.get(Math.floorMod((quartX >> shift) + (quartZ >> shift), biomes.size()));
    }
}
