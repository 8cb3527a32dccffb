/*
 * Applies runtime biome replacement to four vanilla biome sources by rewriting the result of
 * getNoiseBiome after it has been computed. The original biome is computed as usual. When
 * replacement is switched on and the biome has a registry key, the rules may return a replacement
 * holder for that id and quart position, and that holder becomes the method's result.
 */
package com.solsanex.biomesstructurescontrol.mixin;

import com.solsanex.biomesstructurescontrol.worldgen.RuntimeWorldgenRules;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.CheckerboardColumnBiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.TheEndBiomeSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({
        MultiNoiseBiomeSource.class,
        FixedBiomeSource.class,
        CheckerboardColumnBiomeSource.class,
        TheEndBiomeSource.class
})
public abstract class VanillaBiomeSourceMixin {
    @Inject(method = {"getNoiseBiome", "m_203407_"}, at = @At("RETURN"), cancellable = true)
    private void solsanex$replaceDisabledBiome(
            int quartX,
            int quartY,
            int quartZ,
            Climate.Sampler sampler,
            CallbackInfoReturnable<Holder<Biome>> cir) {
        // Checked first, so no work is done at all while replacement is off.
        if (!RuntimeWorldgenRules.shouldUseRuntimeBiomeReplacement()) {
            return;
        }

        Holder<Biome> original = cir.getReturnValue();
        String originalId = original.m_203543_()
                .map(ResourceKey::m_135782_)
                .map(ResourceLocation::toString)
                .orElse(null);
        // Biomes without a registry key are returned unchanged; unlike the structure mixin, no
        // registry lookup is tried here.
        if (originalId == null) {
            return;
        }

        // An empty Optional leaves the original biome as the result.
        RuntimeWorldgenRules.replacementBiomeFor(this, originalId, quartX, quartY, quartZ)
                .ifPresent(cir::setReturnValue);
    }
}
