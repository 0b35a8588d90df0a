package com.pelnovex.binding.oldone.dreamer;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.deep.Maw;
import com.pelnovex.binding.registry.ModFluids;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * **The Well: drowning in the Dreamer.**
 *
 * <p>A player whose eyes stay under ichor near an open pool, or near a Maw with the heart in hand, sinks slowly in place
 * and is then taken down to the Sunken Hall. Peaceful difficulty refuses.
 */
public final class Drowning {

    private Drowning() {
    }

    /** Immersed ticks, with no gap of more than seven ticks, before the well takes the player. */
    static final int UNDER = 8;

    /** The slow sink: least ticks before arrival, and the most before it is given up. */
    static final int SINK_TICKS = 60;
    /**
     * A sink that has not arrived after 400 ticks is dropped. This covers a hall that never
     * finishes building or whose Dreamer never appears.
     */
    static final int SINK_LIMIT = 400;

    /** Radius around an open pool that counts as being in it. */
    static final double POOL = 7.0;

    /** Cloud colours. */
    private static final Vector3f WELL = new Vector3f(0.35f, 1f, 0.45f);

    private static final Vector3f OPEN = new Vector3f(0.45f, 1f, 0.55f);

    /** Per player: the immersed tick count and the game tick last seen immersed. */
    private static final Map<UUID, long[]> UNDER_SINCE = new HashMap<>();

    /** Game tick of each player's last peaceful refusal, so it is not repeated every tick. */
    private static final Map<UUID, Long> REFUSED = new HashMap<>();

    /** A player the well has taken. */
    private static final class Sink {
        /**
         * Arena key, the position the player is held at, and ticks since being taken.
         */
        final int k;
        final Vec3 hold;
        int age;

        Sink(int k, Vec3 hold) {
            this.k = k;
            this.hold = hold;
        }
    }

    /**
     * While a player has an entry here, check ignores them, so the well cannot take them twice.
     */
    private static final Map<UUID, Sink> SINKING = new HashMap<>();

    public static boolean sinking(ServerPlayer player) {
        return SINKING.containsKey(player.getUUID());
    }

    /**
     * The maps are static, so they outlive any one world unless cleared here.
     */
    public static void clear() {
        UNDER_SINCE.clear();
        REFUSED.clear();
        SINKING.clear();
    }

    /** Watches one player. */
    static void check(ServerPlayer player) {
        if (sinking(player) || !player.isAlive() || player.isSpectator())
            return;
        ServerLevel level = player.serverLevel();

        // Eyes under the ichor.
        boolean under = player.isEyeInFluidType(ModFluids.ICHOR_TYPE.value());
        if (!under) {
            UNDER_SINCE.remove(player.getUUID());
            return;
        }

        // The well that takes you: an open pool nearby, or a Maw some player in this level is targeting.
        Vec3 at = player.position();
        HallData data = HallData.get(level.getServer());
        HallData.Arena open = data.openPoolNear(level.dimension(), at, POOL);
        // The Maw search only runs when no open pool is near, so an open pool always wins.
        BlockPos maw = open == null ? mawNear(level, at) : null;
        // && binds tighter than ||. Leave if there is no well at all, or if the pool's Dreamer has
        // already left its first mode.
        if (open == null && maw == null || open != null && closing(level.getServer(), open)) {
            UNDER_SINCE.remove(player.getUUID());
            return;
        }

        // The sustained count: a gap of more than seven ticks starts over.
        long now = level.getGameTime();
        long[] s = UNDER_SINCE.computeIfAbsent(player.getUUID(),
                u -> new long[]{0, now});
        // For example, seen at ticks 100 through 107 gives a count of 8 at 107. Seen at 100 and
        // then at 108, the gap is 8, which is more than 7, so the count restarts at 1. A fresh
        // entry starts at {0, now}, so its first tick counts 1.
        s[0] = now - s[1] > 7 ? 1 : s[0] + 1;
        s[1] = now;
        if (s[0] < UNDER)
            return;
        // The count is dropped once reached. A refusal below therefore costs another eight
        // immersed ticks before the next try.
        UNDER_SINCE.remove(player.getUUID());

        // A natural well calls only the heart-bearer. The open pool takes all comers.
        InteractionHand hand = open == null ? heartHand(player) : null;
        if (open == null && hand == null)
            return;

        // Peaceful refuses, said at most once every sixty ticks.
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            Long last = REFUSED.get(player.getUUID());
            // Strictly greater than 60, so repeats are at least 61 ticks apart.
            if (last == null || now - last > 60) {
                REFUSED.put(player.getUUID(), now);
                player.displayClientMessage(WayBack.say("message.binding.dreamer.peaceful"), true);
            }
            return;
        }
        // An open pool: follow into its existing hall rather than starting another.
        if (open != null) {
            // Joining an existing hall uses the quieter sound and builds nothing new.
            sink(player, open, false);
            player.displayClientMessage(WayBack.say("message.binding.dreamer.follow"), true);
            return;
        }
        begin(player, level, maw, hand);
    }

    /** The Maw target of any player in this level that lies within the pool radius of the given point. */
    @Nullable
    private static BlockPos mawNear(ServerLevel level, Vec3 at) {
        for (ServerPlayer other : level.players()) {
            BlockPos c = Maw.target(other);
            if (c == null)
                continue;
            // Measured from the block centre: within 7 blocks horizontally and less than 10
            // vertically.
            double dx = c.getX() + 0.5 - at.x, dz = c.getZ() + 0.5 - at.z;
            if (dx * dx + dz * dz <= 7.0 * 7.0 && Math.abs(c.getY() - at.y) < 10)
                return c;
        }
        return null;
    }

    /** Which hand the heart is in, if either. */
    @Nullable
    private static InteractionHand heartHand(ServerPlayer player) {
        if (player.getMainHandItem().is(ModItems.HEART_OF_THE_MAW.get()))
            return InteractionHand.MAIN_HAND;
        if (player.getOffhandItem().is(ModItems.HEART_OF_THE_MAW.get()))
            return InteractionHand.OFF_HAND;
        return null;
    }

    /** Opens the natural well and takes the heart-bearer down it. */
    private static void begin(ServerPlayer player, ServerLevel level, BlockPos maw, InteractionHand hand) {
        // The pool centre sits one block below the Maw target.
        Vec3 pool = new Vec3(maw.getX() + 0.5, maw.getY() - 1, maw.getZ() + 0.5);
        Vec3 rim = rim(level, pool, player.position());
        // Creative players keep the heart. The flag is also passed to HallData.
        boolean spent = !player.getAbilities().instabuild;

        // The hall exists from this instant.
        HallData.Arena arena = HallData.get(level.getServer()).begin(level.dimension(), pool, rim, player.getUUID(), spent);

        if (spent)
            player.getItemInHand(hand).shrink(1);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.HEARTBEAT.get(), SoundSource.PLAYERS, 2f, 0.55f);
        player.displayClientMessage(WayBack.say("message.binding.dreamer.heart_beats"), false);
        for (ServerPlayer near : level.players())
            if (near != player && near.distanceToSqr(pool) < 32 * 32)
                near.displayClientMessage(WayBack.say("message.binding.dreamer.pool_wells"), true);

        // The building starts before the sink. tick waits for HallBuilder.ready before arrival.
        welling(level, pool, 60);
        HallBuilder.start(arena.k);
        sink(player, arena, true);
    }

    /** Takes the player: saves the way back, holds them in place and starts the sinking screen. */
    private static void sink(ServerPlayer player, HallData.Arena arena, boolean first) {
        // The way back is the rim spot, not where the player went under, with a pitch of 20.
        WayBack.save(player, arena.poolLevel, arena.rim, player.getYRot(), 20f);
        // The hold point is where the player stood at the moment of being taken.
        SINKING.put(player.getUUID(), new Sink(arena.k, player.position()));
        // SinkPayload mode 0 starts the screen, mode 1 marks arrival and mode 2 clears it.
        PacketDistributor.sendToPlayer(player, new SinkPayload(0, SINK_TICKS));
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                DreamerSounds.DROWNING.get(), SoundSource.PLAYERS, first ? 2f : 1.2f, 1f);
    }

    /** Opens a hall at the player's own position and sinks them into it. */
    public static void open(ServerPlayer player) {
        // No rim search, no heart and nothing spent. The way back is the player's own spot and
        // facing.
        ServerLevel level = player.serverLevel();
        HallData.Arena arena = HallData.get(level.getServer()).begin(level.dimension(), player.position(),
                player.position(), player.getUUID(), false);
        HallBuilder.start(arena.k);
        WayBack.save(player, level.dimension(), player.position(), player.getYRot(), player.getXRot());
        SINKING.put(player.getUUID(), new Sink(arena.k, player.position()));
        PacketDistributor.sendToPlayer(player, new SinkPayload(0, SINK_TICKS));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                DreamerSounds.DROWNING.get(), SoundSource.PLAYERS, 2f, 1f);
    }

    /** The slow sink: holding each player in place, and the arrival when the hall is ready. */
    static void tick(MinecraftServer server) {
        // An explicit iterator, because entries are removed while iterating.
        Iterator<Map.Entry<UUID, Sink>> it = SINKING.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            Sink sink = e.getValue();
            HallData.Arena arena = HallData.get(server).arena(sink.k);
            // Given up when the player is gone, dead or already in the hall, the arena is gone or closing,
            // the player has moved well off the hold point after the first ticks, or the sink has lasted too long.
            if (player == null || !player.isAlive() || SunkenHall.isHall(player.level())
                    || arena == null || closing(server, arena)
                    || player.position().distanceToSqr(sink.hold) > 36 && sink.age > 2
                    || sink.age > SINK_LIMIT) {
                it.remove();
                // No clearing packet goes to a player who is gone or already in the hall.
                if (player == null || SunkenHall.isHall(player.level()))
                    continue;
                // Clear the sinking screen.
                PacketDistributor.sendToPlayer(player, new SinkPayload(2, 20));
                continue;
            }
            // The first two ticks are a grace period before the 36 (6-block) drift check applies,
            // since age must exceed 2.
            sink.age++;
            // Kept on the hold point, still and with full air.
            if (player.position().distanceToSqr(sink.hold) > 0.04)
                player.connection.teleport(sink.hold.x, sink.hold.y, sink.hold.z,
                        player.getYRot(), player.getXRot());
            player.setDeltaMovement(Vec3.ZERO);
            // Full air keeps the player from drowning in the ichor while held.
            player.setAirSupply(player.getMaxAirSupply());
            if (sink.age % 4 == 0)
                welling(player.serverLevel(), sink.hold, 6);
            // Arrival comes at age 60 at the earliest, and only once the hall is built and its
            // Dreamer exists. Otherwise the hold continues until SINK_LIMIT.
            if (sink.age >= SINK_TICKS && HallBuilder.ready(sink.k)) {
                var dreamer = DreamerEntity.fighting(server, sink.k);
                if (dreamer != null) {
                    it.remove();
                    arrive(player, sink.k);
                }
            }
        }
        // Every ten ticks, show the open pools.
        if (server.getTickCount() % 10 == 0)
            openPools(server);
    }

    /** Drops the player into the hall at its arrival point. */
    private static void arrive(ServerPlayer player, int k) {
        ServerLevel hall = SunkenHall.level(player.server);
        if (hall == null)
            return;
        Vec3 to = SunkenHall.arrival(k);
        player.stopRiding();
        player.resetFallDistance();
        player.teleportTo(hall, to.x, to.y, to.z, 180f, -5f);
        player.setDeltaMovement(Vec3.ZERO);
        Loudness.forget(player);
        PacketDistributor.sendToPlayer(player, new SinkPayload(1, 50));
        hall.playSound(null, to.x, to.y, to.z, DreamerSounds.ARRIVE.get(),
                SoundSource.PLAYERS, 1.5f, 1f);
        player.displayClientMessage(WayBack.say("message.binding.dreamer.arrive"), false);
        // The hall's Dreamer greets the arrival.
        var dreamer = DreamerEntity.fighting(player.server, k);
        if (dreamer != null)
            dreamer.greet(player);
        ModTriggers.fire(player, "dreamer_drowning");
    }

    /** Particles over every loaded open pool that has a player within 48 blocks of it. */
    private static void openPools(MinecraftServer server) {
        for (HallData.Arena arena : HallData.get(server).open()) {
            ServerLevel level = server.getLevel(arena.poolLevel);
            // Pools in unloaded chunks or inside the hall level get no particles.
            if (level == null || SunkenHall.isHall(level) || !level.isLoaded(BlockPos.containing(arena.pool)))
                continue;
            if (closing(server, arena))
                continue;
            boolean seen = false;
            for (ServerPlayer p : level.players())
                if (p.distanceToSqr(arena.pool) < 48 * 48)
                    seen = true;
            if (!seen)
                continue;
            Vec3 c = arena.pool.add(0, 0.95, 0);
            level.sendParticles(new DustParticleOptions(OPEN, 1.6f), c.x, c.y, c.z,
                    10, 2.8, 0.1, 2.8, 0);
            level.sendParticles(ParticleTypes.BUBBLE_POP, c.x, c.y, c.z, 4, 2.4, 0, 2.4, 0);
            level.sendParticles(ParticleTypes.GLOW, c.x, c.y + 0.2, c.z, 5, 2.4, 0.2, 2.4, 0.01);
            for (int n = 0; n < 2; n++) {
                double a = level.random.nextDouble() * Math.PI * 2;
                // The square root spreads the ripples evenly over the area of a 4.5-block disc,
                // not bunched at the centre.
                double r = Math.sqrt(level.random.nextDouble()) * 4.5;
                // With a count of 0, the three offsets and the speed go to the particle as its own
                // parameters instead of a spread.
                level.sendParticles(DreamerParticles.RIPPLE.get(),
                        c.x + Math.cos(a) * r, arena.pool.y - 0.08, c.z + Math.sin(a) * r,
                        0, 0.07, 0.4, 44f, 1.0);
            }
        }
    }

    /** Whether the arena's Dreamer has left its first mode. */
    private static boolean closing(MinecraftServer server, HallData.Arena arena) {
        DreamerEntity d = DreamerEntity.fighting(server, arena.k);
        // Mode 0 is the first mode. With no Dreamer found, the arena does not count as closing.
        return d != null && d.mode() != 0;
    }

    /** The well coming up around you. */
    private static void welling(ServerLevel level, Vec3 at, int count) {
        level.sendParticles(new DustParticleOptions(WELL, 1.8f), at.x, at.y + 0.5, at.z,
                count, 1.6, 0.8, 1.6, 0.02);
        level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, at.x, at.y + 0.5, at.z,
                count / 2, 1.2, 0.8, 1.2, 0.05);
    }

    /**
     * A standing spot on the rim, searched outward from the player's side of the pool: sturdy dry floor under,
     * two clear blocks above. Falls back to a point 9.5 blocks out on that side.
     */
    static Vec3 rim(ServerLevel level, Vec3 pool, Vec3 from) {
        // The angle from the pool to the player, so the search starts on the player's side.
        double a0 = Math.atan2(from.z - pool.z, from.x - pool.x);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int step = 0; step < 24; step++) {
            // Angles fan out both ways in 15° steps: a0, a0, a0+15°, a0−15°, and so on up to
            // a0−165°.
            double a = a0 + (step % 2 == 0 ? 1 : -1) * (step / 2) * (Math.PI / 12);
            // Radii go up in steps of 0.9 from 8.8 toward 11.5.
            for (double r = 8.8; r <= 11.5; r += 0.9) {
                int x = (int) Math.floor(pool.x + Math.cos(a) * r);
                int z = (int) Math.floor(pool.z + Math.sin(a) * r);
                // The scan runs top down from 4 above the pool to 2 below, so the highest spot in
                // each column wins.
                for (int y = (int) pool.y + 4; y >= (int) pool.y - 2; y--) {
                    p.set(x, y, z);
                    if (level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)
                            && level.getFluidState(p.below()).isEmpty()
                            && level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                            && level.getFluidState(p).isEmpty()
                            && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty())
                        return new Vec3(x + 0.5, y, z + 0.5);
                }
            }
        }
        // This fallback is not checked for floor or headroom.
        return new Vec3(pool.x + Math.cos(a0) * 9.5, pool.y + 1, pool.z + Math.sin(a0) * 9.5);
    }

    /** Forgets a player's immersion count and sinking. */
    static void forget(ServerPlayer player) {
        // Leaves REFUSED untouched, so the peaceful message timing carries over.
        UNDER_SINCE.remove(player.getUUID());
        SINKING.remove(player.getUUID());
    }

    /** What the well is holding for one player. */
    static String describe(ServerPlayer player) {
        // For example: "under 3/8, sinking into hall 2 (14 ticks)".
        long[] s = UNDER_SINCE.get(player.getUUID());
        Sink sink = SINKING.get(player.getUUID());
        return (s == null ? "not under" : "under " + s[0] + "/" + UNDER)
                + (sink == null ? "" : ", sinking into hall "
                        + sink.k + " (" + sink.age + " ticks)");
    }

    static Component say(String key) {
        return Component.translatable(key).withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC);
    }
}
