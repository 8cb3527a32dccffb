// Stand-in for Minecraft's ServerChunkCache: holds a level's chunk generator and its structure state.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public record ServerChunkCache(ChunkGenerator generator, ChunkGeneratorStructureState structureState) {
    public ChunkGenerator m_8481_() {
        return generator;
    }
}
