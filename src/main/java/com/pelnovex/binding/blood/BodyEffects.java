/*
 * Server-side handlers that apply the consequences of missing organs. The tick handler does
 * nothing while `Organs.missing` is zero. Otherwise it refreshes status effects according to organ
 * counts, stops sprinting without lungs, and counts the `HEARTLESS` attachment down to a lethal
 * hit. The breathe handler drains air faster when lungs are missing. The death handler, for
 * heartless players, sprays blood and may place a blood block. The login, respawn,
 * dimension-change and start-tracking handlers call `Organs.sync` or `Organs.syncTo` so clients
 * receive the player's current organ state.
 */
package com.pelnovex.binding.blood;

import com.pelnovex.binding.registry.ModAttachments;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class BodyEffects {

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) {
            return;
        }
        int missing = Organs.missing(player);
        // Because of this early return, nothing below runs without a missing organ, and that
        // includes the heartless countdown.
        if (missing == 0) {
            return;
        }
        int tick = player.tickCount;

        // Every 10 ticks a 40-tick effect is reapplied, so blindness and hunger never lapse; the
        // flags make each effect ambient, with no particles and no icon.
        if (tick % 10 == 0) {
            if (Organs.count(player, Organ.Kind.EYE) == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, true, false, false));
            }
            if (!Organs.has(player, Organ.LIVER)) {
                player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 40, 0, true, false, false));
            }
        }

        if (Organs.count(player, Organ.Kind.LUNG) == 0 && player.isSprinting()) {
            player.setSprinting(false);
        }

        int kidneys = Organs.count(player, Organ.Kind.KIDNEY);
        // `tick > 0` is required because tick 0 satisfies any modulus. With no kidneys the
        // interval is 500 ticks, and with one it is 1800; for example, at tick 3600 with one
        // kidney the player gets 60 ticks of poison and the action-bar message.
        if (kidneys < 2 && tick % (kidneys == 0 ? 500 : 1800) == 0 && tick > 0) {
            player.addEffect(new MobEffectInstance(MobEffects.POISON, kidneys == 0 ? 100 : 60, 0, false, true, true));
            if (kidneys == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0, false, false, true));
            }
            player.displayClientMessage(Component.translatable("message.binding.kidneys")
                    .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), true);
        }

        // `HEARTLESS` holds remaining ticks and is decremented and stored every tick. Stage is
        // `min(3, (1200 - heartless) / 300)`: 1000 gives 0, 900 gives 1, 600 gives 2 (which adds
        // darkness), and 300 gives 3.
        int heartless = Organs.heartless(player);
        if (heartless > 0) {
            heartless--;
            player.setData(ModAttachments.HEARTLESS, heartless);
            // The 60-tick effects are refreshed every 40 ticks, so they overlap and the current
            // stage's amplifier stays in place.
            if (heartless % 40 == 0) {
                int stage = Math.min(3, (1200 - heartless) / 300);
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, stage, true, false, true));
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, stage, true, false, true));
                if (stage >= 2) {
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, true, false, false));
                }
            }
            // Syncing every 100 ticks rather than every tick keeps the client's copy of the
            // countdown roughly current at lower network cost.
            if (heartless % 100 == 0) {
                Organs.sync(player);
            }
            // At zero a `Float.MAX_VALUE` hit with the heartless damage source is dealt; a player
            // who survives it is given another 200 ticks, which puts them straight back at stage 3
            // until the next lethal hit.
            if (heartless == 0) {
                player.hurt(Harvesting.damage(player.serverLevel(), Harvesting.HEARTLESS, null), Float.MAX_VALUE);
                if (player.isAlive()) {
                    player.setData(ModAttachments.HEARTLESS, 200);
                }
            }
        }
    }

    @SubscribeEvent
    public void onBreathe(LivingBreatheEvent event) {
        // The handler only acts when the entity cannot breathe. With no lungs, the air consumed is
        // raised to at least the whole remaining supply (minimum 1), so air empties in one step;
        // with one lung, consumption is doubled.
        if (!(event.getEntity() instanceof Player player) || event.canBreathe()) {
            return;
        }
        int lungs = Organs.count(player, Organ.Kind.LUNG);
        if (lungs == 0) {
            event.setConsumeAirAmount(Math.max(event.getConsumeAirAmount(), Math.max(1, player.getAirSupply())));
        } else if (lungs == 1) {
            event.setConsumeAirAmount(event.getConsumeAirAmount() * 2);
        }
    }

    /**
     * Lowest priority lets other handlers cancel the death first, and the cancelled check then
     * skips it; only players without a heart get the blood burst.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || Organs.has(player, Organ.HEART)) {
            return;
        }

        ServerLevel level = player.serverLevel();
        // 320 blood particles are spread around chest height, one block above the feet.
        level.sendParticles(ModParticles.BLOOD.get(), player.getX(), player.getY() + 1.0, player.getZ(),
                320, 0.4, 0.7, 0.4, 0.55);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.BLOOD_BURST.get(), SoundSource.PLAYERS, 1.6f, 1.0f);

        BlockPos pos = player.blockPosition();
        BlockState here = level.getBlockState(pos);
        // The blood block is placed only in an air block resting on a sturdy upward face, and a
        // block tick is scheduled 1800 ticks (90 seconds) later.
        if (here.isAir()
                && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
            level.setBlock(pos, ModBlocks.BLOOD.get().defaultBlockState(), Block.UPDATE_ALL);
            level.scheduleTick(pos, ModBlocks.BLOOD.get(), 20 * 90);
        }
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Organs.sync(player);
        }
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Organs.sync(player);
        }
    }

    @SubscribeEvent
    public void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Organs.sync(player);
        }
    }

    @SubscribeEvent
    public void onStartTracking(PlayerEvent.StartTracking event) {
        // When one player starts seeing another, the watched player's organ state is sent to the
        // viewer alone.
        if (event.getTarget() instanceof ServerPlayer about && event.getEntity() instanceof ServerPlayer viewer) {
            Organs.syncTo(about, viewer);
        }
    }
}
