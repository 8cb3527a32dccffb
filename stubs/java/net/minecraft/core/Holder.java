// Stand-in for Minecraft's Holder: one registered value with its key; one holder per entry, compared by identity.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public final class Holder<T> {
    private final ResourceKey<T> key;
    private final T value;

    public Holder(ResourceKey<T> key, T value) {
        this.key = key;
        this.value = value;
    }

    public Optional<ResourceKey<T>> m_203543_() {
        return Optional.ofNullable(key);
    }

    public T m_203334_() {
        return value;
    }

    @Override
    public String toString() {
        // This gives the bare id, which the tests count by. Minecraft's holders print more than
        // that.
        return key == null ? String.valueOf(value) : key.m_135782_().toString();
    }
}
