/*
 * Lets RuntimeWorldgenRules override where a random-spread structure set puts its candidate chunk.
 * Before the original method runs, the placement's settings, its salt and the placement itself are
 * passed on, and any chunk returned replaces the original result.
 */
package com.solsanex.biomesstructurescontrol.mixin;

import com.solsanex.biomesstructurescontrol.worldgen.RuntimeWorldgenRules;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RandomSpreadStructurePlacement.class)
public abstract class RandomSpreadStructurePlacementMixin {
    /**
     * Both the readable name and the m_ name are listed so the injection matches under either
     * naming. An empty Optional lets the original method run.
     */
    @Inject(method = {"getPotentialStructureChunk", "m_227008_"}, at = @At("HEAD"), cancellable = true)
    private void solsanex$controlPotentialStructureChunk(long seed, int chunkX, int chunkZ, CallbackInfoReturnable<ChunkPos> cir) {
        RandomSpreadStructurePlacement placement = (RandomSpreadStructurePlacement) (Object) this;
        RuntimeWorldgenRules.overrideRandomSpreadPotentialChunk(this, seed, chunkX, chunkZ, placement.m_205003_(), placement.m_205004_(),
                placement.m_205005_(), ((StructurePlacementAccessor) this).solsanex$salt()).ifPresent(cir::setReturnValue);
    }
}
