// Stand-in for Minecraft's Biome: the mod only handles biomes through their registry holders.
package net.minecraft.world.level.biome;

public final class Biome {
}
