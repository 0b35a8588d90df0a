// Stand-in for Minecraft's RandomSupport: seed helpers.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.atomic.AtomicLong;

public final class RandomSupport {
    private static final AtomicLong UNIQUIFIER = new AtomicLong(8682522807148012L);

    private RandomSupport() {
    }

    public static long generateUniqueSeed() {
        return UNIQUIFIER.updateAndGet(v -> v * 1181783497276652981L) ^ System.nanoTime();
    }
}
