// Stand-in for Minecraft's StructurePlacement: where a structure set may start.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    private final int salt;

    protected StructurePlacement(int salt) {
        this.salt = salt;
    }

    protected int m_227075_() {
        return salt;
    }

    public abstract boolean isStructureChunk(ChunkGeneratorStructureState structureState, int chunkX, int chunkZ);
}
