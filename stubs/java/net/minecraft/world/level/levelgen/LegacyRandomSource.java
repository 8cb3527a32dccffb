// Stand-in for Minecraft's LegacyRandomSource: a seeded linear congruential generator.
package net.minecraft.world.level.levelgen;

import java.util.Random;

public class LegacyRandomSource {
    private final Random random;

    public LegacyRandomSource(long seed) {
        this.random = new Random(seed);
    }

    public void setSeed(long seed) {
        random.setSeed(seed);
    }

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }
}
