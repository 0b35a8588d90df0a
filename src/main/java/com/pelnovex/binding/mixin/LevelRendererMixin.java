package com.pelnovex.binding.mixin;

import com.pelnovex.binding.client.ClientHooks;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Outlines a revealed entity in the colour of the sight that reveals it. The host colours a glowing
 * entity's outline from {@code Entity.getTeamColor()}; this redirects that one read.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin
{
    /**
     * An entity no sight colours ({@code -1}) keeps its team colour.
     */
    @Redirect(method = "renderLevel",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getTeamColor()I"))
    private int binding$revealColour(Entity entity)
    {
        int colour = ClientHooks.revealColor(entity);
        return colour != -1 ? colour : entity.getTeamColor();
    }
}
