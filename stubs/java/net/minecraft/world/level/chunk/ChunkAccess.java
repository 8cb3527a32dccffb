// Stand-in for Minecraft's ChunkAccess: a generated chunk with its structure starts and the biome at its centre.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class ChunkAccess {
    private final ChunkPos pos;
    private final Map<Structure, StructureStart> starts = new LinkedHashMap<>();
    /**
     * This stub keeps one biome per chunk, while Minecraft keeps one per 4-block cell of each
     * section.
     */
    private Holder<Biome> biome;

    public ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos m_7697_() {
        return pos;
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return starts;
    }

    public Holder<Biome> getBiome() {
        return biome;
    }

    public void setBiome(Holder<Biome> biome) {
        this.biome = biome;
    }
}
