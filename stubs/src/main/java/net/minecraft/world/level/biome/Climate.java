// Stand-in for Minecraft's Climate: climate parameters of biomes.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }
}
