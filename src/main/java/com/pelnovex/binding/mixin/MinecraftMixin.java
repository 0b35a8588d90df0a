package com.pelnovex.binding.mixin;

import com.pelnovex.binding.client.ClientHooks;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The mod's sights (Abyssal Sight, the Unblinking Eye and every {@link ClientHooks#EXTRA_REVEALS} check)
 * reveal an entity by making it appear glowing, so the host draws its outline.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin
{
    /**
     * Only ever forces true; an entity no sight reveals keeps the host's own answer.
     */
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void binding$reveal(Entity entity, CallbackInfoReturnable<Boolean> cir)
    {
        if (ClientHooks.reveals(entity)) cir.setReturnValue(true);
    }
}
