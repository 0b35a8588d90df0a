package com.pelnovex.binding.endoftimes.kin;

import com.pelnovex.binding.endoftimes.VoidCurrentBlock;
import com.pelnovex.binding.endoftimes.VoidTerrain;
import com.pelnovex.binding.oldone.yog.ThresholdBlock;
import com.pelnovex.binding.registry.ModDimensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Turns the Voidkin out in the End of Times — slowly, per player, and never within reach
 * of a player.
 *
 * Each player's clock is checked once a second: thirty seconds of grace on arrival, a
 * difficulty-scaled wait after one came, two seconds after a turn that found no spot, and
 * nothing at all when the Voidkin about the player already fill the cap. Walkers arrive on
 * the lip of a current near the player or on the summit of the player's spire, out of the
 * light and out of view; Voidkites arrive in the open sky above the crests.
 *
 * For the console: {@code how}/{@code resetHow} give the arrivals by kind and road,
 * {@code hurry} makes a player's next turn due, {@code bring} tries one road on demand,
 * and {@code nextIn} tells the ticks until the next turn.
 */
public final class VoidkinSpawner {

    private VoidkinSpawner() {}

    /** Ticks between checks. */
    private static final int CHECK = 20;
    /** Ticks of grace when you have only just arrived. */
    private static final int GRACE = 600;
    /** Bounds of the wait in ticks after one came, before difficulty scaling. */
    private static final int WAIT_MIN = 500;
    private static final int WAIT_MAX = 900;
    /** They keep themselves this far from any player… */
    private static final double CLEAR = 20.0;
    /** …and no Pendulum arrives this close to another. */
    private static final double FAR = 96.0;
    private static final double SUMMIT_CLEAR = 10.0; // player clearance on a summit, where sight and light are also checked
    private static final double MOUTH_NEAR = 28.0;   // a "current nearby" by which to enter
    private static final double ABOUT = 48.0;        // how much of the crest counts as "here"
    /** Per player, the game time of their next turn. */
    private static final Map<UUID, Long> NEXT = new HashMap<>();

    /** Which of the three this turn tries to bring. */
    private enum Pick { HOURMANTIS, VOIDKITE, PENDULUM }

    /** Arrivals counted by kind and road — {@code how}/{@code resetHow}/{@code bring}
     *  read them. Keys are "hourmantis current" and the like. */
    private static final Map<String, Integer> HOW = new HashMap<>();

    private static final int HOURMANTIS_WEIGHT = 10;
    private static final int VOIDKITE_WEIGHT = 7;
    private static final int PENDULUM_WEIGHT = 1;

    /** How many Voidkin may be about a player at once: by difficulty, plus one for each other
     *  player nearby, up to two more. The Pendulum counts double against it. */
    private static int cap(ServerLevel level, ServerPlayer player) {
        // PEACEFUL never gets here, because onLevelTick stops first, so default means NORMAL. For
        // example, HARD with three other players near gives 4 + min(2, 3) = 6.
        int base = switch (level.getDifficulty()) {
            case EASY -> 2;
            case HARD -> 4;
            default -> 3;
        };
        // Counts non-spectator players within 32 blocks of the player's box. The player is left
        // out by identity.
        int others = level.getEntitiesOfClass(ServerPlayer.class, player.getBoundingBox().inflate(32),
                p -> p != player && !p.isSpectator()).size();
        return base + Math.min(2, others);
    }

    /** The wait after one came, scaled by difficulty. */
    private static int wait(ServerLevel level) {
        // nextInt(400) gives 500 to 899 ticks. Integer scaling makes that 750 to 1348 on EASY and
        // 350 to 629 on HARD.
        int w = WAIT_MIN + level.random.nextInt(WAIT_MAX - WAIT_MIN);
        return switch (level.getDifficulty()) {
            case EASY -> w * 3 / 2;
            case HARD -> w * 7 / 10;
            default -> w;
        };
    }

    // --- the turn ------------------------------------------------------------------------

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != ModDimensions.END_OF_TIMES) return;
        long now = level.getGameTime();
        // Clocks are only read every CHECK ticks, so a turn may run up to 19 ticks after it falls
        // due.
        if (now % CHECK != 0) return;
        if (level.getDifficulty() == Difficulty.PEACEFUL
                || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !player.isAlive()) continue;
            // NEXT is keyed by UUID alone and is only read in this dimension.
            Long next = NEXT.get(player.getUUID());
            // A stored time further ahead than the longest scaled wait counts as no clock at all
            // and is replaced with now plus GRACE.
            if (next == null || next > now + WAIT_MAX * 3 / 2) { // first sight of a player — or a clock set too far ahead
                NEXT.put(player.getUUID(), now + GRACE);
                continue;
            }
            if (now < next) continue;
            boolean came = turn(level, player);
            // A turn that brought none waits 40 ticks. That includes turns refused at the cap or
            // near a gate, so a full cap is rechecked every two seconds.
            NEXT.put(player.getUUID(), now + (came ? wait(level) : 40));
        }
    }

    /** Arms the player's clock with the arrival grace. */
    public static void arrived(ServerPlayer player) {
        NEXT.put(player.getUUID(), player.serverLevel().getGameTime() + GRACE);
    }

    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getTo() == ModDimensions.END_OF_TIMES && event.getEntity() instanceof ServerPlayer player) {
            arrived(player);
        }
    }

    /** Logging out drops the clock; a player who logs back in inside the dimension starts
     *  with a fresh grace. */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.level().dimension() == ModDimensions.END_OF_TIMES) {
            arrived(player);
        }
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        NEXT.remove(event.getEntity().getUUID());
    }

    /** The turn: roll a kind by weight, then try its roads. True when one came. */
    private static boolean turn(ServerLevel level, ServerPlayer player) {
        if (Voidkin.gateNear(level, player.position())) return false; // nothing turns near a gate
        // Everything Voidkin::ours accepts within 48 blocks counts against the cap, whichever
        // player it came for.
        List<Entity> about = level.getEntities((Entity) null, player.getBoundingBox().inflate(ABOUT), Voidkin::ours);
        // Counts doubled for the Pendulum.
        int taken = 0;
        // For example, one Pendulum and one Hourmantis take 3, the whole NORMAL cap of a lone
        // player.
        for (Entity e : about) taken += e instanceof PendulumEntity ? 2 : 1;
        if (taken >= cap(level, player)) return false;
        var random = level.random;
        long total = HOURMANTIS_WEIGHT + VOIDKITE_WEIGHT + PENDULUM_WEIGHT;
        // Out of 18, a roll of 0 to 9 is an Hourmantis, 10 to 16 a Voidkite and 17 a Pendulum.
        long pick = random.nextInt((int) total);
        int kites = 0;
        for (Entity e : about) if (e instanceof VoidkiteEntity) kites++;
        Pick chosen = pick < HOURMANTIS_WEIGHT ? Pick.HOURMANTIS
                : pick < HOURMANTIS_WEIGHT + VOIDKITE_WEIGHT ? Pick.VOIDKITE : Pick.PENDULUM;
        // Voidkites may not fill the cap; a Pendulum needs two places and no other Pendulum near.
        if (chosen == Pick.VOIDKITE && kites >= cap(level, player) - 1) chosen = Pick.HOURMANTIS;
        // A Pendulum needs two free places and no other Pendulum in the 96-block box around the
        // player. A refused Pendulum becomes an Hourmantis, not a new roll.
        if (chosen == Pick.PENDULUM && (taken + 2 > cap(level, player) || near(level, player.position(), PendulumEntity.class, 96.0) != null)) chosen = Pick.HOURMANTIS;
        return switch (chosen) {
            case HOURMANTIS -> walker(level, player, VoidkinEntities.HOURMANTIS.get());
            // The Voidkite has only the air road, so when that finds no spot the turn brings
            // nothing.
            case VOIDKITE -> inAir(level, player, VoidkinEntities.VOIDKITE.get(), "air");
            case PENDULUM -> walker(level, player, VoidkinEntities.PENDULUM.get());
        };
    }

    /** A walker's two roads, the current and the summit, tried in a random order. */
    private static boolean walker(ServerLevel level, ServerPlayer player, EntityType<? extends Mob> type) {
        // The second road is tried only when the first finds no spot.
        boolean current = level.random.nextBoolean();
        return current ? byCurrent(level, player, type, "current") || onSummit(level, player, type, "summit")
                : onSummit(level, player, type, "summit") || byCurrent(level, player, type, "current");
    }

    // --- the three roads -----------------------------------------------------------------

    /** On the lip of a current nearby — where the dead water is running. */
    private static boolean byCurrent(ServerLevel level, ServerPlayer player, EntityType<? extends Mob> type, String how) {
        int seed = VoidTerrain.seed(level.getSeed());
        var random = level.random;
        List<VoidTerrain.Current> currents = new ArrayList<>();
        // Only currents whose mouth is within easy walk of the player and on a spire.
        for (VoidTerrain.Current c : VoidTerrain.currentsNear(player.getX(), player.getZ(), seed, 1)) {
            if (c.p3().distanceTo(player.position()) > MOUTH_NEAR) continue;
            if (VoidTerrain.spireHolding(c.p3(), seed) == null) continue; // the mouth is on no spire
            currents.add(c);
        }
        // Seeding a java.util.Random from the level's random keeps the shuffle tied to
        // level.random.
        Collections.shuffle(currents, new Random(random.nextLong()));
        for (VoidTerrain.Current current : currents) {
            double length = current.length();
            for (int attempt = 0; attempt < 3; attempt++) {
                // back runs from 8 up to 8 + min(22, length − 12) blocks short of the end. For
                // example, length 40 gives back 8 to 30, so t runs from 0.8 down to 0.25. At
                // length 10 or less, t sits at the 0.2 floor.
                double back = 8 + random.nextDouble() * Math.min(22, Math.max(0, length - 12));
                // Math.max(length, 1) keeps a zero-length current from dividing by zero.
                double t = Mth.clamp(1.0 - back / Math.max(length, 1), 0.2, 0.95);
                Vec3 at = current.at(t);
                BlockPos pos = BlockPos.containing(at);
                if (!level.isPositionEntityTicking(pos)) continue;
                // The sampled point must itself be a current block, or this attempt is spent.
                if (!(level.getBlockState(pos).getBlock() instanceof VoidCurrentBlock)) continue;
                // at is the body's centre, so the feet go half the type's height lower.
                Vec3 feet = at.subtract(0, type.getHeight() * 0.5, 0);
                if (put(level, type, feet, how)) return true;
            }
        }
        return false;
    }

    /** On the summit of the player's own spire — out of the block light and out of the
     *  player's view. */
    private static boolean onSummit(ServerLevel level, ServerPlayer player, EntityType<? extends Mob> type, String how) {
        int seed = VoidTerrain.seed(level.getSeed());
        VoidTerrain.Spire s = VoidTerrain.spireHolding(player.position(), seed);
        if (s == null) return false;
        RandomSource random = level.random;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0f);
        for (int attempt = 0; attempt < 12; attempt++) {
            double a = random.nextDouble() * Math.PI * 2;
            // The square root spreads picks evenly over the disc's area instead of bunching them
            // at the centre. d stays within 0.9 of the radius.
            double d = Math.sqrt(random.nextDouble()) * s.r() * 0.9;
            // Adding 0.5 before the floor rounds to the nearest block column.
            int x = Mth.floor(s.cx() + 0.5 + Math.cos(a) * d);
            int z = Mth.floor(s.cz() + 0.5 + Math.sin(a) * d);
            for (int y = s.top() + 1; y <= s.top() + 4; y++) {
                BlockPos pos = new BlockPos(x, y, z);
                if (!standable(level, pos)) continue;
                Vec3 feet = Vec3.atBottomCenterOf(pos);
                Vec3 to = feet.add(0, 1, 0).subtract(eye);
                // A dot product above 0.5 means within 60 degrees of the player's gaze, measured
                // to one block above the feet. No line of sight is traced, so walls hide nothing.
                // The length guard keeps normalize off a zero vector. Only block light counts; sky
                // light is not checked.
                boolean seen = (to.lengthSqr() > 0.0001 && to.normalize().dot(look) > 0.5)
                        || level.getBrightness(LightLayer.BLOCK, pos) > 7; // lit or in view: this spot is out
                // A summit needs only SUMMIT_CLEAR, 10 blocks from every player, instead of
                // CLEAR's 20.
                if (!seen && put(level, type, feet, how, SUMMIT_CLEAR)) return true;
                // The first standable height ends this column, whether or not one came there.
                break;
            }
        }
        return false;
    }

    /** Out in the open sky 20 to 32 blocks from the player, around the height of the spire's top. */
    private static boolean inAir(ServerLevel level, ServerPlayer player, EntityType<? extends Mob> type, String how) {
        int seed = VoidTerrain.seed(level.getSeed());
        var random = level.random;
        VoidTerrain.Spire own = VoidTerrain.spireHolding(player.position(), seed);
        for (int attempt = 0; attempt < 10; attempt++) {
            double a = random.nextDouble() * Math.PI * 2;
            double d = 20 + random.nextDouble() * 12;
            double x = player.getX() + Math.cos(a) * d, z = player.getZ() + Math.sin(a) * d;
            // The player's own spire sets the height when there is one. Otherwise the spire
            // nearest the candidate spot does.
            VoidTerrain.Spire s = own != null ? own : VoidTerrain.nearestSpire(x, z, seed);
            // y runs from top − 1 to top + 11.
            double y = s.top() - 1 + random.nextDouble() * 12; // just above the crest
            BlockPos pos = BlockPos.containing(x, y, z);
            if (!level.isPositionEntityTicking(pos)) continue;
            if (Voidkin.groundBelow(level, pos, 8)) continue; // open sky only, no ground close below
            // The body's box, grown by one block each way, must be free of collision here and of
            // current blocks on the next line.
            if (!level.noCollision(type.getDimensions().makeBoundingBox(x, y, z).inflate(1))) continue;
            if (currentIn(level, type.getDimensions().makeBoundingBox(x, y, z).inflate(1))) continue; // clear of currents
            if (put(level, type, new Vec3(x, y, z), how)) return true;
        }
        return false;
    }

    /** True when the box holds any current block. */
    private static boolean currentIn(ServerLevel level, AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (level.getBlockState(pos).getBlock() instanceof VoidCurrentBlock) return true;
        }
        return false;
    }

    // --- the ground ----------------------------------------------------------------------

    /** Sturdy ground that is no current or threshold, with two blocks of open, dry room above. */
    static boolean standable(ServerLevel level, BlockPos pos) {
        BlockPos below = pos.below();
        BlockState ground = level.getBlockState(below);
        if (!ground.isFaceSturdy(level, below, Direction.UP)) return false;
        if (ground.getBlock() instanceof VoidCurrentBlock || ground.getBlock() instanceof ThresholdBlock) return false;
        for (int dy = 0; dy < 2; dy++) {
            BlockState state = level.getBlockState(pos.above(dy));
            // pos and the block above it must both be free of collision, fluid (waterlogged blocks
            // included) and current.
            if (!state.getCollisionShape(level, pos.above(dy)).isEmpty()) return false;
            if (!state.getFluidState().isEmpty() || state.getBlock() instanceof VoidCurrentBlock) return false;
        }
        return true;
    }

    /** The shared ending: a ticking spot away from any gate, no player within the clearance,
     *  room for the body and a valid spawn position — then one comes in, facing a random
     *  way, and its road is counted. */
    private static boolean put(ServerLevel level, EntityType<? extends Mob> type, Vec3 feet, String how) {
        return put(level, type, feet, how, CLEAR);
    }

    private static boolean put(ServerLevel level, EntityType<? extends Mob> type, Vec3 feet, String how, double clear) {
        BlockPos pos = BlockPos.containing(feet);
        if (!level.isPositionEntityTicking(pos)) return false;
        if (Voidkin.gateNear(level, feet)) return false;
        if (level.getNearestPlayer(feet.x, feet.y, feet.z, clear, false) != null) return false;
        Mob mob = type.create(level);
        if (mob == null) return false;
        // Moving first puts the mob's bounding box at the spot, which the collision check below
        // reads.
        mob.moveTo(feet.x, feet.y, feet.z, level.random.nextFloat() * 360.0f, 0.0f);
        // A mob that is never added is discarded so it leaves nothing behind.
        if (!level.noCollision(mob, mob.getBoundingBox()) || !EventHooks.checkSpawnPosition(mob, level, MobSpawnType.NATURAL)) {
            mob.discard();
            return false;
        }
        // Finalizing runs before the add. A failed add leaves the road uncounted.
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos), MobSpawnType.NATURAL, null);
        if (!level.addFreshEntity(mob)) return false;
        synchronized (HOW) { HOW.merge(BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath() + " " + how, 1, Integer::sum); }
        return true;
    }

    // --- the console face ----------------------------------------------------------------

    /** The arrivals so far, by kind and road — both of the turn and of bring:
     *  "hourmantis current" → 3, and so on. */
    static Map<String, Integer> how() { synchronized (HOW) { return new TreeMap<>(HOW); } }

    static void resetHow() { synchronized (HOW) { HOW.clear(); } }

    /** Try to bring one by a chosen road on demand, and say how it went. */
    static String bring(ServerLevel level, ServerPlayer player, EntityType<? extends Mob> type, String way) {
        String key = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath() + " " + way;
        // bring passes its own way as the road, so its arrivals count under the same keys as the
        // turn's. It skips the cap, the gate check at the player and the kite and Pendulum limits.
        int before = HOW.getOrDefault(key, 0);
        boolean came = switch (way) {
            case "current" -> byCurrent(level, player, type, way);
            case "summit" -> onSummit(level, player, type, way);
            case "air" -> inAir(level, player, type, way);
            default -> false;
        };
        if (!came) return "none came " + way + " (no spot found that's running, clear of everyone and roomy)";
        // The mob taken as the one that came is the highest entity id of that type within 112
        // blocks of the player.
        Mob mob = level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(112),
                m -> m.getType() == type).stream().max(Comparator.comparingInt(m -> m.getId())).orElse(null);
        return "one came " + way + (mob == null ? "" : " at " + mob.blockPosition().toShortString())
                + " (" + (HOW.getOrDefault(key, 0) - before) + ")";
    }

    /** Makes this player's next turn due now. */
    static void hurry(ServerPlayer player) {
        // The turn itself waits for the next check, up to 19 ticks later.
        NEXT.put(player.getUUID(), player.serverLevel().getGameTime());
    }

    /** Ticks until this player's next turn; -1 before first sight. */
    static long nextIn(ServerPlayer player) {
        Long next = NEXT.get(player.getUUID());
        // Zero or below means the turn is due and waits for the next check.
        return next == null ? -1 : next - player.serverLevel().getGameTime();
    }

    /** Any one of a kind within reach, or null when there is none. */
    @Nullable
    static Mob near(ServerLevel level, Vec3 at, Class<? extends Mob> kind, double range) {
        // The box is a cube reaching range each way from the block holding at, so its corners
        // reach past range. The first entity listed is returned, not the nearest.
        List<? extends Mob> inReach = level.getEntitiesOfClass(kind,
                new AABB(BlockPos.containing(at)).inflate(range));
        return inReach.isEmpty() ? null : inReach.get(0);
    }
}
