// Stand-in for Minecraft's PathfinderMob: a mob that picks walk targets by their value.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public float getWalkTargetValue(BlockPos pos) { return getWalkTargetValue(pos, level()); }

    public float getWalkTargetValue(BlockPos pos, LevelReader level) { return 0.0F; }

    @Override
    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType spawnType) {
        return getWalkTargetValue(blockPosition(), level) >= 0.0F;
    }

    public boolean isPathFinding() { return !getNavigation().isDone(); }

    /**
     * Always false here; the game reports a running panic goal or panic memory.
     */
    public boolean isPanicking() { return false; }
}
