package com.pelnovex.binding.servant;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Entry points for calling the Servant's familiars to a position; both return whether the
 * summon succeeded.
 */
public final class ServantSummons {
    private ServantSummons() {
    }

    /**
     * The familiar is called to altar. The command passes the owner's own block position. Returns
     * false when the summon fails.
     */
    public static boolean callEyeling(ServerLevel level, BlockPos altar, ServerPlayer summoner) {
        return EyelingEntity.call(level, altar, summoner);
    }

    public static boolean callVoidwing(ServerLevel level, BlockPos altar, ServerPlayer summoner) {
        return VoidwingEntity.call(level, altar, summoner);
    }

}
