// Stand-in for Minecraft's Animal: a breedable ageable mob.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public boolean isInLove() { return inLove > 0; }

    public void setInLoveTime(int ticks) { this.inLove = ticks; }

    public void resetLove() { this.inLove = 0; }

    @Override
    public void aiStep() {
        super.aiStep();
        // Only the countdown runs in this stub; Minecraft's Animal also clears love for a mob
        // whose age is not zero and shows heart particles.
        if (inLove > 0) inLove--;
    }
}
