package com.pelnovex.binding.cult.great.vigil.client;

import com.pelnovex.binding.cult.great.vigil.VigilEntity;
import com.pelnovex.binding.cult.great.vigil.VigilGlobe;
import com.pelnovex.binding.cult.great.vigil.VigilMotion;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side state for the Vigil: how far each returned globe has grown
 * back in, and where the mask looks.
 */
public final class VigilClient {

    private VigilClient() {}

    /** What we last saw, per Vigil. {@code globes} is a bitmask of the three
     *  globes at home; 7 means all present. */
    private static final class Seen {
        /**
         * Starting at 7 means a Vigil first seen with globes missing records no return for them.
         */
        byte globes = 7;
        /** tickCount at which each slot last came back; -100 = never */
        final int[] back = {-100, -100, -100};
        final boolean[] regrown = new boolean[3];
    }

    /**
     * Weak keys let an entry go once the Vigil entity is no longer referenced anywhere else.
     */
    private static final Map<VigilEntity, Seen> SEEN = new WeakHashMap<>();

    /** how long a regrown globe takes to swell back in */
    private static final float SWELL = 20f;
    /** how long a globe that returned home takes to settle back */
    private static final float SETTLE = 4f;

    /**
     * The growth of globe {@code slot}, 0..1, measured from the tick it came
     * back home.
     */
    public static float grown(VigilEntity vigil, int slot, float partialTick) {
        // Slot must be 0..2, or it overruns the per-slot arrays.
        Seen seen = SEEN.computeIfAbsent(vigil, v -> new Seen());
        byte now = vigil.globesHome();
        if (now != seen.globes) {
            for (int i = 0; i < 3; i++) {
                boolean was = (seen.globes & (1 << i)) != 0;
                boolean is = (now & (1 << i)) != 0;
                // Only a change from absent to present restamps a slot. Leaving home keeps the old
                // stamp.
                if (!was && is) {
                    seen.back[i] = vigil.tickCount;
                    // no globe near the orbit centre means it grew back rather than returned
                    seen.regrown[i] = !nearHome(vigil, i);
                }
            }
            seen.globes = now;
        }
        // Example: back at tick 100, now tick 110 with partialTick 0.5 gives 10.5, so a regrown
        // globe is at ease(10.5 / 20). A slot still at -100 reads as full from tick 0.
        float since = vigil.tickCount - seen.back[slot] + partialTick;
        float over = seen.regrown[slot] ? SWELL : SETTLE;
        if (since >= over) {
            return 1f;
        }
        // a returning globe is nearly full size already - it only settles
        return seen.regrown[slot]
                ? VigilMotion.ease(since / over)
                : 0.6f + 0.4f * VigilMotion.ease(since / over);
    }

    /** whether any globe entity is within reach of the orbit centre */
    private static boolean nearHome(VigilEntity vigil, int slot) {
        Vec3 c = vigil.orbitCentre();
        for (var e : vigil.level().getEntitiesOfClass(
                VigilGlobe.class,
                vigil.getBoundingBox().inflate(4))) {
            // A squared distance under 16 means within 4 blocks of the orbit centre. Only globes
            // inside the Vigil's box grown by 4 are checked at all.
            if (e.position().distanceToSqr(c) < 16) {
                return true;
            }
        }
        return false;
    }

    /** {across, down, fixed} - mask offsets in -1..1, and 1 when the gaze is locked on */
    public static float[] look(VigilEntity vigil, float partialTick) {
        Entity target;
        boolean hunting;
        // an explicit gaze target comes first
        var mine = vigil.gazeTarget();
        Entity on;
        boolean fixed;
        if (mine != null) {
            on = mine;
            fixed = true;
        } else {
            LocalPlayer me = Minecraft.getInstance().player;
            Player nearest = vigil.level().getNearestPlayer(vigil, 24);
            // otherwise the nearest player, falling back to the local one
            on = nearest != null ? nearest : me;
            // Falling back to the local player never locks the gaze. Only a real nearby player
            // while hunting does.
            fixed = vigil.isHunting() && nearest != null;
        }
        target = on;
        hunting = fixed;
        // With no gaze target, no player within 24 blocks and no local player, the mask centres.
        if (target == null) {
            return new float[] {0, 0, 0};
        }
        Vec3 from = vigil.maskPosition(partialTick);
        Vec3 to = target.getEyePosition(partialTick);
        Vec3 d = to.subtract(from);
        double len = d.length();
        // This guards the divisions below when the target's eyes sit on the mask.
        if (len < 0.001) {
            return new float[] {0, 0, hunting ? 1 : 0};
        }
        // look relative to the body's facing
        float yaw = Mth.lerp(partialTick,
                vigil.yBodyRotO, vigil.yBodyRot) * Mth.DEG_TO_RAD;
        // Turning by the body yaw puts the offset in the body's frame.
        Vec3 local = d.yRot(yaw);
        // clamped so the head is aimed but never overturned
        float across = (float) Mth.clamp(local.x / len * 2.2, -1, 1);
        // A yaw turn leaves y unchanged, so the world offset serves. It is negated so that a
        // target below gives a positive down.
        float down = (float) Mth.clamp(-d.y / len * 2.2, -1, 1);
        return new float[] {across, down, hunting ? 1 : 0};
    }
}
