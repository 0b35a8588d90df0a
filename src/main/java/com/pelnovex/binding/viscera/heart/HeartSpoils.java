package com.pelnovex.binding.viscera.heart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Makes marked item entities glow and give off heart glimmer particles for a while.
 */
public final class HeartSpoils {

    private HeartSpoils() {}

    /** How long an item keeps glimmering, in ticks. */
    private static final int GLIMMER_TICKS = 20 * 60;

    /** Emit particles only every few ticks. */
    private static final int EVERY = 4;

    /**
     * until is an absolute game time, not a countdown.
     */
    private record Glint(ItemEntity item, long until) {}

    /**
     * Kept per dimension and only in memory, so glimmers do not survive a restart. The static map
     * outlives a server, hence the clear on stop.
     */
    private static final Map<ResourceKey<Level>, List<Glint>> GLINTS = new HashMap<>();

    /** Mark the item and start its glimmer. */
    public static void shine(ServerLevel level, ItemEntity item) {
        item.setGlowingTag(true);
        // The end is computed once. At game time 5000 the glimmer lasts until 6200.
        GLINTS.computeIfAbsent(level.dimension(), l -> new ArrayList<>())
                .add(new Glint(item, level.getGameTime() + GLIMMER_TICKS));
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels are skipped; particles are sent from the server.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        List<Glint> glints = GLINTS.get(level.dimension());
        if (glints == null || glints.isEmpty()) return;

        long now = level.getGameTime();
        // Expiry is also checked only on these ticks, so a glint is dropped at the first multiple
        // of 4 after until.
        if (now % EVERY != 0) return;

        Iterator<Glint> it = glints.iterator();
        while (it.hasNext()) {
            Glint glint = it.next();
            ItemEntity item = glint.item();

            // The item is gone or its glimmer has run out.
            if (item.isRemoved() || now > glint.until()) {
                it.remove();
                continue;
            }

            // One particle, 0.3 above the item, scattered by 0.12/0.08/0.12 with zero speed.
            level.sendParticles(HeartParticles.GLIMMER.get(),
                    item.getX(), item.getY() + 0.3, item.getZ(),
                    1, 0.12, 0.08, 0.12, 0.0);
        }
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops the item references so entities from a stopped server are not held.
        GLINTS.clear();
    }
}
