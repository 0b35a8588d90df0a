package com.pelnovex.binding.unwoken.well;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/**
 * Client-side particles around the Great Bell: night smoke below its mouth,
 * smoke down the shaft once it has rung twice or a rite runs, light rising
 * from the floor during a rite, and a column of light while it is open.
 */
public final class GreatBellEffects {

    private GreatBellEffects() {
    }

    public static void tick(Level level, GreatBellBlockEntity bell) {
        RandomSource random = level.random;
        BlockPos mouth = bell.mouth();
        double cx = mouth.getX() + 0.5;
        double cz = mouth.getZ() + 0.5;
        // The bell's client tick count thins out spawning: every 5th tick for night smoke, every
        // 2nd for the shaft smoke.
        int t = bell.clientTicks;
        // At night, pale smoke drifts up below the mouth.
        if (level.isNight() && t % 5 == 0) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Taking the square root of a uniform value spreads points evenly over the disc's area
            // instead of bunching them at the centre.
            double radius = Math.sqrt(random.nextDouble()) * 7.0;
            level.addParticle(ParticleTypes.WHITE_SMOKE,
                    cx + Math.sin(angle) * radius, mouth.getY() - 0.5 - random.nextDouble() * 2.0, cz - Math.cos(angle) * radius,
                    0.0, 0.015 + random.nextDouble() * 0.01, 0.0);
        }
        boolean rite = bell.riteTicks() >= 0;
        if (bell.rings() >= 2 || rite) {
            // From the second ring, or during a rite: smoke through the shaft below the mouth.
            if (t % 2 == 0) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double radius = Math.sqrt(random.nextDouble()) * 7.5;
                // Anywhere from the mouth down to 40 blocks below it, the same depth used as the
                // floor further on.
                double top = mouth.getY() - random.nextDouble() * 40.0;
                level.addParticle(ParticleTypes.WHITE_SMOKE,
                        cx + Math.sin(angle) * radius, top, cz - Math.cos(angle) * radius,
                        0.0, 0.02, 0.0);
            }
        }
        if (rite) {
            // Rises from 0 to 1 over the rite's first 900 ticks and then stays at 1.
            float fill = Math.min(1.0f, bell.riteTicks() / 900.0f);
            // One attempt per tick at the start; the fourth is only reached at fill 1, since fill
            // 0.99 gives 1 + 2 = 3.
            int n = 1 + (int) (fill * 3.0f);
            double floor = mouth.getY() - 40;
            for (int i = 0; i < n; i++) {
                // Light rising from two rings on the floor, more as the rite fills.
                if (random.nextFloat() > 0.35f + fill * 0.5f) continue;
                double angle = random.nextDouble() * Math.PI * 2.0;
                // Half land on an inner ring 1.8–2.5 blocks out, half on an outer ring 5.0–5.8
                // blocks out.
                double radius = random.nextBoolean()
                        ? 1.8 + random.nextDouble() * 0.7
                        : 5.0 + random.nextDouble() * 0.8;
                level.addParticle(ParticleTypes.END_ROD,
                        cx + Math.sin(angle) * radius, floor + 0.1, cz - Math.cos(angle) * radius,
                        0.0, 0.03 + fill * 0.08, 0.0);
            }
        }
        // Open: a column of light rising up the shaft.
        if (bell.isOpen()) {
            double floor = mouth.getY() - 40;
            for (int i = 0; i < 3; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double radius = Math.sqrt(random.nextDouble()) * 1.4;
                // Spread from the floor up to 30 blocks above the mouth.
                double y = floor + random.nextDouble() * 70.0;
                level.addParticle(ParticleTypes.END_ROD,
                        cx + Math.sin(angle) * radius, y, cz - Math.cos(angle) * radius,
                        0.0, 0.25 + random.nextDouble() * 0.2, 0.0);
            }
        }
    }
}
