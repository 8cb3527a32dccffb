// Stand-in for Minecraft's ServerLevel: a dimension, its spawn and the generation of its chunks.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class ServerLevel {
    private final MinecraftServer server;
    private final ResourceKey<LevelStem> dimension;
    private final ServerChunkCache chunkSource;
    private final BlockPos spawn;
    private final StructureManager structureManager = new StructureManager();
    private final StructureTemplateManager templateManager = new StructureTemplateManager();

    public ServerLevel(MinecraftServer server, ResourceKey<LevelStem> dimension, ServerChunkCache chunkSource, BlockPos spawn) {
        this.server = server;
        this.dimension = dimension;
        this.chunkSource = chunkSource;
        this.spawn = spawn;
    }

    public ResourceKey<LevelStem> m_46472_() {
        return dimension;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /**
     * The spawn is fixed at construction here, while Minecraft reads it from level data, and
     * setDefaultSpawnPos can change it.
     */
    public BlockPos m_220360_() {
        return spawn;
    }

    /** Generates one chunk: its structure starts, then its biome. */
    public ChunkAccess generateChunk(int chunkX, int chunkZ) {
        ChunkAccess chunk = new ChunkAccess(new ChunkPos(chunkX, chunkZ));
        chunkSource.m_8481_().m_255037_(server.m_206579_(), chunkSource.structureState(), structureManager, chunk, templateManager);
        chunkSource.m_8481_().createBiomes(chunkSource.structureState().m_255046_(), chunk);
        return chunk;
    }
}
