// Stand-in for Minecraft's ChunkGeneratorStructureState: the seed, noise and structure sets of a level's generator.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public record ChunkGeneratorStructureState(RandomState randomState, long seed, List<Holder<StructureSet>> structureSets) {
    public RandomState m_255046_() {
        return randomState;
    }

    public long m_254887_() {
        return seed;
    }

    public List<Holder<StructureSet>> m_255252_() {
        return structureSets;
    }
}
