// Stand-in for Minecraft's MappedRegistry: a registry backed by a map, filled by the host before the server starts.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder<T>> entries = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public Holder<T> register(String id, T value) {
        ResourceLocation location = new ResourceLocation(id);
        Holder<T> holder = new Holder<>(ResourceKey.m_135785_(key, location), value);
        // A repeated id silently replaces the earlier entry here. Minecraft's MappedRegistry
        // rejects a duplicate key with an exception instead.
        entries.put(location, holder);
        return holder;
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        return entries.keySet();
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        Holder<T> holder = entries.get(id);
        return holder == null ? null : holder.m_203334_();
    }

    @Override
    public Optional<Holder<T>> m_203636_(ResourceKey<T> resourceKey) {
        return Optional.ofNullable(entries.get(resourceKey.m_135782_()));
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        return entries.entrySet().stream().filter(entry -> entry.getValue().m_203334_() == value).map(Map.Entry::getKey).findFirst().orElse(null);
    }
}
