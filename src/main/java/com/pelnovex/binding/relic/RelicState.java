package com.pelnovex.binding.relic;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Per-player relic data attached to the player: the worn-relic sample read by {@link RelicWear}, stamped
 * with the game time it was taken, plus the working values of the relic handlers.
 */
final class RelicState {
    /**
     * Long.MIN_VALUE matches no game time, so the first read always takes a fresh sample.
     */
    long seenAt = Long.MIN_VALUE;
    final EnumMap<Relic, ItemStack> worn = new EnumMap<>(Relic.class);
    final List<ItemStack> wornStacks = new ArrayList<>();
    @Nullable List<ItemStack> lastStacks;
    EnumSet<Relic> lastSet = EnumSet.noneOf(Relic.class);

    /** The gaze: the current target (-1 for none) and how long it has held. */
    int gazeTarget = -1;
    int gazeTicks;
    long coilAt;
    long hoverUntil;
    float exhaustionBefore;
    int mealFood = -1;
    float mealSaturation;
    long mealAt;
    long nagAt = Long.MIN_VALUE;

    static RelicState of(Player player) {
        return player.getData(RelicComponents.STATE);
    }
}
