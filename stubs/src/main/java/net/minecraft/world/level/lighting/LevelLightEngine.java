// Stand-in for Minecraft's LevelLightEngine: light is worked out when asked for, so no light work is ever pending.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
    public boolean hasLightWork() {
        return false;
    }
}
