// Stand-in for Minecraft's RandomSpreadType: how an offset inside a region is drawn.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.levelgen.WorldgenRandom;

public enum RandomSpreadType {
    LINEAR,
    TRIANGULAR;

    public int m_227018_(WorldgenRandom random, int limit) {
        return this == LINEAR ? random.nextInt(limit) : (random.nextInt(limit) + random.nextInt(limit)) / 2;
    }
}
