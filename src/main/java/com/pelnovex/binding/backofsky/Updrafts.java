package com.pelnovex.binding.backofsky;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * The updraft column above a copy's vent. A player inside it is lifted with levitation up to
 * near the top of the column, then held with slow falling; stepping out of it grants a short
 * slow fall. Driven per player by {@link WhorlRules}.
 */
public final class Updrafts {

    private Updrafts() {
    }

    /** Horizontal radius of the column around the vent. */
    public static final double RADIUS = 1.4;
    /** Levitation amplifier while rising in the column. */
    private static final int LIFT = 3;

    /** Last game tick each player was inside the column. */
    private static final Map<UUID, Long> IN = new HashMap<>();

    static void tick(ServerPlayer player, int copy) {
        BlockPos centre = WhorlLayout.centre(copy);
        double dx = player.getX() - (centre.getX() + WhorlShape.VENT_X + 0.5);
        double dz = player.getZ() - (centre.getZ() + WhorlShape.VENT_Z + 0.5);
        // dy counts from the block above the vent, and the column spans dy -0.5 to 13.5.
        double dy = player.getY() - (WhorlShape.VENT_Y + 1);
        boolean inside = dx * dx + dz * dz <= RADIUS * RADIUS && dy >= -0.5 && dy <= 13.5;

        UUID id = player.getUUID();
        long now = player.level().getGameTime();
        if (!inside) {
            Long was = IN.get(id);
            // A gap of exactly 1 tick means the player was inside on the previous tick, so the
            // slow fall is given once on leaving.
            if (was != null && now - was == 1L) {
                // just left the column: a short slow fall
                player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false));
            } else if (was != null && now - was > 200) {
                // The entry is kept for 200 ticks after leaving, so carried() and the sound's
                // re-entry check still see it.
                IN.remove(id);
            }
            return;
        }
        Long was = IN.put(id, now);
        // The wind sound plays on a first entry or after more than 40 ticks outside.
        if (was == null || now - was > 40) {
            // the wind sound on entering, or re-entering after a while
            player.level().playSound(null, centre.getX() + WhorlShape.VENT_X + 0.5, WhorlShape.VENT_Y + 1.0,
                centre.getZ() + WhorlShape.VENT_Z + 0.5, WhorlSounds.UPDRAFT.get(),
                SoundSource.AMBIENT, 1.2f, 1.0f);
        }
        player.fallDistance = 0.0f;
        // rise through the lower part of the column, hover at the top
        if (dy < 10.5) {
            player.removeEffect(MobEffects.SLOW_FALLING);
            player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 6, LIFT, false, false));
        } else {
            player.removeEffect(MobEffects.LEVITATION);
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 30, 0, false, false));
        }
    }

    /** True while the player was inside the column within the last 60 ticks. */
    static boolean carried(ServerPlayer player) {
        Long was = IN.get(player.getUUID());
        return was != null && player.level().getGameTime() - was < 60;
    }

    static void forget(UUID id) {
        IN.remove(id);
    }

    static void clear() {
        IN.clear();
    }
}
