package com.pelnovex.binding.oldone;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * A record of where everyone was over the last few seconds, so a player can be
 * put back where they were.
 */
public class TimeTrail {

    /** How many ticks back a player can be put - six seconds. */
    public static final int KEEP = 120;

    /**
     * One ring per player, stored as parallel arrays to keep the allocations down.
     *
     * <p>A ring starts over when the player changes dimension, misses more than a tick,
     * or is dead, so it never holds places the player did not continuously pass through.
     */
    private final Map<UUID, Trail> trails = new HashMap<>();

    private static final class Trail {
        final double[] x = new double[KEEP];
        final double[] y = new double[KEEP];
        final double[] z = new double[KEEP];
        final float[] yaw = new float[KEEP];
        final float[] pitch = new float[KEEP];
        final float[] health = new float[KEEP];
        final boolean[] ground = new boolean[KEEP];

        @Nullable ResourceKey<Level> dimension;
        /**
         * A head of -1 makes the first record land at index 0. The count never exceeds KEEP.
         */
        int count, head = -1;
        long last = Long.MIN_VALUE;

        void restart(ResourceKey<Level> in) {
            dimension = in;
            count = 0;
            head = -1;
        }
    }

    public void record(ServerPlayer player, long gameTime) {
        Trail t = trails.computeIfAbsent(player.getUUID(), id -> new Trail());
        // Recording twice in one tick is a no-op.
        if (t.last == gameTime) return;                        // already had this tick

        ResourceKey<Level> dimension = player.level().dimension();
        // A gap of 2 (one missed tick) is tolerated; anything longer restarts. From last 100, tick
        // 102 continues and tick 103 starts over. The first record always restarts because
        // dimension is still null.
        if (t.dimension != dimension || gameTime - t.last > 2 || !player.isAlive()) {
            t.restart(dimension);
            if (!player.isAlive()) return;
        }
        t.last = gameTime;
        // This wraps, so after index 119 comes 0, overwriting the oldest tick once the ring is
        // full.
        t.head = (t.head + 1) % KEEP;
        t.x[t.head] = player.getX();
        t.y[t.head] = player.getY();
        t.z[t.head] = player.getZ();
        t.yaw[t.head] = player.getYRot();
        t.pitch[t.head] = player.getXRot();
        t.health[t.head] = player.getHealth();
        t.ground[t.head] = player.onGround();
        t.count = Math.min(t.count + 1, KEEP);
    }

    /** Where {@code player} was {@code ticksBack} ago, if we still hold it. */
    @Nullable
    public Moment at(UUID player, int ticksBack) {
        Trail t = trails.get(player);
        // 0 is the latest record, so valid values run from 0 to count - 1.
        if (t == null || t.dimension == null || ticksBack < 0 || ticksBack >= t.count) return null;
        // floorMod keeps the index non-negative. With head 3 and ticksBack 5 the index is 118.
        int i = Math.floorMod(t.head - ticksBack, KEEP);
        return new Moment(new Vec3(t.x[i], t.y[i], t.z[i]),
                t.yaw[i], t.pitch[i], t.health[i], t.ground[i], t.dimension);
    }

    /** Whether the trail goes back at least {@code ticksBack} ticks. */
    public boolean reaches(UUID player, int ticksBack) {
        Trail t = trails.get(player);
        return t != null && t.count > ticksBack;
    }

    /** Drops the player's trail. */
    public void forget(UUID player) {
        trails.remove(player);
    }

    /**
     * Warns each player that a rewind is coming.
     *
     * @param ticks how long until it happens
     */
    public static void warn(Iterable<ServerPlayer> players, int ticks) {
        for (ServerPlayer player : players) {
            PacketDistributor.sendToPlayer(player, RewindPayload.warn(ticks));
        }
    }

    /**
     * Puts the player back where they were {@code ticksBack} ticks ago, with that look and
     * health (at least one heart-half), and shows the jump to them and to other players
     * within {@code seen} of where they stood.
     *
     * <p>Returns {@code false} if the player is dead or there is no recorded moment for
     * that tick in their current dimension.
     */
    public boolean rewind(ServerPlayer player, int ticksBack, double seen) {
        if (!player.isAlive()) return false;
        Moment then = at(player.getUUID(), ticksBack);
        if (then == null || then.dimension() != player.level().dimension()) return false;

        Vec3 from = player.position();
        Vec3 to = room(player, then.pos());
        // Even when it stays put, the player still gets the old look and health.
        if (to == null) to = from;   // no free room near the old spot: stay put


        player.stopRiding();
        player.connection.teleport(to.x, to.y, to.z, then.yaw(), then.pitch());
        player.setYHeadRot(then.yaw());
        // Momentum and fall distance from before the jump are dropped, so no speed or fall damage
        // carries over.
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();


        // At least 1 so a rewind never kills. At most the current max in case it has dropped
        // since.
        player.setHealth(Mth.clamp(then.health(), 1f, player.getMaxHealth()));

        // Drop the rewound ticks so the trail's head is the restored moment.
        Trail t = trails.get(player.getUUID());
        if (t != null) {
            // With head 10, count 120 and ticksBack 30, head becomes 100 and count 90. Count stays
            // at least 1 because at() required ticksBack < count.
            t.head = Math.floorMod(t.head - ticksBack, KEEP);
            t.count -= ticksBack;
        }

        // The jump, from body centre to body centre.
        Vector3f a = new Vector3f((float) from.x, (float) (from.y + player.getBbHeight() * 0.5), (float) from.z);
        Vector3f b = new Vector3f((float) to.x, (float) (to.y + player.getBbHeight() * 0.5), (float) to.z);
        PacketDistributor.sendToPlayer(player, RewindPayload.snap(ticksBack, a, b));

        // Other players close enough to the old spot see a streak.
        ServerLevel level = player.serverLevel();
        for (ServerPlayer other : level.players()) {
            // Distance is measured from where the player stood before the jump, squared and
            // strict.
            if (other != player && other.distanceToSqr(from) < seen * seen) {
                PacketDistributor.sendToPlayer(other, RewindPayload.streak(a, b));
            }
        }
        return true;
    }

    /**
     * The nearest loaded spot to {@code at} where the player fits, searching up to three
     * blocks up and one block out; {@code null} if there is none.
     */
    @Nullable
    private static Vec3 room(ServerPlayer player, Vec3 at) {
        ServerLevel level = player.serverLevel();
        EntityDimensions size = player.getDimensions(player.getPose());
        // Ring 0 tries the spot and up to three blocks straight up before ring 1 tries the eight
        // neighbours, so a free spot above beats one to the side.
        for (int ring = 0; ring <= 1; ring++) {
            for (int dy = 0; dy <= 3; dy++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        // Only the ring's edge is checked, since inner cells were tried in the
                        // earlier ring.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                        Vec3 p = at.add(dx, dy, dz);
                        // Unloaded positions are skipped rather than checked for collision.
                        if (!level.isLoaded(BlockPos.containing(p))) continue;
                        if (level.noCollision(player, size.makeBoundingBox(p))) return p;
                    }
                }
            }
        }
        return null;
    }

    /** One recorded tick of a player. */
    public record Moment(Vec3 pos, float yaw, float pitch, float health, boolean onGround,
                         ResourceKey<Level> dimension) {}
}
