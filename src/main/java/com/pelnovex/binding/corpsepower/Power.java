package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.corpse.CorpseData;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * A triggered power granted by a worn corpse: its id, cooldown in seconds, cost, and what it does.
 */
public record Power(String id, int cooldown, int cost, Action action) {
    public static final int HALF_THE_SKIN = -1;

    @FunctionalInterface
    public interface Action {
        Result fire(ServerPlayer player, CorpseData worn);
    }

    /**
     * @param fired  whether the power went off at all
     * @param fail   if not, the translation key of the reason
     * @param active how many ticks the power is now running for; {@code 0} means one instant
     */
    public record Result(boolean fired, @Nullable String fail, int active) {
        /**
         * A plain success carries no data, so one shared instance is enough.
         */
        private static final Result DONE = new Result(true, null, 0);

        public static Result done() { return DONE; }
        public static Result lasting(int ticks) { return new Result(true, null, ticks); }
        public static Result fail(String why) { return new Result(false, why, 0); }
    }

    public Component name() {
        // The translation key is "power.binding." followed by the id, and description adds
        // ".desc".
        return Component.translatable("power.binding." + id);
    }

    public Component description() {
        return Component.translatable("power.binding." + id + ".desc");
    }

    public int cooldownTicks() {
        // Seconds times 20 ticks; for example, a cooldown of 30 becomes 600 ticks.
        return cooldown * 20;
    }
}
