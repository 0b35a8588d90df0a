package com.pelnovex.binding.backofsky;

import com.pelnovex.binding.advancement.ModTriggers;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.RelativeMovement;

/**
 * The Returning Stair inside a copy's tower. Climbing the stair between y 154 and 170 near the
 * tower's axis lifts the player 16 blocks, so the same flight loops upward; every few laps a
 * sound and a message mark the loop.
 * <p>
 * The core of the tower is the leap: there the player is kept in slow falling with no fall
 * damage, and landing at the bottom after jumping in fires the leap-of-faith trigger.
 * Driven per player by {@link WhorlRules}.
 */
public final class ReturningStair {

    private ReturningStair() {}

    /** Within this horizontal distance of the tower's axis: the tower proper. */
    static boolean inTower(double dx, double dz) {
        return WhorlShape.towerDistance(dx, dz) < 7.0;
    }

    /** The narrow core of the tower, within its vertical band — the leap's catch-net. */
    public static boolean inCore(double dx, double dz, double y) {
        return WhorlShape.towerDistance(dx, dz) < 3.0
            && y > 145.5
            && y < 190.0;
    }

    private static final EnumSet<RelativeMovement> ALL = EnumSet.allOf(RelativeMovement.class);
    /** Laps ridden up the stair while the player stays in the tower. */
    private static final Map<UUID, Integer> LOOPS = new HashMap<>();
    /** Players in the air within the core — a subsequent ground contact at the bottom is a leap. */
    private static final Map<UUID, Boolean> LEAPT = new HashMap<>();

    static void tick(ServerPlayer player, int copy) {
        BlockPos centre = WhorlLayout.centre(copy);
        // Adding 0.5 measures from the middle of the centre block, not from its corner.
        double dx = player.getX() - centre.getX() - 0.5;
        double dz = player.getZ() - centre.getZ() - 0.5;
        double y = player.getY();

        UUID id = player.getUUID();
        // Leaving the tower band clears both the lap count and the leap flag, so the next visit
        // starts again from lap 0.
        if (!inTower(dx, dz) || y < 144.0 || y > 196.0) {
            LOOPS.remove(id);
            LEAPT.remove(id);
            return;
        }

        if (inCore(dx, dz, y)) {
            // slow falling and no fall damage for the leap of faith
            if (!player.hasEffect(MobEffects.SLOW_FALLING)
                || player.getEffect(MobEffects.SLOW_FALLING).getDuration() < 20) {
                // Renewed only once fewer than 20 of its 40 ticks remain, so the effect stays on
                // without being re-added every tick.
                player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false));
            }
            player.fallDistance = 0.0F;
            // Only being airborne below 176 arms the leap, and the flag stays set until a landing.
            if (y < 176.0 && !player.onGround()) LEAPT.put(id, true);
            // Removing the flag fires the trigger once per leap; a landing without a flag does
            // nothing.
            if (player.onGround() && y < 147.0 && LEAPT.remove(id) != null) landed(player);
            return;
        }

        // the leap may also land just outside the core
        if (player.onGround() && y < 147.0 && LEAPT.remove(id) != null) {
            landed(player);
            return;
        }

        // on the stair within the looping band: carry the player one lap up
        if (y > 152 && y < 170.0 && y + 16.0 >= 170.0
            && WhorlShape.towerDistance(dx, dz) < 5.5
            && !player.isSpectator()) {
            // With every axis marked relative, the client gets only the change, 16 up and no turn,
            // so its view is not reset.
            player.connection.teleport(player.getX(), player.getY() + 16.0, player.getZ(),
                player.getYRot(), player.getXRot(), ALL);
            // The lap would otherwise add 16 blocks of falling at each pass.
            player.fallDistance = 0.0F;

            int lap = LOOPS.merge(id, 1, Integer::sum);
            // A sound plays on laps 3, 7, 11, 15 and every fourth lap after; the message shows
            // only on laps 3 and 7.
            if (lap == 3 || lap == 7 || (lap > 7 && lap % 4 == 3)) {
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    WhorlSounds.STAIR_LOOP.get(), SoundSource.AMBIENT, 0.7F, lap == 3 ? 1.0F : 0.9F);
            }
            if (lap == 3) say(player, "message.binding.backofsky.stair_loop_3");
            else if (lap == 7) say(player, "message.binding.backofsky.stair_loop_7");
        }
    }

    private static void landed(ServerPlayer player) {
        ModTriggers.fire(player, "whorl_leap_of_faith");
        say(player, "message.binding.backofsky.leap");
    }

    /** Shows a grey italic message on the action bar. */
    private static void say(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key)
            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }

    static void forget(UUID id) {
        LOOPS.remove(id);
        LEAPT.remove(id);
    }

    static void clear() {
        LOOPS.clear();
        LEAPT.clear();
    }
}
