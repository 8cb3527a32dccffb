// Stand-in for Minecraft's Registry: the look-ups the mod makes.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    Set<ResourceLocation> m_6566_();

    T m_7745_(ResourceLocation id);

    Optional<Holder<T>> m_203636_(ResourceKey<T> key);

    ResourceLocation m_7981_(T value);
}
