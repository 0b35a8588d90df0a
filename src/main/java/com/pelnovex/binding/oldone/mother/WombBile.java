/*
 * On the server, for a player inside the Womb who is in bile, this blocks confusion and gives
 * hunger for the same duration instead.
 */
package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.viscera.flesh.VisceraFluids;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * In the Womb, a player in bile gets hunger instead of confusion.
 */
public final class WombBile {

    /**
     * Low priority runs after most listeners, so getApplicationResult already reflects their
     * decisions.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onEffect(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.level().isClientSide || !WombRealm.isWomb(player.level())) return;
        MobEffectInstance effect = event.getEffectInstance();
        if (effect.getEffect().value() != MobEffects.CONFUSION.value()) return;
        if (!player.isInFluidType((FluidType) VisceraFluids.BILE_TYPE.value())) return;
        if (!event.getApplicationResult()) return; // already not going to apply

        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        MobEffectInstance hunger = player.getEffect(MobEffects.HUNGER);
        // Hunger is renewed only when it is absent or has under 60 ticks left, so repeated
        // confusion does not keep replacing it. Amplifier 0 is the weakest level.
        if (hunger == null || hunger.getDuration() < 60) {
            player.addEffect(new MobEffectInstance(
                    MobEffects.HUNGER, effect.getDuration(), 0));
        }
    }
}
