// Stand-in for Minecraft's FlyingMob: a mob that flies freely without gravity or fall damage.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public void travel(Vec3 input) {
        if (isControlledByLocalInstance()) {
            float friction = isInWater() ? 0.8F : 0.91F;
            // Unlike Minecraft's FlyingMob, air speed follows getSpeed() and lava and block
            // friction are ignored.
            moveRelative(isInWater() ? 0.02F : getSpeed() * 0.1F, input);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(friction));
        }
        calculateEntityAnimation(false);
    }

    @Override
    public boolean onClimbable() { return false; }
}
