package com.pelnovex.binding.event;

import com.pelnovex.binding.item.CloudResinArmorItem;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class SkyEventHandler {

    private static final double GLIDE_SPEED = 0.12;     // terminal fall while gliding on the set

    /** Cloud resin: hold sneak in the air to glide. */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Gliding needs sneak held and a full set, while airborne and not flying, Elytra-gliding,
        // in water or riding.
        boolean gliding = player.isShiftKeyDown()
                && !player.onGround() && !player.getAbilities().flying && !player.isFallFlying()
                && !player.isInWater() && !player.isPassenger()
                && CloudResinArmorItem.hasFullSet(player);

        // The local client caps its own fall speed.
        if (player.level().isClientSide) {
            if (gliding && player.isLocalPlayer()) {
                Vec3 motion = player.getDeltaMovement();
                if (motion.y < -GLIDE_SPEED) {
                    // One tick slows -0.15 to -0.105; faster falls such as -0.5 are clamped to
                    // -0.12.
                    player.setDeltaMovement(motion.x, Math.max(motion.y * 0.7, -GLIDE_SPEED), motion.z);
                }
            }
            return;
        }

        // The server adds brief Slow Falling while the player is descending.
        if (gliding && player.getKnownMovement().y < -0.03) {
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 10, 0, false, false, false));
        }
    }
}
