/*
 * Gives server-side summoning entry points for altars. Each method passes the level, altar
 * position and celebrant to the creature's own call method and returns its boolean result
 * unchanged.
 */
package com.pelnovex.binding.outer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class OuterSummons {

    private OuterSummons() {
    }

    public static boolean callHound(ServerLevel level, BlockPos altar, ServerPlayer celebrant) {
        return HoundEntity.call(level, altar, celebrant);
    }

    public static boolean callDarkYoung(ServerLevel level, BlockPos altar, ServerPlayer celebrant) {
        return YoungEntity.call(level, altar, celebrant);
    }
}
