package com.pelnovex.binding.backofsky;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The Singing Wall — the outer wall with its pipes. On a fixed schedule one pipe first sounds
 * a warning tell, then gusts, pushing anyone standing at its mouth outward along the pipe's
 * facing. Driven by {@link WhorlRules}.
 */
public final class SingingWall {

    private SingingWall() {
    }

    static boolean near(double dx, double dz, double y) {
        // The band runs from 3 below the last WALL.ys() entry to 6 above the first.
        double h = WhorlShape.WALL.ys()[WhorlShape.WALL.ys().length - 1];
        if (y < h - 3 || y > WhorlShape.WALL.ys()[0] + 6) return false;
        // The angle is unwrapped from 10 before WALL.from(), giving a margin of 10 at each end of
        // the wall's span.
        double a = WhorlShape.unwrap(WhorlShape.theta(dx, dz), WhorlShape.WALL.from() - 10.0);
        return a < WhorlShape.WALL.to() + 10.0
            && Math.hypot(dx, dz) > WhorlShape.wall(y) - WhorlShape.WALL.width() - 6.0;
    }

    /** The tell at phase 0 and the gust at phase 30, played from the active pipe's mouth. */
    static void sounds(ServerLevel realm, int copy, long now) {
        int roll = WhorlShape.gustPhase(now);
        // Only phase 0, the tell, and phase 30, the gust, make a sound.
        if (roll != 0 && roll != 30) return;
        WhorlShape.Pipe p = WhorlShape.PIPES.get(WhorlShape.gustPipe(now));
        BlockPos c = WhorlLayout.centre(copy);
        double[] h = p.hole();
        double x = c.getX() + 0.5 + h[0], z = c.getZ() + 0.5 + h[1];
        double y = p.base() + 1.0;
        // a pitch per pipe, so the pipes don't all share one voice
        float pitch = 0.75f + 0.5f * (float) Math.sin(p.index() * 0.9) * 0.5f + (11 - p.index()) * 0.02f;
        realm.playSound(null, x, y, z, roll == 0 ? WhorlSounds.GUST_TELL.get() : WhorlSounds.GUST.get(),
            SoundSource.AMBIENT, 3.0f, pitch);
    }

    /** A gust pushes whoever stands at the active pipe's mouth at that instant. */
    static void tick(ServerPlayer player, int copy) {
        // The phase comes from the game time, so the push and the gust sound fall on the same
        // tick.
        long now = player.level().getGameTime();
        // only on the gust phase itself
        if (WhorlShape.gustPhase(now) != 30) return;
        // Spectators and flying players are never pushed.
        if (player.isSpectator() || player.getAbilities().flying) return;

        WhorlShape.Pipe p = WhorlShape.PIPES.get(WhorlShape.gustPipe(now));
        BlockPos c = WhorlLayout.centre(copy);
        double dx = player.getX() - c.getX() - 0.5, dz = player.getZ() - c.getZ() - 0.5;
        double[] h = p.hole();
        double[] f = p.face();

        // offF is the distance out along the pipe's facing and offS the sideways distance from its
        // line, measured from the hole.
        double offF = (dx - h[0]) * f[0] + (dz - h[1]) * f[1];
        double offS = Math.abs((dx - h[0]) * f[1] - (dz - h[1]) * f[0]);
        double offY = player.getY() - p.base();
        // The catch box runs 0.5 behind to 5.5 in front, half of width + 1 to each side, and from
        // 1 below to 4 above the base.
        if (offF < -0.5 || offF > 5.5 || offS > (p.width() + 1) * 0.5 || offY < -1.0 || offY > 4.0) return;

        // sneaking halves the push
        double horizontal = 1.2 * (player.isShiftKeyDown() ? 0.5 : 1.0);
        // The push adds 1.2 × 0.46 = 0.552 horizontally, or 0.276 when sneaking, plus 0.08 upward.
        double strength = horizontal * 0.46;
        player.setDeltaMovement(player.getDeltaMovement().add(new Vec3(f[0] * strength, 0.08, f[1] * strength)));
        // Marks the motion to be sent to the client, which would otherwise keep its own velocity.
        player.hurtMarked = true;
    }
}
