package com.pelnovex.binding.spoils;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Starcaller's draw phases: how long the string is held decides how the
 * called stars fall where the arrow lands, and how long the bow rests after
 * the shot. The phase rides on the arrow's persistent data.
 */
public final class StarcallerPhases {
    private StarcallerPhases() {}

    /** Draw ticks at which the bow earns each successive phase. */
    public static final int[] AT = {20, 36, 52, 70};
    /** Cooldown in ticks after a shot at each phase. */
    public static final int[] REST = {80, 140, 200, 300};
    /** Persistent-data key holding the shot's phase on the arrow. */
    public static final String PHASE = "binding_starcaller_phase";

    // --- Line of Stars (phase 2): five bursts walking the ground, called in order ---
    public static final int LINE_STARS = 5;
    public static final int LINE_GAP = 4;
    public static final double LINE_STEP = 3.0;
    public static final float LINE_DAMAGE = 11.0f;
    public static final double LINE_RADIUS = 2.5;
    public static final int LINE_BURN = 80;

    // --- Ring of Stars (phase 3): one star at the landing point, then six more around it ---
    public static final int RING_STARS = 6;
    public static final int RING_WAIT = 6;
    public static final double RING_AT = 4.5;
    public static final float RING_DAMAGE = 11.0f;
    public static final double RING_RADIUS = 2.5;
    public static final int RING_BURN = 80;

    /** The phase a draw earns; 0 before the first threshold or when the bow is not ready. */
    public static int phase(int drawTicks, boolean irisglass) {
        if (!irisglass) return 0;
        // Scans from the deepest threshold down, so the first match is the highest phase reached.
        // For example, 40 draw ticks passes 20 and 36 but not 52, which gives phase 2.
        for (int i = AT.length - 1; i >= 0; i--) {
            if (drawTicks >= AT[i]) return i + 1;
        }
        return 0;
    }

    /** The phase stored on an arrow; unmarked arrows count as phase 1. */
    public static int phaseOf(Entity arrow) {
        int stored = arrow.getPersistentData().getInt(PHASE);
        // A missing key reads as 0 and counts as phase 1. Stored values above AT.length are held
        // to the last phase.
        return stored <= 0 ? 1 : Math.min(stored, AT.length);
    }

    /** The cooldown one shot at this phase costs — the deeper the draw, the longer it rests. */
    public static int rest(int phase) {
        // Clamping keeps the index in range: phase 0 costs REST[0] = 80 ticks, and phase 9 costs
        // 300.
        return REST[Mth.clamp(phase, 1, REST.length) - 1];
    }

    /** Chimes as the draw reaches each phase; the last one also plays the brim sound. */
    static void drawing(ServerPlayer player, int drawTicks) {
        if (!FirstdarkArms.starReady(player)) return;
        for (int i = 0; i < AT.length; i++) {
            // Chimes only on the exact threshold tick, so a tick skipped at a threshold plays no
            // chime for it.
            if (drawTicks != AT[i]) continue;
            ServerLevel level = player.serverLevel();
            // One pitch per entry of AT; the two arrays must stay the same length.
            float pitch = new float[]{0.84f, 1.0f, 1.19f, 1.41f}[i];
            // Volume is 0.55 for the first phase, then 0.9, 1.0 and 1.1.
            level.playSound(null, player.getX(), player.getEyeY(), player.getZ(), FirstdarkArmsSounds.STARCALLER_PHASE.get(), SoundSource.PLAYERS, i == 0 ? 0.55f : 0.8f + i * 0.1f, pitch);
            if (i == AT.length - 1) {
                level.playSound(null, player.getX(), player.getEyeY(), player.getZ(), FirstdarkArmsSounds.STARCALLER_BRIM.get(), SoundSource.PLAYERS, 1.1f, 1.0f);
            }
        }
    }

    /**
     * Where one shot's stars fall: phase 2 calls a line, phase 3 a ring,
     * every other phase a single star.
     */
    static void land(ServerLevel level, @Nullable Player caller, Vec3 point, Vec3 forward, int phase) {
        switch (phase) {
            case 2 -> line(level, caller, point, forward);
            case 3 -> ring(level, caller, point);
            default -> CalledStarEntity.call(level, caller, point);
        }
    }

    /** Phase 2: stars centred on the landing point, spaced along the flight direction and delayed one after another. */
    private static void line(ServerLevel level, @Nullable Player caller, Vec3 at, Vec3 forward) {
        Vec3 flat = new Vec3(forward.x, 0.0, forward.z);
        // A near-vertical flight has no horizontal direction. It falls back to the caller's look,
        // or to +X when there is no caller.
        if (flat.lengthSqr() < 1.0e-4) flat = caller != null ? new Vec3(caller.getLookAngle().x, 0.0, caller.getLookAngle().z) : new Vec3(1.0, 0.0, 0.0);
        // The caller may be looking straight up or down too.
        if (flat.lengthSqr() < 1.0e-4) flat = new Vec3(1.0, 0.0, 0.0);
        flat = flat.normalize();

        for (int i = 0; i < LINE_STARS; i++) {
            // Offsets are centred on the landing point: (i - 2) * 3 gives -6, -3, 0, 3 and 6
            // blocks. Delays i * LINE_GAP are 0, 4, 8, 12 and 16 ticks.
            Vec3 spot = at.add(flat.scale((i - (LINE_STARS - 1) / 2.0) * LINE_STEP));
            spot = FirstdarkArms.ground(level, spot.add(0.0, 2.0, 0.0), 10);
            CalledStarEntity.call(level, caller, spot, LINE_DAMAGE, LINE_RADIUS, LINE_BURN, i * LINE_GAP, false);
        }
    }

    /** Phase 3: a star at the landing point and a randomly turned ring of more at RING_AT, falling after RING_WAIT. */
    private static void ring(ServerLevel level, @Nullable Player caller, Vec3 at) {
        CalledStarEntity.call(level, caller, at);
        // The random turn gives each shot a different ring orientation. Six stars sit 60° apart,
        // 4.5 blocks out.
        float offset = level.getRandom().nextFloat() * Mth.TWO_PI;
        for (int i = 0; i < RING_STARS; i++) {
            float angle = offset + i * Mth.TWO_PI / RING_STARS;
            Vec3 spot = at.add(Mth.cos(angle) * RING_AT, 0.0, Mth.sin(angle) * RING_AT);
            spot = FirstdarkArms.ground(level, spot.add(0.0, 2.0, 0.0), 10);
            // All ring stars share one delay, so they fall together after the centre star, which
            // uses call's defaults.
            CalledStarEntity.call(level, caller, spot, RING_DAMAGE, RING_RADIUS, RING_BURN, RING_WAIT, false);
        }
    }
}
