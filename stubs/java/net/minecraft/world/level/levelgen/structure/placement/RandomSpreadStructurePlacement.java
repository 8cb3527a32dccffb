// Stand-in for Minecraft's RandomSpreadStructurePlacement: one potential start in each region of `spacing` chunks.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

public final class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;

    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt) {
        super(salt);
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    public int m_205003_() {
        return spacing;
    }

    public int m_205004_() {
        return separation;
    }

    public RandomSpreadType m_205005_() {
        return spreadType;
    }

    /** getPotentialStructureChunk: the chunk of the region holding (chunkX, chunkZ) where the set may start. */
    public ChunkPos m_227008_(long seed, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, spacing);
        int regionZ = Math.floorDiv(chunkZ, spacing);
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.m_190058_(seed, regionX, regionZ, m_227075_());
        int range = spacing - separation;
        int offsetX = spreadType.m_227018_(random, range);
        int offsetZ = spreadType.m_227018_(random, range);
        return new ChunkPos(regionX * spacing + offsetX, regionZ * spacing + offsetZ);
    }

    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState structureState, int chunkX, int chunkZ) {
        // Only the potential chunk is compared here, while Minecraft's check also applies the
        // placement's frequency reduction and exclusion zone.
        return m_227008_(structureState.m_254887_(), chunkX, chunkZ).equals(new ChunkPos(chunkX, chunkZ));
    }
}
