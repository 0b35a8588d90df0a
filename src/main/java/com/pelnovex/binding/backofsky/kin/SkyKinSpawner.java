package com.pelnovex.binding.backofsky.kin;

import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.backofsky.WhorlLayout;
import com.pelnovex.binding.backofsky.WhorlSpawns;
import com.pelnovex.binding.openeye.OpenEye;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * When the Sky Kin fall. Players in the realm are grouped by distance; each group shares a timer,
 * and when it runs out a starwretch drops near a random member of the group.
 */
public final class SkyKinSpawner {

	private SkyKinSpawner() {}

	/**
	 * Both bounds are in ticks at 20 per second: 1200 to 1800 ticks, a 60 to 90 second window.
	 */
	public static final int EVERY_MIN = 20 * 60;
	public static final int EVERY_MAX = 20 * 90;
	/** Natural cap: this many starwretches for every player in the group. */
	public static final int PER_PLAYER = 2;
	/** A welter marker places nothing while this many welters are already nearby. */
	public static final int WELTERS_NEAR = 3;
	/** What counts as the group being up here together. */
	public static final double GROUP = 48;
	/** Leaps land this close-ish. */
	public static final double NEAR = 8;
	public static final double FAR = 20;
	private static final double FORECOURT_HALF = 15;

	/**
	 * Absolute game time of each player's next arrival, keyed by UUID. Entries are only dropped by
	 * forgetAll.
	 */
	private static final Map<UUID, Long> NEXT = new HashMap<>();

	/** Wretches that have actually fallen, per whorl copy. */
	static final Map<Integer, Integer> FALLEN = new TreeMap<>();

	static long countingSince;

	/**
	 * The welter marker below uses its own literals of 48 blocks and 3 welters.
	 */
	static void init() {
		WhorlSpawns.register("chanter_balcony", (level, copy, cell, facing, rand) -> {
			SkyKin.chanter(level, Vec3.atBottomCenterOf(cell), cell, facing, null);
		});
		// A welter hanging on the air at its marker, kept at home there.
		WhorlSpawns.register("welter_air", (level, copy, atCell, facing, rand) -> {
			var c = Vec3.atCenterOf(atCell);
			// Already three welters around here: place nothing.
			if (level.getEntitiesOfClass(WelterEntity.class,
					new AABB(c, c).inflate(48)).size() >= 3) return;
			var w = SkyKinEntities.WELTER.get().create(level);
			if (w == null) return;
			w.moveTo(c.x, c.y - 0.7f, c.z, facing, 0);
			w.setHome(c.subtract(0, 0.7f, 0));
			EventHooks.finalizeMobSpawn(w, level,
					level.getCurrentDifficultyAt(atCell), MobSpawnType.STRUCTURE, null);
			w.setPersistenceRequired();
			level.addFreshEntity(w);
		});

		OpenEye.addKin(
				"binding:starwretch", 6, true);
		OpenEye.addKin(
				"binding:welter", 3, true);
	}

	/**
	 * Runs once a second, only in the realm and never on peaceful.
	 */
	static void onLevelTick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level) || !BackOfSky.isRealm(level)) return;
		if (level.getGameTime() % 20 != 7) return;
		if (level.getDifficulty() == Difficulty.PEACEFUL) return;

		long now = level.getGameTime();
		var players = new ArrayList<ServerPlayer>();
		for (var p : level.players()) {
			if (!p.isSpectator() && p.isAlive()) players.add(p);
		}

		// Groups are greedy: each ungrouped player gathers everyone still ungrouped within GROUP
		// of them. Two members can be up to twice GROUP apart, and the grouping depends on list
		// order.
		var done = new ArrayList<ServerPlayer>();
		for (var p : players) {
			if (done.contains(p)) continue;
			var group = new ArrayList<ServerPlayer>();
			for (var other : players) {
				if (!done.contains(other) && other.distanceTo(p) <= GROUP) group.add(other);
			}
			done.addAll(group);

			// Shared 60-90s window: the group's next arrival is the soonest anyone in it was owed -
			// strays fallen behind never wait out a window apiece, and a rebased clock is pulled in.
			long due = Long.MAX_VALUE;
			for (var q : group) {
				var next = NEXT.get(q.getUUID());
				// A missing timer, or one further out than any normal window, gets a fresh 30 to
				// 60 second first delay.
				if (next == null || next - now > EVERY_MAX) NEXT.put(q.getUUID(), next = now + first(level.random));
				due = Math.min(due, next);
			}
			if (now < due) continue;
			// The whole group is rescheduled before the cap and landing checks, so a crowded group
			// or a failed landing still waits a full window.
			long next = now + EVERY_MIN + level.random.nextInt(EVERY_MAX - EVERY_MIN + 1);
			for (var q : group) NEXT.put(q.getUUID(), next);

			var under = group.get(level.random.nextInt(group.size()));
			// Shared natural cap: the group carries PER_PLAYER starwretches apiece and no more -
			// the cap binds as a group, not per head.
			if (crowded(level, group)) continue;
			Vec3 land = findLanding(level, under.position(), level.random);
			if (land != null) fall(level, land);
		}
	}

	// The first arrival comes sooner than later: 30-60s.
	private static long first(RandomSource random) {
		// 600 + [0, 600) gives 600 to 1199 ticks.
		return EVERY_MIN / 2 + random.nextInt(EVERY_MIN / 2);
	}

	/**
	 * The search box is the union of every member's box grown by GROUP. A group of 3 is full at 6
	 * starwretches.
	 */
	private static boolean crowded(ServerLevel level, List<ServerPlayer> group) {
		AABB box = null;
		for (var p : group) box = box == null ? p.getBoundingBox().inflate(GROUP)
				: box.minmax(p.getBoundingBox().inflate(GROUP));
		return level.getEntitiesOfClass(StarwretchEntity.class, box).size() >= PER_PLAYER * group.size();
	}

	@Nullable
	public static Vec3 findLanding(ServerLevel level, Vec3 near, RandomSource random) {
		// Up to 12 tries on a ring NEAR to FAR blocks out, probing down 24 blocks from 8 above the
		// player. Returns null if every try fails.
		for (int attempt = 0; attempt < 12; attempt++) {
			double a = random.nextDouble() * Math.PI * 2;
			double r = NEAR + random.nextDouble() * (FAR - NEAR);
			var top = new Vec3(near.x + Math.cos(a) * r, near.y + 8, near.z + Math.sin(a) * r);
			var land = StarwretchEntity.groundUnder(level, top, 24);
			if (land == null || offLimits(land)) continue;
			// Only where the air above is clear for the fall.
			if (!openAbove(level, land)) continue;
			return land;
		}
		return null;
	}

	/**
	 * No landings near the centre of a whorl copy below y 126, nor in the forecourt strip
	 * in front of it.
	 */
	private static boolean offLimits(Vec3 at) {
		int copy = WhorlLayout.copyAt(BlockPos.containing(at));
		// A negative copy means the spot is in no whorl copy, so nothing there is off limits.
		if (copy < 0) return false;
		var c = WhorlLayout.centre(copy);
		// Measured from the middle of the centre block. The first check is a circle of radius 50.
		double dx = at.x - c.getX() - 0.5, dz = at.z - c.getZ() - 0.5;
		if (dx * dx + dz * dz < 50 * 50 && at.y < 126) return true;
		// The forecourt strip, below y 76.
		if (Math.abs(dx) < FORECOURT_HALF && dz > 44
				&& dz < 72 && at.y < 76) return true;
		return false;
	}

	/** Clears all timers and fall counts. */
	static void forgetAll() {
		NEXT.clear();
		synchronized (FALLEN) { FALLEN.clear(); }
		countingSince = 0;
	}

	/**
	 * Checks from two blocks above the landing, up 24 blocks or to build height. Blocks with an
	 * empty collision shape count as open.
	 */
	private static boolean openAbove(ServerLevel level, Vec3 land) {
		var p = BlockPos.containing(land).above(2).mutable();
		for (int i = 0; i < 24 && p.getY() < level.getMaxBuildHeight(); i++, p.move(0, 1, 0)) {
			if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return false;
		}
		return true;
	}

	/**
	 * Returns null if the entity cannot be created. The fall is counted under whatever copyAt
	 * returns, including a negative value outside any copy.
	 */
	public static @Nullable StarwretchEntity fall(ServerLevel level, Vec3 land) {
		var wretch = SkyKinEntities.STARWRETCH.get().create(level);
		if (wretch == null) return null;
		wretch.moveTo(land.x, land.y, land.z, level.random.nextFloat() * 360, 0);
		EventHooks.finalizeMobSpawn(
				wretch, level, level.getCurrentDifficultyAt(BlockPos.containing(land)),
				MobSpawnType.MOB_SUMMONED, null);
		wretch.fallOnto(land);
		level.addFreshEntity(wretch);
		// Count falls per whorl copy.
		int copy = WhorlLayout.copyAt(BlockPos.containing(land));
		synchronized (FALLEN) { FALLEN.merge(copy, 1, Integer::sum); }
		return wretch;
	}
}
