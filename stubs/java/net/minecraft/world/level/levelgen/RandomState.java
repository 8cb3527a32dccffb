// Stand-in for Minecraft's RandomState: the seeded noise of a level.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final Climate.Sampler sampler;

    public RandomState(long seed) {
        this.sampler = new Climate.Sampler(seed);
    }

    public Climate.Sampler m_224579_() {
        return sampler;
    }
}
