// Stand-in for Minecraft's HolderSet: a fixed list of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public final class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> holders;

    @SafeVarargs
    public HolderSet(Holder<T>... holders) {
        this.holders = List.of(holders);
    }

    public boolean contains(Holder<T> holder) {
        return holders.contains(holder);
    }

    @Override
    public Iterator<Holder<T>> iterator() {
        return holders.iterator();
    }
}
