package com.pelnovex.binding.backofsky.kin.client;

import com.pelnovex.binding.backofsky.kin.SkyKinSounds;
import com.pelnovex.binding.backofsky.kin.WelterEntity;
import com.pelnovex.binding.backofsky.kin.WelterShape;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/** Turns the welter's bubbles into sound and spray.
 *
 *  <p>Each tick the bubble shapes from {@link WelterShape} are compared with
 *  this tick's lives; a bubble whose life crosses its end pops with a sound
 *  and a burst of droplets. */
public final class WelterBubbles {

    private WelterBubbles() {
    }

    private static final DustParticleOptions DROPLET = new DustParticleOptions(new Vector3f(.05f, .035f, .09f), 0.7f);

    private static final double HEARD = 24;

    /**
     * Reused across calls and cleared before each fill.
     */
    private static final List<WelterShape.Bubble> NOW = new ArrayList<>();

    public static void tick(WelterEntity w) {
        Minecraft mc = Minecraft.getInstance();
        // Only within 24 blocks of the player, compared squared.
        if (mc.player == null || mc.player.distanceToSqr(w) > HEARD * HEARD || !w.isAlive()) return;
        float t = w.tickCount;
        float prev = t - 1;
        boolean held = w.state() == 3;
        int id = w.getId();
        NOW.clear();
        if (held) {
            // The shapes are built for the previous tick, so b.life() holds last tick's life, to
            // be compared with this tick's below.
            WelterShape.held(id, prev, w.stateTicks(0) - 1, NOW);
        } else {
            WelterShape.drifting(id, prev, w.state(), w.stateTicks(0) - 1, NOW);
        }
        Level level = w.level();
        RandomSource rand = w.getRandom();
        float cos = Mth.cos(w.getYRot() * Mth.DEG_TO_RAD), sin = Mth.sin(w.getYRot() * Mth.DEG_TO_RAD);
        for (WelterShape.Bubble b : NOW) {
            if (b.index() == 0) continue; // bubble 0 never pops
            // Compare last tick's life with this tick's.
            float newLife = WelterShape.life(id, held ? b.index() + 20 : b.index(), t);
            // Requiring the 0.955 mark to be crossed in this tick means each bubble pops once, not
            // on every tick after.
            if (b.life() >= 0.955f || newLife < 0.955f) continue; // only pop when the life ends this tick
            // The bubble's offset is turned by the welter's yaw about the vertical axis. Its
            // height is measured from the body's middle.
            double wx = w.getX() + b.x() * cos - b.z() * sin;
            double wy = w.getY() + w.getBbHeight() * 0.5 + b.y();
            double wz = w.getZ() + b.x() * sin + b.z() * cos;
            float size = b.radius();
            // Bigger bubbles are louder and lower. Size 0.25 gives volume 0.6 and pitch 1.3 to
            // 1.45.
            level.playLocalSound(wx, wy, wz, SkyKinSounds.WELTER_BUBBLE.get(), SoundSource.HOSTILE,
                    0.35f + size, 1.9f - size * 2.4f + rand.nextFloat() * 0.15f, false);
            // Size 0.25 gives 6 droplets.
            int drops = 3 + (int) (size * 12);
            for (int i = 0; i < drops; i++) {
                double vx = rand.nextGaussian(), vy = rand.nextGaussian(), vz = rand.nextGaussian();
                // A normalized Gaussian vector points in an even random direction. The max guards
                // the division. Droplets start on the bubble's surface and fly out at 0.06, plus
                // 0.02 upward.
                double r = Math.max(0.001, Math.sqrt(vx * vx + vy * vy + vz * vz));
                level.addParticle(DROPLET, wx + vx / r * size, wy + vy / r * size, wz + vz / r * size,
                        vx / r * 0.06, vy / r * 0.06 + 0.02, vz / r * 0.06);
            }
            // Half the time, a wax-off spark as well.
            if (rand.nextInt(2) == 0) {
                level.addParticle(ParticleTypes.WAX_OFF, wx, wy, wz, 0, 0.01, 0);
            }
        }
    }
}
