package com.pelnovex.binding.mixin;

import com.pelnovex.binding.registry.ModEffects;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Deepwalker: a player with the effect may stand on a fluid's surface. Crouching lets the player sink, lava
 * is only walked at amplifier 2 or higher, and a player whose eyes are already in the fluid is left to swim.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin
{
    /**
     * Runs before vanilla. Every early return leaves the vanilla answer in place, and only the
     * final line overrides it.
     */
    @Inject(method = "canStandOnFluid", at = @At("HEAD"), cancellable = true)
    private void binding$deepwalker(FluidState fluid, CallbackInfoReturnable<Boolean> cir)
    {
        // Non-players keep the vanilla behaviour untouched.
        if (!((Object) this instanceof Player player)) return;     // only players walk on fluids
        if (fluid.isEmpty() || player.isShiftKeyDown()) return;    // no fluid, or crouching to sink
        MobEffectInstance deepwalk = player.getEffect(ModEffects.DEEPWALKER);
        // Amplifiers count from 0, so amplifier 2 is level III.
        if (deepwalk == null) return;                              // without the effect vanilla decides
        // Lava is walked only from amplifier 2 upwards.
        if (fluid.is(FluidTags.LAVA) && deepwalk.getAmplifier() < 2) return;
        // A player already submerged in the fluid swims rather than stands.
        if (player.isEyeInFluidType(fluid.getFluidType())) return;
        // Only ever forces true. Whenever the checks fail, vanilla's own answer still applies.
        cir.setReturnValue(true);
    }
}
