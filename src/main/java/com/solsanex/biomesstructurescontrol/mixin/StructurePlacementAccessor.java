/*
 * Exposes StructurePlacement's m_227075_ method, which gives the salt, to mixin code through a
 * Mixin invoker.
 */
package com.solsanex.biomesstructurescontrol.mixin;

import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(StructurePlacement.class)
public interface StructurePlacementAccessor {
    @Invoker("m_227075_")
    int solsanex$salt();
}
