// Stand-in for Minecraft's LevelStem: a dimension's definition, here its chunk generator.
package net.minecraft.world.level.dimension;

import net.minecraft.world.level.chunk.ChunkGenerator;

public record LevelStem(ChunkGenerator f_63976_) {
}
