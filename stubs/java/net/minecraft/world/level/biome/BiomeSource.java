// Stand-in for Minecraft's BiomeSource: the biomes a level can hold and the biome at a quart (4-block) position.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
    protected final List<Holder<Biome>> biomes;

    protected BiomeSource(List<Holder<Biome>> biomes) {
        this.biomes = List.copyOf(biomes);
    }

    public Set<Holder<Biome>> m_207840_() {
        return new LinkedHashSet<>(biomes);
    }

    public abstract Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
