package com.pelnovex.binding.cult.great.grafter;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.camp.CampData;
import com.pelnovex.binding.cult.Cult;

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
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The night-spawner: a Grafter may turn up near a grove of the Flesh-Wed close to a player.
 *
 * <p>Reachable by the periodic look ({@link #tick}), by {@link #comeFor}, which sets one down near a
 * given player, and by {@link #trySpawn} with {@code forced}. Every refusal is reported as a string
 * saying which condition failed.</p>
 */
public final class GrafterSpawner {

	private GrafterSpawner() {
	}

	/** Ticks between looks for each player. */
	private static final int LOOK_EVERY = 600;

	/** One look in this many tries a spawn. */
	private static final int CHANCE = 20;

	/** A natural spawn needs a grove within this of the player. */
	private static final int CAMP_NEAR = 128;

	/** How far out from the grove a Grafter sets down, and how near a player and a bed it refuses to be. */
	private static final double RING_IN = 20.0;
	private static final double RING_OUT = 40.0;
	private static final double CLEAR_OF_PLAYERS = 20.0;
	private static final double APART = 160.0;
	private static final double NO_BEDS = 24.0;

	/** A grove spawn sets down within this of the player. */
	private static final double FROM_PLAYER = 100.0;

	/** At most this many great ones at once. */
	private static final int MOST = 2;

	/** The game time at which each player is next looked in on. */
	private static final Map<UUID, Long> NEXT_LOOK = new HashMap<>();

	static void tick(MinecraftServer server) {
		ServerLevel level = server.overworld();
		long now = level.getGameTime();
		// The look runs once every 20 ticks, and only while monsters may spawn and the
		// mob-spawning rule is on.
		if (now % 20 != 0 || !server.isSpawningMonsters()
				|| !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
			return;
		}
		for (ServerPlayer player : level.players()) {
			long next = NEXT_LOOK.computeIfAbsent(player.getUUID(),
					id -> now + level.random.nextInt(LOOK_EVERY)); // staggered so players aren't all looked at on the same tick
			if (now < next) {
				continue;
			}
			// The next look is booked before the chance roll, so a failed roll still waits
			// LOOK_EVERY. At 1 in 20 per look, a player sees a spawn attempt about every 20 × 600
			// = 12000 ticks.
			NEXT_LOOK.put(player.getUUID(), now + LOOK_EVERY);
			if (level.random.nextInt(CHANCE) != 0) {
				continue;
			}
			String why = trySpawn(level, player, false);
			// Only success strings begin with "a Grafter", so only spawns are logged.
			if (why.startsWith("a Grafter")) {
				BindingMod.LOGGER.info("[grafter] {} (for {})", why, player.getGameProfile().getName());
			}
		}
	}

	/** Night, as the sky reckons it: day time {@code 13000..23000}. */
	public static boolean night(Level level) {
		// For example, day time 37000 gives 13000, which counts as night.
		long time = level.getDayTime() % 24000;
		return time >= 13000 && time < 23000;
	}

	/**
	 * Look in on {@code player} — or, {@code forced}, skip the night, player-state, population and
	 * clearance checks. The return is either the spawn ("a Grafter at … by the grove at …") or the
	 * condition it couldn't pass.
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
		BlockPos grove = CampData.get(level).nearest(player.blockPosition(), Cult.FLESH_WED);
		// A forced try accepts a grove up to 2000 blocks away instead of CAMP_NEAR (128).
		double goodReach = forced ? 2000.0 : CAMP_NEAR;
		if (grove == null || grove.distSqr(player.blockPosition()) > goodReach * goodReach) {
			return "no grove of the Flesh-Wed known within " + (int) goodReach;
		}
		// The ring around the grove has to come within FROM_PLAYER of the player.
		double off = Math.sqrt(grove.distSqr(player.blockPosition()));
		// The nearest point of the ring lies off − RING_OUT from the player. With off = 150 that
		// is 110, more than 100, so the try is refused. A grove must be within 140.
		if (off - RING_OUT > FROM_PLAYER) {
			return "the grove at " + grove.toShortString() + " is " + (int) off
					+ " blocks off: come within " + (int) (FROM_PLAYER + RING_OUT) + " of it";
		}
		// The population count is taken only after the cheaper grove checks pass.
		if (!forced && GrafterEntity.countGreats(level) >= MOST) {
			return MOST + " great ones walk already";
		}
		RandomSource random = level.random;
		for (int tries = 0; tries < 20; tries++) {
			double angle = random.nextDouble() * Math.PI * 2;
			// The distance from the grove is uniform between RING_IN and RING_OUT (20 to 40).
			double spread = RING_IN + random.nextDouble() * (RING_OUT - RING_IN);
			Vec3 at = ground(level, Vec3.atBottomCenterOf(grove)
					.add(Math.cos(angle) * spread, 0, Math.sin(angle) * spread));
			// The spot has to be within FROM_PLAYER of the player.
			if (at == null || at.distanceToSqr(player.position()) > FROM_PLAYER * FROM_PLAYER || !standable(level, at)) {
				continue;
			}
			if (!forced && (nearPlayer(level, at) || nearBed(level, at))) {
				continue;
			}
			// A great one near a candidate spot ends the whole try instead of moving on to the
			// next spot.
			if (!forced && greatNear(level, at)) {
				return "a great one is near already";
			}
			GrafterEntity grafter = spawnAt(level, at, grove, null);
			if (grafter == null) {
				return "couldn't set it down";
			}
			return "a Grafter at " + BlockPos.containing(at).toShortString()
					+ " by the grove at " + grove.toShortString()
					+ " with " + grafter.attendants().size() + " attendants";
		}
		// All 20 candidate spots failed.
		return "no open ground round the grove at " + grove.toShortString();
	}

	/**
	 * Set a Grafter down 32–48 blocks from {@code player}, holding a grudge against them. Still checks
	 * peaceful, the population, a great one near, standable ground, and clearance from players and beds.
	 * Homed at {@code camp}, or at the spot itself if none is given. The return reads like {@link #trySpawn}'s.
	 */
	public static String comeFor(ServerLevel level, ServerPlayer player,
			@Nullable BlockPos camp) {
		// The player must be in this very level, since spots are measured from their position.
		if (level.dimension() != Level.OVERWORLD || player.level() != level) {
			return "not in the overworld";
		}
		if (level.getDifficulty() == Difficulty.PEACEFUL) {
			return "peaceful";
		}
		if (GrafterEntity.countGreats(level) >= MOST) {
			return MOST + " great ones walk already";
		}
		// Here the great-one check is made once, around the player, not at each spot.
		if (greatNear(level, player.position())) {
			return "a great one is near already";
		}
		RandomSource random = level.random;
		for (int tries = 0; tries < 24; tries++) {
			double angle = random.nextDouble() * Math.PI * 2;
			// The distance from the player is uniform between 32 and 48 blocks. That is always
			// beyond CLEAR_OF_PLAYERS of the target player themselves.
			double spread = 32.0 + random.nextDouble() * 16.0;
			Vec3 at = ground(level, player.position().add(Math.cos(angle) * spread, 0, Math.sin(angle) * spread));
			// Unlike trySpawn, the clearance from players and beds always applies here.
			if (at == null || !standable(level, at) || nearPlayer(level, at) || nearBed(level, at)) {
				continue;
			}
			// Keep it within 24 blocks of the player's height.
			if (Math.abs(at.y - player.getY()) > 24.0) {
				continue;
			}
			GrafterEntity grafter = spawnAt(level, at,
					camp != null ? camp : BlockPos.containing(at), player.getUUID());
			if (grafter == null) {
				return "couldn't set it down";
			}
			return "a Grafter at " + BlockPos.containing(at).toShortString() + " come for "
					+ player.getGameProfile().getName();
		}
		return "no open ground round " + player.getGameProfile().getName();
	}

	/** Place one at {@code at}, homed at {@code camp} (or the spot itself), with attendants. {@code grudge} may be null. */
	@Nullable
	public static GrafterEntity spawnAt(ServerLevel level, Vec3 at, @Nullable BlockPos camp, @Nullable UUID grudge) {
		// create can return null, and then nothing is spawned.
		GrafterEntity grafter = GrafterEntities.GRAFTER.get().create(level);
		if (grafter == null) {
			return null;
		}
		grafter.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360, 0);
		// The mob is finalized as an EVENT spawn with no spawn group data. Home, grudge and
		// nightborn are set after this.
		EventHooks.finalizeMobSpawn(grafter, level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
				MobSpawnType.EVENT, null);
		grafter.setHome(camp != null ? camp : BlockPos.containing(at));
		grafter.setGrudge(grudge);
		grafter.setNightborn(true);
		// Attendants are brought only once the Grafter itself is in the world.
		if (!level.addFreshEntity(grafter)) {
			return null;
		}
		// Attendants scale with the company nearby: two to four.
		int company = GrafterEntity.companyNear(level, at, 64.0);
		GrafterEntity.bringAttendants(level, grafter,
				Math.min(4, 2 + Math.max(0, company - 1) / 2));
		return grafter;
	}

	/** The surface of the column at {@code at}, or null if it isn't loaded. */
	@Nullable
	private static Vec3 ground(ServerLevel level, Vec3 at) {
		BlockPos column = BlockPos.containing(at);
		if (!level.isLoaded(column)) {
			return null;
		}
		// The heightmap gives the first y above the top motion-blocking block, ignoring leaves, so
		// a canopy doesn't lift the spot.
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
		return new Vec3(column.getX() + 0.5, y, column.getZ() + 0.5);
	}

	/** In an entity-ticking chunk, on a sturdy dry floor, with room and no liquid for the Grafter. */
	private static boolean standable(ServerLevel level, Vec3 at) {
		BlockPos pos = BlockPos.containing(at);
		// The spot must be entity-ticking, so the spawned Grafter actually ticks.
		if (!level.isLoaded(pos) || !level.isPositionEntityTicking(pos)) {
			return false;
		}
		BlockState below = level.getBlockState(pos.below());
		// The floor needs a sturdy top face and no fluid, which rules out waterlogged blocks.
		if (!below.isFaceSturdy(level, pos.below(), Direction.UP) || !below.getFluidState().isEmpty()) {
			return false;
		}
		var box = GrafterEntities.GRAFTER.get().getSpawnAABB(at.x, at.y, at.z);
		return level.noCollision(box) && !level.containsAnyLiquid(box);
	}

	private static boolean nearPlayer(ServerLevel level, Vec3 at) {
		// Spectators don't count as players nearby.
		for (ServerPlayer player : level.players()) {
			if (!player.isSpectator() && player.position().distanceToSqr(at) < CLEAR_OF_PLAYERS * CLEAR_OF_PLAYERS) {
				return true;
			}
		}
		return false;
	}

	/** Is there a home (bed) point of interest within {@link #NO_BEDS}? */
	private static boolean nearBed(ServerLevel level, Vec3 at) {
		// The radius is cast to 24. Occupancy ANY counts claimed and free homes alike.
		return level.getPoiManager().getCountInRange(
				poi -> poi.is(PoiTypes.HOME), BlockPos.containing(at), (int) NO_BEDS,
				PoiManager.Occupancy.ANY) > 0L;
	}

	/** Is a living great one within {@link #APART} of {@code at}? */
	static boolean greatNear(ServerLevel level, Vec3 at) {
		// The box is a cheap prefilter: ±160 horizontally and ±128 vertically. The exact check
		// below is the 160-block distance.
		var box = new AABB(at, at).inflate(APART, 128, APART);
		for (var e : level.getEntities((Entity) null, box,
				other -> other.isAlive() && other.getType().is(GrafterEntity.GREATS))) {
			if (e.position().distanceToSqr(at) <= APART * APART) {
				return true;
			}
		}
		return false;
	}

	static void clear() {
		// Forgetting the schedule means each player's next look is staggered afresh.
		NEXT_LOOK.clear();
	}
}
