// Stand-in for Minecraft's dedicated server: its registries and loaded levels, nothing more.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;

public final class MinecraftServer {
    private final RegistryAccess registryAccess;
    private final List<ServerLevel> levels = new ArrayList<>();

    public MinecraftServer(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryAccess m_206579_() {
        return registryAccess;
    }

    public void addLevel(ServerLevel level) {
        levels.add(level);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels;
    }
}
