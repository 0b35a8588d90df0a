package com.pelnovex.binding.unwoken.great.carillon;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.backofsky.WhorlSpawns;
import com.pelnovex.binding.unwoken.UnwokenEye;
import com.pelnovex.binding.unwoken.great.GuardianPost;
import com.pelnovex.binding.unwoken.great.dreamherd.DreamherdSpawner;
import com.pelnovex.binding.unwoken.well.Wells;

import java.util.HashMap;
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
 * Where a Carillon walks: at night, now and then for each player, asleep on a ring round the
 * player's nearest Well, walking its round there until it is woken or fades at dawn; and as the
 * guardian of a Loft copy, set down at its post.
 */
public final class CarillonSpawner {

    private CarillonSpawner() {}

    /** Every this many ticks (30 s) each player is looked at. */
    private static final int LOOK_EVERY = 600;
    /** 1 in this per look. */
    private static final int CHANCE = 60;
    /** How near the player the Well must be. */
    private static final int NEAR_WELL = 128;
    /** The ring round the Well it is set down on, and the round it walks. */
    private static final double RING_IN = 22.0, RING_OUT = 28.0;
    private static final int ROUND = 26;
    /** How far from a player the spot must be, and from another great one. */
    private static final double CLEAR_OF_PLAYERS = 18.0, APART = 160.0;
    /** Most great ones walking at once. */
    private static final int MOST = 2;

    /** Per player: the tick their next look falls due. */
    private static final Map<UUID, Long> NEXT_LOOK = new HashMap<>();

    static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        if (now % 20 != 0 || level.isDay() || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            long next = NEXT_LOOK.computeIfAbsent(player.getUUID(), id -> now + level.random.nextInt(LOOK_EVERY));
            if (now < next) continue;
            // The next look is due whatever comes of this one.
            NEXT_LOOK.put(player.getUUID(), now + LOOK_EVERY);
            if (level.random.nextInt(CHANCE) != 0) continue;
            String what = tryAt(level, player, false);
            if (what.startsWith("a Carillon")) {
                BindingMod.LOGGER.info("[carillon] {} (for {})", what, player.getGameProfile().getName());
            }
        }
    }

    /**
     * Tries to set a Carillon down asleep by {@code player}'s nearest Well. When forced, the night,
     * the quiet, the player's state, the spacing and the count are waived. Returns what happened,
     * in words.
     */
    public static String tryAt(ServerLevel level, ServerPlayer player, boolean forced) {
        if (level.dimension() != Level.OVERWORLD) return "not in the overworld";
        if (level.getDifficulty() == Difficulty.PEACEFUL) return "peaceful";
        if (!forced) {
            if (level.isDay()) return "not night";
            if (UnwokenEye.open(level)) return "not a quiet night (the Eye is open)";
            if (player.isSpectator() || player.isCreative()) return "creative or spectating";
        }
        Wells.Nearest nearest = Wells.nearestSoFar(level, player.getBlockX(), player.getBlockZ(),
                forced ? 2000 : NEAR_WELL, forced ? 6 : 1);
        BlockPos well = nearest.well();
        if (well == null) {
            return nearest.unsure() ? "the nearest Well isn't known yet (being worked out)"
                    : "no Well within " + (forced ? 2000 : NEAR_WELL);
        }
        if (!forced && greats(level) >= MOST) return MOST + " great ones walk already";

        RandomSource random = level.random;
        Vec3 mouth = Vec3.atBottomCenterOf(well);
        for (int tries = 0; tries < 16; tries++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double r = RING_IN + random.nextDouble() * (RING_OUT - RING_IN);
            BlockPos column = BlockPos.containing(mouth.x + Math.sin(a) * r, mouth.y, mouth.z + Math.cos(a) * r);
            if (!level.isLoaded(column)) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
            Vec3 at = new Vec3(column.getX() + 0.5, y, column.getZ() + 0.5);
            if (!standable(level, at)) continue;
            if (!forced && nearPlayer(level, at)) continue;
            if (!forced && greatNear(level, at)) return "a great one is near already";
            CarillonEntity carillon = place(level, well, at);
            if (carillon == null) return "couldn't set it down";
            return "a Carillon at " + carillon.blockPosition().toShortString()
                    + ", asleep by the Well at " + well.toShortString();
        }
        return "no open ground round the Well at " + well.toShortString();
    }

    /**
     * Sets a nightborn Carillon down asleep at {@code at}, facing the Well at {@code mouth} and
     * walking its round; null if it couldn't be created or added.
     */
    @Nullable
    public static CarillonEntity place(ServerLevel level, BlockPos mouth, Vec3 at) {
        CarillonEntity carillon = CarillonEntities.CARILLON.get().create(level);
        if (carillon == null) return null;
        Vec3 to = Vec3.atBottomCenterOf(mouth).subtract(at);
        float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        carillon.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        carillon.setYBodyRot(yaw);
        carillon.setYHeadRot(yaw);
        EventHooks.finalizeMobSpawn(carillon, level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.EVENT, null);
        carillon.setHome(mouth, ROUND);
        carillon.setWell(mouth);
        // Come of the night, it goes with the dawn.
        carillon.setNightborn(true);
        return level.addFreshEntity(carillon) ? carillon : null;
    }

    /** Sets a Carillon down as the guardian of a Loft copy, at its post. */
    public static void guardian(ServerLevel realm, int copy, BlockPos at, float facing, RandomSource random) {
        int g = WhorlSpawns.guardianOf(WhorlSpawns.GUARDIAN_CARILLON);
        CarillonEntity carillon = GuardianPost.setDown(realm, copy, g, at, facing,
                CarillonEntities.CARILLON.get().create(realm), e -> e.guard(new GuardianPost(copy, g, at, facing)));
        if (carillon == null) return;
        BindingMod.LOGGER.info("[carillon] set down in the Loft of copy {} at {}, its guardian", copy, at.toShortString());
    }

    /** Solid, dry ground under, and five blocks free above it (the Carillon is four and a half tall). */
    private static boolean standable(ServerLevel level, Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        if (!level.isLoaded(pos) || !level.isPositionEntityTicking(pos)) return false;
        BlockState below = level.getBlockState(pos.below());
        if (!below.isFaceSturdy(level, pos.below(), Direction.UP) || !below.getFluidState().isEmpty()) return false;
        AABB box = CarillonEntities.CARILLON.get().getSpawnAABB(at.x, at.y, at.z);
        return level.noCollision(box) && !level.containsAnyLiquid(box);
    }

    private static boolean nearPlayer(ServerLevel level, Vec3 at) {
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.position().distanceToSqr(at) < CLEAR_OF_PLAYERS * CLEAR_OF_PLAYERS) {
                return true;
            }
        }
        return false;
    }

    private static boolean greatNear(ServerLevel level, Vec3 at) {
        AABB box = new AABB(at, at).inflate(APART, 128, APART);
        for (Entity e : level.getEntities((Entity) null, box,
                candidate -> candidate.isAlive() && candidate.getType().is(DreamherdSpawner.GREATS))) {
            if (e.position().distanceToSqr(at) <= APART * APART) return true;
        }
        return false;
    }

    private static int greats(ServerLevel level) {
        int n = 0;
        for (Entity e : level.getAllEntities()) {
            if (e.isAlive() && e.getType().is(DreamherdSpawner.GREATS)) n++;
        }
        return n;
    }

    /** Forgets when each player is next looked at. */
    static void clear() {
        NEXT_LOOK.clear();
    }
}
