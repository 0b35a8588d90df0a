package com.pelnovex.binding.unwoken.great.sleepless;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.backofsky.WhorlLayout;
import com.pelnovex.binding.backofsky.WhorlSpawns;
import com.pelnovex.binding.unwoken.UnwokenEntity;
import com.pelnovex.binding.unwoken.great.GuardianPost;
import com.pelnovex.binding.unwoken.well.Wells;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * When a Sleepless walks of its own accord: at night, every so often for each player, on open
 * ground in a ring around the nearest Well. Also sets one down as the guardian of a Forecourt.
 */
public final class SleeplessSpawner {

    private SleeplessSpawner() {
    }

    /** Every this many ticks (≈30 s) each player is looked at. */
    private static final int LOOK_EVERY = 600;
    /** 1-in-this per such look. */
    private static final int CHANCE = 60;
    /** What the nearest Well must be within to be the one the ring is cast around. */
    private static final int WELL_NEAR = 128;
    /** Inner and outer radius of the ring around the Well it walks up on. */
    private static final double RING_IN = 22.0;
    /**
     * The radius is drawn evenly between 22 and 44, so spots land more densely near the inner edge
     * than an even spread over the ring's area would give.
     */
    private static final double RING_OUT = 44.0;
    /** How far from any player the spot must be. */
    private static final double CLEAR_OF_PLAYERS = 20.0;
    /** How far from another great one the spot must be. */
    private static final double APART = 160.0;
    /** Most great ones walking at once. */
    private static final int MOST = 2;

    /**
     * Keyed by player UUID. Only clear() removes entries, so players who leave keep theirs.
     */
    private static final Map<UUID, Long> NEXT_LOOK = new HashMap<>();

    static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        // The real work runs only every 20th tick, so a player's look can fall up to 19 ticks
        // after its due tick.
        if (now % 20 != 0 || !server.isSpawningMonsters()
                || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            // A player seen for the first time gets a random first look within the next 600 ticks,
            // so players are not all looked at on the same tick.
            long next = NEXT_LOOK.computeIfAbsent(player.getUUID(),
                    id -> now + level.random.nextInt(LOOK_EVERY));
            if (now < next) {
                continue;
            }
            // Rescheduled before the roll, so a failed roll or a failed spawn still waits the full
            // 600 ticks. At 1 in 60 per look, that averages one try per 36,000 ticks per player,
            // and trySpawn may still refuse it.
            NEXT_LOOK.put(player.getUUID(), now + LOOK_EVERY);
            if (level.random.nextInt(CHANCE) != 0) {
                continue;
            }
            String why = trySpawn(level, player, false);
            // Only successes are logged. This depends on the success message below starting with
            // "a Sleepless".
            if (why.startsWith("a Sleepless")) {
                BindingMod.LOGGER.info("[sleepless] {} (for {})", why, player.getGameProfile().getName());
            }
        }
    }

    /** Night: day time from 13000 up to 23000. */
    public static boolean night(Level level) {
        // Wraps across days: a day time of 37,000 gives 13,000, which is night.
        long t = level.getDayTime() % 24_000L;
        return t >= 13_000 && t < 23_000;
    }

    /**
     * Tries to bring one near the player. When forced, the night, player-state, player-distance,
     * count and nearby-great-one rules are waived and the Well is searched for further out.
     *
     * @return what happened, in words.
     */
    public static String trySpawn(ServerLevel level, ServerPlayer player, boolean forced) {
        if (level.dimension() != Level.OVERWORLD) {
            return "not in the overworld";
        }
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            return "peaceful";
        }
        if (!forced && !night(level)) {
            return "not night";
        }
        if (!forced && (player.isSpectator() || !player.isAlive())) {
            return "not out and about";
        }
        Wells.Nearest nearest = Wells.nearestSoFar(level, player.getBlockX(), player.getBlockZ(),
                forced ? 2000 : WELL_NEAR, forced ? 6 : 1);
        BlockPos well = nearest.well();
        if (well == null) {
            return nearest.unsure() ? "the nearest Well isn't known yet (being worked out)"
                    : "no Well within " + (forced ? 2000 : WELL_NEAR);
        }
        if (!forced && SleeplessEntity.countGreats(level) >= 2) {
            return "2 great ones walk already";
        }
        RandomSource random = level.random;
        // Tries up to 16 random spots, and the first one that passes every check is used.
        for (int tries = 0; tries < 16; tries++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double r = RING_IN + random.nextDouble() * (RING_OUT - RING_IN);
            Vec3 at = ground(level, Vec3.atBottomCenterOf(well).add(Math.cos(a) * r, 0, Math.sin(a) * r));
            if (at == null || !standable(level, at)) {
                continue;
            }
            if (!forced && nearPlayer(level, at)) {
                continue;
            }
            // A nearby player only costs a try, but a nearby great one ends the whole attempt.
            if (!forced && greatNear(level, at)) {
                return "a great one is near already";
            }
            SleeplessEntity sleepless = spawnAt(level, at, well);
            if (sleepless == null) {
                return "couldn't set it down";
            }
            return "a Sleepless at " + BlockPos.containing(at).toShortString()
                    + " by the Well at " + well.toShortString()
                    + " with " + sleepless.sleepers().size() + " sleepers";
        }
        return "no open ground round the Well at " + well.toShortString();
    }

    /**
     * Sets one down as the guardian of a Forecourt copy, carrying its post, with its sleepers
     * round it.
     */
    public static void guardian(ServerLevel realm, int copy, BlockPos at, float facing, RandomSource random) {
        int g = WhorlSpawns.guardianOf("guardian_sleepless");
        SleeplessEntity sleepless = GuardianPost.setDown(realm, copy, g, at, facing,
                SleeplessEntities.SLEEPLESS.get().create(realm),
                e -> e.guard(new GuardianPost(copy, g, at, facing)));
        if (sleepless == null) {
            return;
        }
        // The party is larger when three or more hunted players are in this copy.
        int company = 0;
        for (ServerPlayer p : realm.players()) {
            if (WhorlLayout.copyAt(p.blockPosition()) == copy && SleeplessEntity.prey(p)) {
                company++;
            }
        }
        // Three sleepers, or four when at least three hunted players share the copy.
        List<UnwokenEntity> sleepers = SleeplessEntity.bringSleepers(realm, sleepless,
                company >= 3 ? 4 : 3);
        for (UnwokenEntity u : sleepers) {
            // The guardian's sleepers stay with it.
            u.setPersistenceRequired();
        }
        sleepless.arrive(sleepers.isEmpty() ? null : sleepers.get(0));
        BindingMod.LOGGER.info("[sleepless] set down with {} sleepers in the Forecourt of copy {} at {}, its guardian",
                sleepers.size(), copy, at.toShortString());
    }

    /**
     * Puts one down at the spot, homes it on the Well (or the spot itself), and brings its
     * sleepers. Returns it, or null if it couldn't be created or added.
     */
    @Nullable
    public static SleeplessEntity spawnAt(ServerLevel level, Vec3 at, @Nullable BlockPos well) {
        SleeplessEntity sleepless = SleeplessEntities.SLEEPLESS.get().create(level);
        if (sleepless == null) {
            return null;
        }
        sleepless.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360.0f, 0.0f);
        EventHooks.finalizeMobSpawn(sleepless, level,
                level.getCurrentDifficultyAt(BlockPos.containing(at)), MobSpawnType.EVENT, null);
        sleepless.setHome(well != null ? well : BlockPos.containing(at));
        // If the level refuses it, null is returned and no sleepers are brought.
        if (!level.addFreshEntity(sleepless)) {
            return null;
        }
        // The party grows with the awake company nearby, from two up to four.
        int company = SleeplessEntity.awakeNear(level, at, 64);
        List<UnwokenEntity> sleepers = SleeplessEntity.bringSleepers(level, sleepless,
                Math.min(4, 2 + Math.max(0, company - 1) / 2));
        sleepless.arrive(sleepers.isEmpty() ? null : sleepers.get(0));
        return sleepless;
    }

    /** The ground under a position, or null if it isn't loaded — spawning doesn't pop chunks. */
    @Nullable
    private static Vec3 ground(ServerLevel level, Vec3 at) {
        BlockPos column = BlockPos.containing(at);
        if (!level.isLoaded(column)) {
            return null;
        }
        // Leaves are skipped, so under a tree the spot lands on the ground rather than the canopy.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
        return new Vec3(column.getX() + 0.5, y, column.getZ() + 0.5);
    }

    /** Solid, dry ground under, and three blocks free of collision and fluid above it. */
    private static boolean standable(ServerLevel level, Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        // Only loaded columns where entities are ticking.
        if (!level.isLoaded(pos) || !level.isPositionEntityTicking(pos)) {
            return false;
        }
        BlockState below = level.getBlockState(pos.below());
        // The block below needs a sturdy top face and no fluid, which also rules out waterlogged
        // blocks.
        if (!below.isFaceSturdy(level, pos.below(), Direction.UP)
                || !below.getFluidState().isEmpty()) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            BlockPos p = pos.above(i);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                    || !level.getFluidState(p).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static boolean nearPlayer(ServerLevel level, Vec3 at) {
        for (ServerPlayer player : level.players()) {
            // Spectators don't count. Squared distances are compared, so this means within 20
            // blocks.
            if (!player.isSpectator() && player.position().distanceToSqr(at) < CLEAR_OF_PLAYERS * CLEAR_OF_PLAYERS) {
                return true;
            }
        }
        return false;
    }

    /** Whether another living great one is within {@link #APART} of the spot. */
    private static boolean greatNear(ServerLevel level, Vec3 at) {
        // The box reaches 160 sideways but only 128 up and down, so a great one more than 128
        // above or below is never found. Inside the box, the exact 160-block distance decides.
        AABB box = new AABB(at, at).inflate(APART, 128, APART);
        for (Entity e : level.getEntities((Entity) null, box,
                candidate -> candidate.isAlive() && candidate.getType().is(SleeplessEntity.GREATS))) {
            if (e.position().distanceToSqr(at) <= APART * APART) {
                return true;
            }
        }
        return false;
    }

    /** Forgets when each player is next looked at. */
    static void clear() {
        NEXT_LOOK.clear();
    }
}
