package com.pelnovex.binding.advancement;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the mod's advancement criterion triggers. */
public final class ModTriggers {
    private ModTriggers() {}

    /**
     * Trigger ids registered here take the "binding" namespace, so the one below is
     * "binding:event".
     */
    public static final DeferredRegister<CriterionTrigger<?>> TRIGGERS =
            DeferredRegister.create(Registries.TRIGGER_TYPE, "binding");

    /**
     * get() on this holder works only once the trigger registry has been filled.
     */
    public static final DeferredHolder<CriterionTrigger<?>, ModEventTrigger> EVENT = TRIGGERS.register("event", ModEventTrigger::new);

    /** Fires a named event at {@code player} if they're a server player; does nothing otherwise. */
    public static void fire(Player player, String event) {
        // Any other Player, such as a client-side one, is skipped, so shared code can call this
        // without checking which side it runs on.
        if (player instanceof ServerPlayer serverPlayer) EVENT.get().trigger(serverPlayer, event);
    }
}
