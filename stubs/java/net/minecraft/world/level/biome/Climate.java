// Stand-in for Minecraft's Climate: the sampler a biome source reads, here a seeded value per position.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    public record Sampler(long seed) {
        /** A stable value for a cell of the world, mixed from the seed. */
        public long sample(int cellX, int cellZ) {
            long value = seed ^ (cellX * 0x9E3779B97F4A7C15L) ^ (cellZ * 0xC2B2AE3D27D4EB4FL);
            value = (value ^ (value >>> 31)) * 0xBF58476D1CE4E5B9L;
            return value ^ (value >>> 29);
        }
    }
}
