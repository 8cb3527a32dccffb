// Stand-in for Minecraft's StructureStart.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;

public record StructureStart(Structure structure, ChunkPos chunkPos, int references, boolean valid) {
    /**
     * Validity here is a stored flag, not whether the start has pieces.
     */
    public boolean m_73603_() {
        return valid;
    }

    public int m_73608_() {
        return references;
    }
}
