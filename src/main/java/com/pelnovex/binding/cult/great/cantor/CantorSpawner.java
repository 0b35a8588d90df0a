package com.pelnovex.binding.cult.great.cantor;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.camp.CampData;
import com.pelnovex.binding.cult.Cult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Sets Cantors down near shrines of the Drowned Choir: a night look per player, now and then, on a dark and
 * hostile night, plus the direct calls for setting one down at a shrine or sending one after a player.
 */
public final class CantorSpawner {
    private CantorSpawner() {}

    /** the great ones of the cults, counted against each other */
    public static final TagKey<EntityType<?>> GREATS = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("binding", "cult_greats"));

    /** how often the look happens, and the odds of it finding a shrine -- low on purpose */
    private static final int LOOK_EVERY = 600;
    /**
     * One look in CHANCE rolls a win; with a look every 600 ticks, that is about one win per 14400
     * ticks for each player.
     */
    private static final int CHANCE = 24;
    private static final int NEAR_CAMP = 128;
    /** no new one while another walks within this */
    private static final int ALONE = 160;
    /**
     * Unforced calls refuse once this many great ones are alive in the level.
     */
    private static final int ON_SERVER = 2;
    /** how far off the shrine it comes down */
    private static final double FROM = 22, TO = 40;
    /** how far off the player it comes down instead, when it comes for one */
    private static final double GRUDGE_FROM = 40, GRUDGE_TO = 60;
    /** the place itself has no bed in this much */
    private static final int NO_BED = 24;
    /**
     * The number of candidate spots per call; the first 16 keep to the player's side of the
     * shrine.
     */
    private static final int TRIES = 36;

    /**
     * The wanted spot comes first, then spots 3 blocks out along each horizontal axis.
     */
    private static final int[][] AROUND = {{0, 0}, {3, 0}, {-3, 0}, {0, 3}, {0, -3}};

    /** the shrine never summons one a player can already see coming out of the dark */
    private static final double NO_PLAYER = 20;

    /** a spot by the shrine must still be within this of the player */
    private static final double NEAR_PLAYER = 112;

    /**
     * Game time of each player's next look. Entries are removed only by clear().
     */
    private static final Map<UUID, Long> NEXT_LOOK = new HashMap<>();

    /**
     * Looks only at the overworld and acts only on every 20th tick, so a look due at some tick
     * happens on the first multiple of 20 at or after it.
     */
    static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        if (now % 20 != 0 || level.getDifficulty() == Difficulty.PEACEFUL || level.isDay()
                || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            // A player seen for the first time waits 300 to 899 ticks, which spreads out the first
            // looks of players who join together.
            long next = NEXT_LOOK.computeIfAbsent(player.getUUID(), id -> now + 300 + level.random.nextInt(600));
            if (now < next) {
                continue;
            }
            // Rescheduled before the roll, so a lost roll also waits the full LOOK_EVERY.
            NEXT_LOOK.put(player.getUUID(), now + LOOK_EVERY);
            if (level.random.nextInt(CHANCE) == 0) {
                String what = tryEncounter(level, player, false);
                // Only successes are logged; every refusal string starts with something else.
                if (what.startsWith("a Cantor")) {
                    BindingMod.LOGGER.info("[cantor] night look for {}: {}", player.getGameProfile().getName(), what);
                }
            }
        }
    }

    /**
     * The whole summoning, shared by the night's look and by forced calls (which skip the night, game rule,
     * game mode and cap checks). Every answer is the thing itself -- "a Cantor at x,y,z wandering round the
     * shrine" -- or the reason it would not.
     */
    public static String tryEncounter(ServerLevel level, ServerPlayer player, boolean forced) {
        // Forced calls can pass any level, so the dimension is checked here as well.
        if (level.dimension() != Level.OVERWORLD) return "not in the overworld";
        if (!forced) {
            if (level.isDay() || level.getDifficulty() == Difficulty.PEACEFUL) return "not a night for it";
            if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return "mob spawning is off (doMobSpawning)";
            if (player.isSpectator() || player.isCreative()) return "creative or spectating";
        }
        BlockPos camp = CampData.get(level).nearest(player.blockPosition(), Cult.DROWNED);
        // Compares squared distances: 128 * 128 = 16384.
        if (camp == null || camp.distSqr(player.blockPosition()) > (double) NEAR_CAMP * NEAR_CAMP) {
            return "no shrine of the Drowned Choir within " + NEAR_CAMP;
        }
        return setDown(level, player, camp, forced);
    }

    private static List<Vec3> greats(ServerLevel level) {
        List<Vec3> at = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            if (e.isAlive() && e.getType().is(GREATS)) at.add(e.position());
        }
        return at;
    }

    /**
     * Put one down wandering round the altar, FROM to TO out, first on the player's side of it and then
     * anywhere. No player within NO_PLAYER, no other great one within ALONE, no bed near the place. Every
     * refusal is counted and reported if no spot is found.
     */
    public static String setDown(ServerLevel level, ServerPlayer player, BlockPos camp, boolean forced) {
        // A forced call gets an empty list, so it skips both the cap and the ALONE test in
        // spotNear.
        List<Vec3> greats = forced ? List.of() : greats(level);
        if (!forced) {
            if (greats.stream().anyMatch(g -> g.distanceToSqr(player.position()) < (double) ALONE * ALONE)) {
                return "a great one of the cults is already near";
            }
            if (greats.size() >= ON_SERVER) return greats.size() + " great ones of the cults walk already";
        }
        Vec3 altar = Vec3.atBottomCenterOf(camp);
        RandomSource random = level.random;
        // atan2(dx, dz) pairs with sin for x and cos for z below, so an angle equal to bearing
        // points from the altar straight at the player.
        double bearing = Math.atan2(player.getX() - altar.x, player.getZ() - altar.z);
        // Slot 0 stays unused; reasonAgainst's -1 means the spot fits and is never counted.
        int[] why = new int[9]; // 1 not loaded, 2 no dry footing, 3 no room, 4 under a roof, 5 a bed near, 6 a player near, 7 another great near, 8 too far from the player
        Vec3 at = null;
        for (int tries = 0; tries < TRIES && at == null; tries++) {
            // The first 16 tries stay within 60 degrees either side of the player's bearing; the
            // other 20 can go any direction.
            double a = bearing + (random.nextDouble() - 0.5) * Math.toRadians(tries < 16 ? 120 : 360);
            double r = FROM + random.nextDouble() * (TO - FROM);
            Vec3 want = altar.add(Math.sin(a) * r, 0, Math.cos(a) * r);
            // Counted and skipped before any block is looked at.
            if (want.subtract(player.position()).horizontalDistance() > NEAR_PLAYER) { why[8]++; continue; }
            at = spotNear(level, want, altar, greats, why);
        }
        if (at == null) return describeFailure(why);
        CantorEntity c = spawn(level, at, camp, null);
        if (c == null) return "couldn't set it down";
        BindingMod.LOGGER.info("[cantor] set down at {} by the shrine at {} ({} blocks), near {}",
                BlockPos.containing(at).toShortString(), camp.toShortString(),
                (int) at.subtract(altar).horizontalDistance(), player.getGameProfile().getName());
        return "a Cantor at " + BlockPos.containing(at).toShortString() + " wandering round the shrine at " + camp.toShortString();
    }

    /**
     * Put one down coming for a named player wherever they are now, GRUDGE_FROM to GRUDGE_TO off them in any
     * direction, bound to the shrine it came from.
     */
    public static String comeFor(ServerLevel level, ServerPlayer player, BlockPos camp, boolean forced) {
        List<Vec3> greats = forced ? List.of() : greats(level);
        if (!forced) {
            if (greats.stream().anyMatch(g -> g.distanceToSqr(player.position()) < (double) ALONE * ALONE)) {
                return "a great one of the cults is already near";
            }
            if (greats.size() >= ON_SERVER) return greats.size() + " great ones of the cults walk already";
        }
        RandomSource random = level.random;
        int[] why = new int[9];
        Vec3 at = null;
        // There is no NEAR_PLAYER limit here, since every spot is already 40 to 60 off the player.
        for (int tries = 0; tries < TRIES && at == null; tries++) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = GRUDGE_FROM + random.nextDouble() * (GRUDGE_TO - GRUDGE_FROM);
            // The player's position is passed to dryGround where setDown passes the altar.
            at = spotNear(level, player.position().add(Math.sin(a) * r, 0, Math.cos(a) * r), player.position(), greats, why);
        }
        if (at == null) return describeFailure(why);
        CantorEntity c = spawn(level, at, camp, player.getUUID());
        if (c == null) return "couldn't set it down";
        BindingMod.LOGGER.info("[cantor] comes for {} (the shrine at {}): set down at {}",
                player.getGameProfile().getName(), camp.toShortString(), BlockPos.containing(at).toShortString());
        return "a Cantor at " + BlockPos.containing(at).toShortString() + " coming for " + player.getGameProfile().getName();
    }

    /** The nearest spot round {@code want} the world will actually hold it, or null on the first real refusal. */
    @Nullable
    private static Vec3 spotNear(ServerLevel level, Vec3 want, Vec3 near, List<Vec3> greats, int[] why) {
        for (int[] off : AROUND) {
            Vec3 spot = CantorEntity.dryGround(level, want.add(off[0], 0, off[1]), near);
            // A null from dryGround counts as no dry footing.
            int reason = spot == null ? 2 : reasonAgainst(level, spot);
            // The great-one distance is tested only once a spot otherwise fits, so reason 7 counts
            // only spots lost to that alone.
            if (reason < 0 && greats.stream().anyMatch(g -> g.distanceToSqr(spot) < (double) ALONE * ALONE)) reason = 7;
            if (reason < 0) return spot;
            why[reason]++;
            // Reasons 2 to 4 move on to the next offset. Reasons 1, 5 and up drop the whole
            // candidate; the bed, player and great-one radii (24, 20, 160) are far wider than a
            // 3-block step.
            if (reason == 1 || reason >= 5) return null;
        }
        return null;
    }

    /**
     * Slot 0 is left out, and the order follows reason codes 1 to 8.
     */
    private static String describeFailure(int[] why) {
        return String.format(
                "no ground to set it down on (tries: %d not loaded, %d no dry footing, %d no room, %d under a roof, %d a bed near, %d a player near, %d too near another great one, %d too far from the player)",
                why[1], why[2], why[3], why[4], why[5], why[6], why[7], why[8]);
    }

    @Nullable
    public static CantorEntity spawn(ServerLevel level, Vec3 at, @Nullable BlockPos camp, @Nullable UUID grudge) {
        CantorEntity c = CantorEntities.CANTOR.get().create(level);
        if (c == null) return null;
        // With no camp it faces a random way. With a camp, atan2(-x, z) gives the yaw facing the
        // shrine, and +90 turns it a quarter away from that.
        float yaw = level.random.nextFloat() * 360;
        if (camp != null) {
            Vec3 to = Vec3.atBottomCenterOf(camp).subtract(at);
            yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z)) + 90;
        }
        c.moveTo(at.x, at.y, at.z, yaw, 0);
        c.setYHeadRot(yaw);
        c.setYBodyRot(yaw);
        // Camp and grudge are set after finalizing and before the entity joins the level.
        EventHooks.finalizeMobSpawn(c, level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.EVENT, null);
        c.setCamp(camp);
        c.setGrudge(grudge);
        // Particles are sent only when the entity was really added.
        if (!level.addFreshEntity(c)) return null;
        level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.3, at.z, 60, 1.0, 0.3, 1.0, 0.3);
        level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, at.x, at.y + 0.3, at.z, 30, 0.8, 0.2, 0.8, 0.1);
        return c;
    }

    /**
     * Why a spot won't do: -1 fits, else 1 not loaded, 2 no dry footing, 3 no room, 4 under a roof, 5 a bed
     * near, 6 a player near. It stands only on dry, sturdy ground, out of any liquid.
     */
    static int reasonAgainst(ServerLevel level, Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        // The spot must be both loaded and entity-ticking; otherwise it counts as not loaded.
        if (!level.isLoaded(pos) || !level.isPositionEntityTicking(pos)) return 1;
        BlockState below = level.getBlockState(pos.below());
        if (!below.isFaceSturdy(level, pos.below(), Direction.UP)) return 2;
        // Fluid in the block below or at the feet also counts as no dry footing.
        if (!below.getFluidState().isEmpty() || !level.getFluidState(pos).isEmpty()) return 2;
        // the body plus a little slack to the sides and above
        AABB box = CantorEntities.CANTOR.get().getSpawnAABB(at.x, at.y, at.z)
                .inflate(0.2, 0, 0.2).expandTowards(0, 0.4, 0);
        if (!level.noCollision(box) || level.containsAnyLiquid(box)) return 3; // blocks, or liquid
        // Sky is checked from 3 blocks above the feet, so cover lower than that is not a roof
        // here; the box test above covers the body's own room.
        if (!level.canSeeSky(pos.above(3))) return 4;
        // Any home point, claimed or not, within NO_BED.
        if (level.getPoiManager().getCountInRange(h -> h.is(PoiTypes.HOME), pos, NO_BED, PoiManager.Occupancy.ANY) > 0) return 5;
        // never in somebody's face
        if (level.getNearestPlayer(at.x, at.y, at.z, NO_PLAYER, false) != null) return 6;
        return -1;
    }

    /**
     * Drops every player's schedule, so each waits a fresh 300 to 899 ticks.
     */
    static void clear() {
        NEXT_LOOK.clear();
    }
}
