// Stand-in for Minecraft's NaturalSpawner: spawns mobs naturally.
package net.minecraft.world.level;

public final class NaturalSpawner {
    private NaturalSpawner() {
    }
}
