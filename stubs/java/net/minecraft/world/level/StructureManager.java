// Stand-in for Minecraft's StructureManager: reads and records the structure starts of a chunk.
package net.minecraft.world.level;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class StructureManager {
    public StructureStart m_220512_(SectionPos sectionPos, Structure structure, ChunkAccess chunk) {
        return chunk.getAllStarts().get(structure);
    }

    public void m_220516_(SectionPos sectionPos, Structure structure, StructureStart start, ChunkAccess chunk) {
        chunk.getAllStarts().put(structure, start);
    }
}
