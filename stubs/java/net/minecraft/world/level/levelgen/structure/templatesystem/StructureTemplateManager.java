// Stand-in for Minecraft's StructureTemplateManager: handed through to structure generation, unused by the stand-ins.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public final class StructureTemplateManager {
}
