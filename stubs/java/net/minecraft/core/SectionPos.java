// Stand-in for Minecraft's SectionPos: a 16-block cube position.
package net.minecraft.core;

import net.minecraft.world.level.chunk.ChunkAccess;

public record SectionPos(int x, int y, int z) {
    /** The bottom section of a chunk. */
    public static SectionPos m_175562_(ChunkAccess chunk) {
        return new SectionPos(chunk.m_7697_().f_45578_, -4, chunk.m_7697_().f_45579_);
    }
}
