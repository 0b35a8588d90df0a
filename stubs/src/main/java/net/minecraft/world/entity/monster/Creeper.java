// Stand-in for Minecraft's Creeper: a creeper whose swell grows while its swell direction is positive.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swell;
    private int swellDir = -1;
    private final int maxSwell = 30;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public int getSwellDir() { return swellDir; }

    public void setSwellDir(int dir) { this.swellDir = dir; }

    public float getSwelling(float partialTick) { return (float) swell / (maxSwell - 2); }

    @Override
    public void tick() {
        if (isAlive()) {
            // Reaching full swell does nothing in this stub, while Minecraft's creeper explodes.
            swell = Math.clamp(swell + swellDir, 0, maxSwell);
        }
        super.tick();
    }
}
