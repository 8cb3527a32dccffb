// Stand-in for Minecraft's WorldgenRandom: a random source reseeded for each structure region.
package net.minecraft.world.level.levelgen;

public final class WorldgenRandom {
    private final LegacyRandomSource source;

    public WorldgenRandom(LegacyRandomSource source) {
        this.source = source;
    }

    /** setLargeFeatureWithSalt: one seed for each region of a structure set. */
    public void m_190058_(long worldSeed, int regionX, int regionZ, int salt) {
        source.setSeed(worldSeed + salt + regionX * 0x9E3779B97F4A7C15L + regionZ * 0xC2B2AE3D27D4EB4FL);
    }

    public int nextInt(int bound) {
        return source.nextInt(bound);
    }
}
