// Stand-in for Minecraft's Slime: a slime with a size that sets its box and health.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

public class Slime extends Mob implements Enemy {
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    public void setSize(int size, boolean resetHealth) {
        this.size = Math.clamp(size, 1, 127);
        refreshDimensions();
        // Max health is not scaled with size in this stub, unlike Minecraft, where it is set to
        // the size squared.
        if (resetHealth) setHealth(getMaxHealth());
    }

    public int getSize() { return size; }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(size); }
}
