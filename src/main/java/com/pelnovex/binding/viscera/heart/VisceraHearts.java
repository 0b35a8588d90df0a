package com.pelnovex.binding.viscera.heart;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.voodoo.Scrying;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/// The provisioning and the hearing of the hearts. Once the grace after arrival has passed and no living heart is
/// within reach of the keeper, a heart is *promised* at a spot some way off; a promised heart is grown into flesh once
/// the keeper comes close enough and the ground around it is loaded. The room's growing is held in [CocoonLevel].
/// A keeper who stands still and crouches hears the nearest living heart.
public final class VisceraHearts {
	/**
	 * Holds the game time of arrival in the keeper's persistent data. When it is absent, provide()
	 * stamps it at its first run, so the grace counts from then.
	 */
	private static final String ARRIVED = "binding_viscera_arrived";
	/// The grace - 2 minutes - before a heart is provided once the keeper has arrived.
	private static final int GRACE = 2400;
	/// How far in blocks a living heart may stand from the keeper for no new one to be promised.
	private static final double REACHABLE = 420.0;
	/// How far from the keeper, in blocks, a heart is promised.
	private static final int GROW_MIN = 150;
	private static final int GROW_MAX = 250;
	/// Closer than this, horizontally, to the keeper, a promised heart's flesh is grown.
	private static final double GROW_WHEN_WITHIN = 176.0;
	/// Ticks of a keeper's stillness before the heart is heard at all - to stop and listen, not merely to pause.
	private static final int LISTEN_AFTER = 40;
	/// Ticks between each further beat heard while the keeper stays still.
	private static final int BEAT_EVERY = 30;
	/// The reach of the hearing. Within it a direction is named; at its far end the keeper is only led onward.
	private static final double HEARING = 480.0;

	/**
	 * Keyed by player UUID. An entry is dropped only by arrived() or forget(), and otherwise stays
	 * between ticks.
	 */
	private static final Map<UUID, Stillness> STILL = new HashMap<>();
	private static final class Stillness {
		double x, y, z;
		int ticks;
	}

	private VisceraHearts() {}

	/// Starts the counting toward providing.
	public static void arrived(ServerPlayer player) {
		player.getPersistentData().putLong(ARRIVED, player.serverLevel().getGameTime());
		STILL.remove(player.getUUID());
	}

	/// Sees to the keeper's listening each tick, to providing every 100 ticks, and to growing promised hearts every 20.
	public static void tick(ServerPlayer player) {
		// A rift is answered before anything else: while one has taken the keeper, nothing else happens to her.
		if (FleshRiftEntity.takeThrough(player))
			return;

		ServerLevel level = player.serverLevel();
		listen(player, level);

		// Offsetting by entity id spreads players over different ticks. Because 100 is a multiple
		// of 20, the else-if skips growing on each providing tick, so growing runs on four of
		// every five 20-tick slots.
		int phase = player.tickCount + player.getId();

		if ((phase % 100) == 0) {
			provide(player, level);
		} else if ((phase % 20) == 0) {
			growPromised(player, level);
		}
	}

	/// Turns the clock back, so that a fresh grace is counted. The ledger is not touched: the promised hearts are the
	/// level's, not the keeper's.
	public static void forget(ServerPlayer player) {
		player.getPersistentData().remove(ARRIVED);

		STILL.remove(player.getUUID());
		FleshRiftEntity.forget(player);
	}

	/// Promises one heart once the grace has passed, if no living heart is within reach of the keeper.
	private static void provide(ServerPlayer player, ServerLevel level) {
		CompoundTag data = player.getPersistentData();
		long now = level.getGameTime();

		if (!data.contains(ARRIVED)) {
			data.putLong(ARRIVED, now);
			return;
		} else if ((now - data.getLong(ARRIVED)) < GRACE || player.isSpectator()) {
			return;
		}

		HeartLedger ledger = HeartLedger.get(level);

		// A heart already near enough needs no other.
		if (ledger.nearestAlive(level, HeartCocoons.seed(level), player.position(), REACHABLE) != null) {
			return;
		}

		promise(player, level, ledger);
	}

	/// Promises one heart at a random heading, between [#GROW_MIN] and [#GROW_MAX] blocks from the keeper, and tells her
	/// so.
	static BlockPos promise(ServerPlayer player, ServerLevel level, HeartLedger ledger) {
		RandomSource random = player.getRandom();

		double angle = random.nextDouble() * Math.PI * 2.0;
		// nextInt(101) gives 0 to 100, so the distance runs 150 to 250 blocks inclusive.
		double distance = GROW_MIN + random.nextInt(GROW_MAX - GROW_MIN + 1);
		// The height is 100 + nextInt(17), which is y 100 to 116.
		BlockPos at = new BlockPos(
				Mth.floor(player.getX() + Math.cos(angle) * distance),
				100 + random.nextInt(17),
				Mth.floor(player.getZ() + Math.sin(angle) * distance));
		ledger.promise(at);

		player.displayClientMessage(Component.translatable("message.binding.heart_grows")
				.withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);

		return at;
	}

	/// Grows into flesh the first promised heart that the keeper is close enough to and whose surroundings are loaded.
	private static void growPromised(ServerPlayer player, ServerLevel level) {
		HeartLedger ledger = HeartLedger.get(level);

		for (BlockPos promise : ledger.promises()) {
			double dx = promise.getX() + 0.5 - player.getX();
			double dz = promise.getZ() + 0.5 - player.getZ();

			// Squared distances are compared to avoid a square root: 176 squared is 30976.
			if (((dx * dx) + (dz * dz)) > (GROW_WHEN_WITHIN * GROW_WHEN_WITHIN)) {
				continue;
			}
			// The promise waits until every chunk around it is loaded.
			int r = 74;

			if (!level.hasChunksAt(promise.getX() - r, promise.getZ() - r, promise.getX() + r, promise.getZ() + r)) {
				continue;
			}

			// At most one promise is grown per call. The others wait for a later run.
			ledger.keep(promise);

			CocoonLevel.growLive(level, CocoonLevel.roomNear(level, promise));

			return;
		}
	}

	/// Counts the ticks the keeper stands still, crouched and on the ground, and lets her hear the heart after
	/// [#LISTEN_AFTER] ticks and every [#BEAT_EVERY] ticks after that.
	private static void listen(ServerPlayer player, ServerLevel level) {
		Stillness still = STILL.computeIfAbsent(player.getUUID(), uuid -> new Stillness());

		// Any axis shifting more than 0.01 blocks since last tick counts as moving.
		boolean moved = (Math.abs(player.getX() - still.x) > 0.01) || (Math.abs(player.getY() - still.y) > 0.01)
				|| (Math.abs(player.getZ() - still.z) > 0.01);
		// The position is stored every tick, so movement is measured from tick to tick, not from
		// the start of the stillness.
		still.x = player.getX();
		still.y = player.getY();
		still.z = player.getZ();

		// Only while crouched on the ground and not moving.
		if (moved || !player.isShiftKeyDown() || !player.onGround() || player.isSpectator()) {
			still.ticks = 0;

			return;
		}

		still.ticks++;

		// Beats fall at still ticks 40, 70, 100 and on every 30 after. A move, release or jump
		// resets the count to 0.
		if (still.ticks < LISTEN_AFTER || (((still.ticks - LISTEN_AFTER) % BEAT_EVERY) != 0)) {
			return;
		}

		// `first` is true only on tick 40, the opening beat of this stillness.
		hear(player, level, still.ticks == LISTEN_AFTER);
	}

	/// Makes the nearest living heart within [#HEARING] known to the keeper: how near it is and in which direction, and,
	/// when near, whether it lies above or below. Only the first beat of a stillness reports that none is heard.
	private static void hear(ServerPlayer player, ServerLevel level, boolean first) {
		HeartLedger.Target heart = HeartLedger.get(level).nearestAlive(level, HeartCocoons.seed(level), player.position(), HEARING);

		if (heart == null) {
			if (first) {
				player.displayClientMessage(Component.translatable("message.binding.heart_listen.none")
						.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
			}

			return;
		}

		Vec3 toward = Vec3.atCenterOf(heart.pos()).subtract(player.getEyePosition());
		double distance = toward.length();
		// How much of the hearing's reach remains at the heart's distance, from 1 right at it to 0 at the edge.
		float nearness = (float) Mth.clamp(1.0 - (distance / HEARING), 0.0, 1.0);
		PacketDistributor.sendToPlayer(player, new HeartListenPayload(heart.pos(), nearness));

		// Measured from eye to heart centre: under 14 is here, under 60 near, under 200 far, and
		// beyond that, up to 480, faint.
		String how = (distance < 14.0) ? "here" : (distance < 60.0) ? "near" : (distance < 200.0) ? "far" : "faint";
		String dir = Scrying.direction(toward);

		if (how.equals("faint")) {
			// At the far reach the keeper is only led by one of the four cardinals.
			dir = cardinal(toward);
		}

		Component way = Component.translatable("message.binding.dir." + dir);
		double across = toward.horizontalDistance();
		// Above or below is only told when near, and only when the heart lies steeply so.
		Component height = !how.equals("near")
			? Component.empty()
			: (((toward.y > 8.0) && (toward.y > (across * 0.4))) ? Component.translatable("message.binding.heart_listen.above")
			: ((toward.y < -8.0) && ((-toward.y) > (across * 0.4))) ? Component.translatable("message.binding.heart_listen.below")
			: Component.empty());

		player.displayClientMessage(Component.translatable("message.binding.heart_listen." + how, way, height)
				.withStyle(ChatFormatting.RED, ChatFormatting.ITALIC), true);

		if (first) {
			ModTriggers.fire(player, "listen_heart");
		}
	}

	/// Which of the four cardinals a heading lies nearest to.
	private static String cardinal(Vec3 d) {
		// When |x| equals |z|, the tie goes to south or north.
		return (Math.abs(d.x) > Math.abs(d.z)) ? ((d.x > 0.0) ? "east" : "west") : ((d.z > 0.0) ? "south" : "north");
	}
}
