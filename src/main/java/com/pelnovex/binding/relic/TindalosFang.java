package com.pelnovex.binding.relic;

import com.pelnovex.binding.outer.OuterSummons;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * The anglehound's fang. Two effects:
 *
 * <ul>
 *   <li><b>The step.</b> When a wearer is hurt by an attacker and the fang is ready
 *       ({@link RelicComponents#READY}), the wearer is teleported 6–12 blocks away, mostly away from the
 *       attacker, the fang rests for {@link #STEP_REST} ticks and the blow's knockback is spared.</li>
 *   <li><b>The hound.</b> While the fang is worn, a due time is kept in the player's persisted data.
 *       Once it has passed and it is night, {@link OuterSummons#callHound} is tried; on success a new
 *       due time is rolled, otherwise it is tried again a minute later.</li>
 * </ul>
 */
public class TindalosFang {
    /** Ticks the fang rests after a step. */
    static final int STEP_REST = 160;
    private static final int DAY = 24000;
    /** Retry delay when no hound could be called. */
    private static final long HOUND_REARM = 1200;
    /**
     * Stored under the "PlayerPersisted" compound. A value of 0 means no due time has been set
     * yet.
     */
    private static final String HOUND_DUE = "binding_hound_due";
    private static final DustParticleOptions ANGLE_SMOKE = new DustParticleOptions(new Vector3f(0.5F, 0.56F, 0.64F),
            1.4F);

    @SubscribeEvent
    public void onHurt(LivingDamageEvent.Post event) {
        // Only living server players can step.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) {
            return;
        }
        if (event.getNewDamage() <= 0) {
            return; // no damage got through
        }
        Entity attacker = event.getSource().getEntity();
        if (attacker == null || attacker == player) {
            return; // only a blow from another entity triggers the step
        }
        ItemStack fang = RelicWear.stack(player, Relic.FANG_OF_TINDALOS);
        long now = player.level().getGameTime();
        if (fang == null || !EndRelics.ready(fang, now)) {
            return; // not worn, or still resting
        }
        // The rest and the knockback spare happen only when a spot was found. A failed step leaves
        // the fang ready for the next blow.
        if (step(player, attacker)) {
            // READY holds the game time at which the fang is ready again: now + 160 ticks, which
            // is 8 seconds at 20 ticks per second.
            fang.set(RelicComponents.READY.get(), now + STEP_REST);
            RelicEvents.spareKnockback(player);
        }
    }

    /**
     * Teleports the player to a free spot 6–12 blocks away, within a half circle facing away from
     * {@code from}. Returns whether a spot was found within 24 tries.
     */
    static boolean step(ServerPlayer player, Entity from) {
        ServerLevel level = player.serverLevel();
        RandomSource random = player.getRandom();
        Vec3 away = player.position().subtract(from.position());
        // A squared distance above 1e-4 means the two are more than 0.01 blocks apart. Below that,
        // atan2 would give no meaningful direction.
        double heading = away.horizontalDistanceSqr() > 1.0E-4
                ? Math.atan2(away.z, away.x)
                : random.nextDouble() * Math.PI * 2.0; // attacker at the same spot: any direction
        // Each of the up to 24 tries picks a new angle and a new distance.
        for (int attempt = 0; attempt < 24; attempt++) {
            // Up to 90 degrees either side of straight away from the attacker.
            double angle = heading + (random.nextDouble() - 0.5) * Math.PI;
            // The distance lies in [6, 12) blocks.
            double distance = 6.0 + random.nextDouble() * 6.0;
            double x = player.getX() + Math.cos(angle) * distance;
            double z = player.getZ() + Math.sin(angle) * distance;
            Double y = footing(level, player, x, z);
            if (y == null) {
                continue;
            }
            // The old position is kept for the game event and the departure smoke.
            Vec3 was = player.position();
            // The player is dismounted first, so any mount stays behind.
            if (player.isPassenger()) {
                player.stopRiding();
            }
            player.teleportTo(x, y, z);
            // Cleared so that a fall begun before the step does no damage on arrival. The spot can
            // also be up to 6 blocks lower.
            player.resetFallDistance();
            // The teleport event is raised at the departure point, not the arrival point.
            level.gameEvent(GameEvent.TELEPORT, was, GameEvent.Context.of(player));
            smoke(level, was, player);
            smoke(level, player.position(), player);
            return true;
        }
        return false;
    }

    /** A standing spot at (x, z): sturdy floor under the feet, no collision and no liquid for the body. */
    @Nullable
    private static Double footing(ServerLevel level, Player player, double x, double z) {
        AABB box = player.getBoundingBox();
        // Scanned top-down, so the highest fitting spot wins and higher ground is preferred.
        for (int dy = 4; dy >= -6; dy--) { // from 4 blocks up to 6 blocks down
            BlockPos feet = BlockPos.containing(x, player.getY() + dy, z);
            // Unloaded positions are skipped, never loaded.
            if (!level.isLoaded(feet)) {
                continue;
            }
            if (!level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)) {
                continue; // no floor here
            }
            // Shifts the player's current box so its bottom rests on the floor at feet Y.
            AABB there = box.move(x - player.getX(), feet.getY() - player.getY(), z - player.getZ());
            if (level.noCollision(player, there) && !level.containsAnyLiquid(there)) {
                // The returned Y is the whole block height, so the player stands on top of the
                // floor block.
                return (double) feet.getY();
            }
        }
        return null;
    }

    private static void smoke(ServerLevel level, Vec3 at, Player player) {
        level.sendParticles(ANGLE_SMOKE, at.x, at.y + 1.0, at.z, 26, 0.3, 0.7, 0.3, 0.0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.8, at.z, 6, 0.2, 0.4, 0.2, 0.01);
        // Pitch varies between 0.9 and 1.1.
        level.playSound(null, at.x, at.y, at.z, RelicSounds.STEP.get(), SoundSource.PLAYERS,
                1.0F, 0.9F + player.getRandom().nextFloat() * 0.2F);
    }

    /**
     * Every 100 ticks, for a wearer in survival or adventure: sets the first due time, or calls the hound
     * once the due time has passed at night.
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once every 100 ticks, on tickCount 37, 137, 237 and so on.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 100 != 37) {
            return;
        }
        // A player not wearing the fang keeps any due time already set; it is not cleared.
        if (player.isCreative() || player.isSpectator() || !RelicWear.wears(player, Relic.FANG_OF_TINDALOS)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        long due = houndDue(player);
        // The first check only rolls a due time; no hound is called then.
        if (due == 0L) {
            setHoundDue(player, now + scentTime(player.getRandom()));
        } else if (now >= due && !level.isDay()) {
            // hounds come only at night; a due time passed by day waits for dark
            if (OuterSummons.callHound(level, player.blockPosition(), player)) {
                player.sendSystemMessage(Component.translatable("message.binding.relic.hound")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
                setHoundDue(player, now + scentTime(player.getRandom()));
            } else {
                // Tried again after 1200 ticks, one minute at 20 ticks per second.
                setHoundDue(player, now + HOUND_REARM);
            }
        }
    }

    /** 48000–96000 ticks until the next hound. */
    private static long scentTime(RandomSource random) {
        // nextInt(48001) gives 0 to 48000 inclusive. That makes 48000–96000 ticks, two to four
        // days of 24000 ticks.
        return 48000L + random.nextInt(48001);
    }

    /**
     * The due time, or zero when none has been set yet.
     */
    static long houndDue(Player player) {
        // A missing compound reads as empty and a missing long reads as 0, so an unset due time
        // gives 0.
        return player.getPersistentData().getCompound("PlayerPersisted").getLong(HOUND_DUE);
    }

    static void setHoundDue(Player player, long due) {
        // A missing compound comes back as a fresh tag that is not yet in the parent. The put
        // below is what stores it.
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        persisted.putLong(HOUND_DUE, due);
        player.getPersistentData().put("PlayerPersisted", persisted);
    }
}
