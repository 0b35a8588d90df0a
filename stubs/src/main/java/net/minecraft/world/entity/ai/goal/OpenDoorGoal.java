// Stand-in for Minecraft's OpenDoorGoal: opens a door the mob bumps into, and may close it after.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public class OpenDoorGoal extends Goal {
    private final Mob mob;
    private final boolean closeDoor;
    private BlockPos doorPos = BlockPos.ZERO;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        this.mob = mob;
        this.closeDoor = closeDoor;
    }

    private boolean isDoor(BlockPos pos) {
        BlockState state = mob.level().getBlockState(pos);
        return state.getBlock() instanceof DoorBlock;
    }

    @Override
    public boolean canUse() {
        // Minecraft needs ground navigation and looks along the mob's current path for a wooden
        // door; this stub checks only the block ahead, for any door.
        if (!mob.horizontalCollision) return false;
        BlockPos at = mob.blockPosition().relative(mob.getDirection());
        if (!isDoor(at)) return false;
        doorPos = at;
        return true;
    }

    @Override
    public boolean canContinueToUse() { return closeDoor && forgetTime > 0; }

    @Override
    public void start() {
        forgetTime = 20;
        setOpen(true);
    }

    @Override
    public void stop() { setOpen(false); }

    @Override
    public void tick() { forgetTime--; }

    private void setOpen(boolean open) {
        BlockState state = mob.level().getBlockState(doorPos);
        if (state.getBlock() instanceof DoorBlock door) door.setOpen(mob, mob.level(), state, doorPos, open);
    }
}
