package com.pelnovex.binding.endoftimes;

import com.pelnovex.binding.entity.UnblinkingEntity;
import com.pelnovex.binding.item.UnblinkingEyeItem;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;
import com.pelnovex.binding.relic.EndRelics;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Breaking watching eyes in the End of Times angers the Unblinking. The count rides on the
 * player's persisted data; at {@value #TO_WAKE} it resets and the Unblinking wakes ahead of the
 * player.
 */
public class EyeWrath {

    /** Watching eyes to put out before the Unblinking wakes. */
    public static final int TO_WAKE = 10;

    private static final String KEY = "binding_eyes_put_out";

    public static int count(Player player) {
        // NeoForge copies the "PlayerPersisted" sub-tag to the respawned player, so the count
        // survives death. A missing key reads 0.
        return player.getPersistentData().getCompound("PlayerPersisted").getInt(KEY);
    }

    public static void setCount(Player player, int count) {
        // getCompound returns a detached empty tag when the sub-tag is missing, so it is put back
        // below.
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        // Counts below zero are stored as 0.
        persisted.putInt(KEY, Math.max(0, count));
        player.getPersistentData().put("PlayerPersisted", persisted);
    }

    /**
     * Breaking a watching eye in survival raises the count, with warnings and eye apparitions at
     * 4, 7 and 9, and wakes the Unblinking at {@value #TO_WAKE}.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != ModDimensions.END_OF_TIMES) {
            return;
        }
        if (!event.getState().is(ModBlocks.WATCHING_EYE.get())) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.isCreative() || player.isSpectator()) {
            return;
        }

        /* Nothing counts while an Unblinking is within 128 blocks. */
        if (!level.getEntitiesOfClass(UnblinkingEntity.class, player.getBoundingBox().inflate(128.0)).isEmpty()) {
            // Breaks near an Unblinking neither count nor bleed. The inflated box reaches 128
            // blocks along each axis, so the range is a cube, not a sphere.
            return;
        }

        BlockPos eye = event.getPos();
        level.sendParticles(ModParticles.BLOOD.get(), eye.getX() + 0.5, eye.getY() + 0.5, eye.getZ() + 0.5,
                24, 0.3, 0.3, 0.3, 0.2);

        int now = count(player) + 1;
        if (now >= TO_WAKE) {
            /* Wake it 18 blocks ahead along the player's horizontal look, 6 blocks up. */
            setCount(player, 0);
            // Dropping the vertical part keeps the spawn point level with the player's gaze.
            Vec3 forward = player.getViewVector(1.0F).multiply(1.0, 0.0, 1.0);
            // Looking nearly straight up or down leaves a horizontal length under 0.01, so the
            // direction falls back to +Z.
            forward = forward.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : forward.normalize();
            // For example, looking east from (0, 64, 0) wakes it at (18, 70, 0).
            UnblinkingEntity.wake(level, player.position().add(forward.scale(18.0)).add(0.0, 6.0, 0.0),
                    player.getUUID());
            return;
        }
        setCount(player, now);

        /* Warnings show as many apparitions around the player as eyes put out. */
        if (now == 4 || now == 7 || now == 9) {
            player.displayClientMessage(Component.translatable("message.binding.eye_wrath_" + now)
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);
            // The ninth warning is the loudest; a volume above 1 carries the sound farther.
            level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.UNBLINKING_AMBIENT.get(),
                    SoundSource.HOSTILE, now == 9 ? 2.5F : 1.2F, 0.6F);
            // Apparitions spread 6 to 14 blocks out, from 1.2 below to 2.8 above eye height. They
            // are sent only to this player and forced to show at long range.
            for (int i = 0; i < now; i++) {
                double angle = level.random.nextDouble() * Math.PI * 2;
                double range = 6.0 + level.random.nextDouble() * 8.0;
                level.sendParticles(player, ModParticles.EYE_APPARITION.get(), true,
                        player.getX() + Math.cos(angle) * range,
                        player.getEyeY() + (level.random.nextDouble() - 0.3) * 4.0,
                        player.getZ() + Math.sin(angle) * range, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /** Carrying an Unblinking eye keeps blindness and darkness from landing. */
    @SubscribeEvent
    public void onEffect(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (blinding(event.getEffectInstance().getEffect().value()) && UnblinkingEyeItem.carried(player)) {
            /* Blindness still lands while the player is sun-blinded. */
            if (event.getEffectInstance().getEffect().value() == MobEffects.BLINDNESS.value()
                    && EndRelics.sunBlinded(player)) {
                // Blindness from the sun still lands, but darkness stays blocked.
                return;
            }
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /** Every 10 ticks, clears blindness and darkness that got through while the eye is carried. */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // This runs on the server only, once every 10 ticks, at tick counts 5, 15, 25 and so on.
        if (player.level().isClientSide || player.tickCount % 10 != 5) {
            return;
        }
        if ((player.hasEffect(MobEffects.BLINDNESS) || player.hasEffect(MobEffects.DARKNESS))
                && UnblinkingEyeItem.carried(player)) {
            // As in onEffect, blindness from the sun stays.
            if (!EndRelics.sunBlinded(player)) {
                player.removeEffect(MobEffects.BLINDNESS);
            }
            player.removeEffect(MobEffects.DARKNESS);
        }
    }

    /** Whether the effect is blindness or darkness. */
    private static boolean blinding(MobEffect effect) {
        return effect == MobEffects.BLINDNESS.value() || effect == MobEffects.DARKNESS.value();
    }
}
