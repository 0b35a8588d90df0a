package com.pelnovex.binding.lantern;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Server-side light blocks that follow players carrying a lit lantern: one near the
 * bearer and one ahead of them as a guide.
 */
public final class LanternLight {

	private LanternLight() {
	}

	// light levels for the held, carried and guiding lights
	public static final int HELD = 15;
	public static final int CARRIED = 12;
	public static final int AHEAD = 14;

	/** Block update flags used when setting a light block. */
	public static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

	// ticks a light stays put when its target is only one block off
	private static final int SETTLE = 10;

	// ticks the guiding light waits between moves
	private static final int AHEAD_REST = 6;

	// per dimension and block, the brightness each keeper wants there; the block stays lit
	// until the last of them lets go
	private static final Map<ResourceKey<Level>, Map<BlockPos, Map<UUID, Integer>>> WANTED = new HashMap<>();

	/**
	 * One light per key: owner is the player's id for both the held and the guiding light, and
	 * movedAt is the game time of the last move, checked against SETTLE and rest.
	 */
	private record Shed(UUID owner, ResourceKey<Level> level, BlockPos pos, int brightness,
			long movedAt) {
	}

	// the guiding light is tracked under a key derived from the player's id
	private static UUID aheadKey(UUID id) {
		// Flipping every high bit always gives a key different from the player's own id, so both
		// lights can sit side by side in SHED and in a block's keeper map.
		return new UUID(~id.getMostSignificantBits(),
				id.getLeastSignificantBits() ^ 0x4c616e7465726eL); // "Lantern"
	}

	// number of light block changes made
	private static long changes;

	/** Whether any keeper wants this block lit. */
	public static boolean wanted(Level level, BlockPos pos) {
		Map<BlockPos, Map<UUID, Integer>> here = WANTED.get(level.dimension());
		return here != null && here.containsKey(pos);
	}

	/** How many blocks are wanted lit. */
	public static int lit() {
		// Counts blocks, not keepers: a block held by two lights counts once.
		return WANTED.values().stream().mapToInt(Map::size).sum();
	}

	/** How many light block changes have been made. */
	public static long changes() {
		return changes;
	}

	@Nullable
	public static BlockPos where(ServerPlayer player) {
		return where(player, player.getUUID());
	}

	/** Where this player's guiding light stands, if one is standing. */
	@Nullable
	public static BlockPos whereAhead(ServerPlayer player) {
		return where(player, aheadKey(player.getUUID()));
	}

	@Nullable
	private static BlockPos where(ServerPlayer player, UUID key) {
		Shed shed = SHED.get(key);
		// A light tracked in another dimension reports null here.
		return shed != null && shed.level() == player.level().dimension() ? shed.pos() : null;
	}

	/**
	 * Keep this player's light near their eyes, or put it out when the brightness is zero
	 * or less.
	 */
	public static void follow(ServerPlayer player, int brightness) {
		BlockPos eyes = BlockPos.containing(player.getEyePosition());
		// Rest 0: the held light moves as soon as it is two or more blocks off, or one block off
		// once SETTLE ticks have passed since its last move.
		keep(player, player.getUUID(), brightness, eyes, 0, () -> spot(player, player.serverLevel(), eyes));
	}

	/**
	 * Keep the guiding light on {@code step}, or put it out when there is no step or no
	 * brightness.
	 */
	public static void ahead(ServerPlayer player, @Nullable BlockPos step, int brightness) {
		if (step == null || brightness <= 0) {
			// Zero brightness takes the put-out branch of keep, where the position and spotter go
			// unused.
			keep(player, aheadKey(player.getUUID()), 0, player.blockPosition(), 0, () -> null);
			return;
		}
		ServerLevel level = player.serverLevel();
		BlockPos over = step.above();
		keep(player, aheadKey(player.getUUID()), brightness, step, AHEAD_REST,
				() -> fits(level, step) ? step : fits(level, over) ? over : null);
	}

	/**
	 * Place, move or put out one light. {@code near} is where it belongs, {@code spotter}
	 * picks the block to light, and {@code rest} is how many ticks the light waits between
	 * moves.
	 */
	private static void keep(ServerPlayer player, UUID key, int brightness, BlockPos near,
			int rest, Supplier<BlockPos> spotter) {
		Shed shed = SHED.get(key);
		if (brightness <= 0) {
			if (shed != null)
				drop(player.server, key);
			return;
		}
		ServerLevel level = player.serverLevel();
		if (shed != null && shed.level() != level.dimension()) {
			drop(player.server, key); // changed dimension
			shed = null;
		}
		long now = level.getGameTime();

		// A light may stay only while its block is loaded and still ours; otherwise a new spot is
		// picked.
		if (shed != null && level.isLoaded(shed.pos()) && ours(level.getBlockState(shed.pos()))) {
			int far = far(shed.pos(), near);
			// With rest 6 and a move at tick 100, a light two or more blocks off waits until tick
			// 106, and one block off until tick 110.
			if (far == 0 // exactly where we should be: nothing to do but keep the brightness right
					|| (far == 1 && now - shed.movedAt() < SETTLE) // one block off and recently moved
					|| now - shed.movedAt() < rest) { // not yet our turn
				// The record changes only if the block took the new brightness.
				if (shed.brightness() != brightness
						&& light(level, shed.pos(), key, brightness))
					SHED.put(key, new Shed(shed.owner(), shed.level(), shed.pos(), brightness, shed.movedAt()));
				return;
			}
		}

		// find a new spot
		BlockPos spot = spotter.get();
		if (spot == null) {
			// nowhere to go: drop the light once it lags too far behind
			if (shed != null && far(shed.pos(), near) > 2)
				drop(player.server, key);
			return;
		}
		// Fails only when the block is neither ours nor free; the old light then stays where it
		// is.
		if (!light(level, spot, key, brightness))
			return; // spot not free

		// release the old block only once the new one is lit
		if (shed != null && !shed.pos().equals(spot))
			release(level, shed.pos(), key);
		// The owner is always the player's id, so forgetAbsent also finds guiding lights.
		SHED.put(key, new Shed(player.getUUID(), level.dimension(), spot.immutable(), brightness, now));
	}

	/**
	 * Keyed by the player's id for the held light and by aheadKey for the guiding light.
	 */
	private static final Map<UUID, Shed> SHED = new HashMap<>();

	/** Let go of both lights at once. */
	public static void clear(MinecraftServer server, UUID id) {
		drop(server, id);
		drop(server, aheadKey(id));
	}

	private static void drop(MinecraftServer server, UUID key) {
		// Removed first, so a second drop for the same key does nothing.
		Shed shed = SHED.remove(key);
		if (shed == null)
			return;
		ServerLevel level = server.getLevel(shed.level());
		if (level != null)
			release(level, shed.pos(), key);
		else { // level not available: just forget the block
			// This removes the whole block entry, including other keepers' brightness.
			Map<BlockPos, Map<UUID, Integer>> here = WANTED.get(shed.level());
			if (here != null)
				here.remove(shed.pos());
		}
	}

	/** Put out every loaded light block and forget all lights. */
	public static void clearAll(MinecraftServer server) {
		for (var e : WANTED.entrySet()) {
			ServerLevel level = server.getLevel(e.getKey());
			if (level == null)
				continue;
			for (BlockPos pos : e.getValue().keySet()) {
				// blocks in unloaded chunks are left as they are
				if (!level.isLoaded(pos))
					continue;
				BlockState state = level.getBlockState(pos);
				if (ours(state))
					LanternLightBlock.goOut(level, pos, state);
			}
		}
		// Unloaded blocks are forgotten here even though they may still be lit.
		WANTED.clear();
		SHED.clear();
	}

	/** Where the held light should go: the eyes, then the feet, then above the eyes. */
	@Nullable
	private static BlockPos spot(ServerPlayer player, ServerLevel level, BlockPos eyes) {
		if (fits(level, eyes))
			return eyes;

		BlockPos feet = player.blockPosition();
		// Skips testing the same block twice when feet and eyes coincide.
		if (!feet.equals(eyes) && fits(level, feet))
			return feet;

		BlockPos over = eyes.above();
		return fits(level, over) ? over : null;
	}

	// where a light may stand: a loaded block that is ours already, air, or a water source
	private static boolean fits(ServerLevel level, BlockPos pos) {
		if (!level.isInWorldBounds(pos) || !level.isLoaded(pos))
			return false;
		BlockState state = level.getBlockState(pos);
		return ours(state) || free(state);
	}

	// air or a water source
	private static boolean free(BlockState state) {
		// && binds tighter than ||: air, or water that is a source.
		return state.isAir() || state.is(Blocks.WATER) && state.getFluidState().isSource();
	}

	// one of our light blocks
	private static boolean ours(BlockState state) {
		return state.is(LanternBlocks.LANTERN_LIGHT.get());
	}

	// chebyshev: how many whole blocks apart two positions sit, so zero means the same block
	private static int far(BlockPos a, BlockPos b) {
		// For example, (0,0,0) and (2,1,-1) are 2 apart.
		return Math.max(Math.abs(a.getX() - b.getX()),
				Math.max(Math.abs(a.getY() - b.getY()), Math.abs(a.getZ() - b.getZ())));
	}

	// record this keeper's brightness here and light the block as bright as the brightest
	// keeper wants; false if the block is taken by something else
	private static boolean light(ServerLevel level, BlockPos pos, UUID id, int brightness) {
		BlockState state = level.getBlockState(pos);
		boolean ours = ours(state);
		if (!ours && !free(state))
			return false;

		// An immutable key, so a mutable position passed in can't change a stored key.
		Map<UUID, Integer> who = WANTED.computeIfAbsent(level.dimension(), k -> new HashMap<>())
				.computeIfAbsent(pos.immutable(), k -> new HashMap<>());
		who.put(id, brightness);
		// The map has just gained an entry, so orElse is not reached; keepers wanting 12 and 14
		// light the block at 14.
		int want = who.values().stream().mapToInt(Integer::intValue).max().orElse(brightness);

		// An existing light keeps its waterlogged state; a free block holds a fluid only when it
		// is a water source.
		boolean water = ours ? state.getValue(LanternLightBlock.WATERLOGGED) : !state.getFluidState().isEmpty();
		BlockState lit = ((LanternLightBlock) LanternBlocks.LANTERN_LIGHT.get()).lit(want, water);
		// Unchanged blocks are not rewritten, so changes counts only real writes.
		if (!lit.equals(state)) {
			level.setBlock(pos, lit, FLAGS);
			changes++;
		}
		return true;
	}

	private static void release(ServerLevel level, BlockPos pos, UUID id) {
		Map<BlockPos, Map<UUID, Integer>> here = WANTED.get(level.dimension());
		if (here == null)
			return;
		Map<UUID, Integer> who = here.get(pos);
		if (who == null)
			return;
		who.remove(id);
		if (!level.isLoaded(pos)) {
			// the block can't be touched; only the bookkeeping is updated
			if (who.isEmpty())
				here.remove(pos);
			return;
		}

		BlockState state = level.getBlockState(pos);
		if (who.isEmpty()) {
			here.remove(pos);
			if (ours(state)) {
				LanternLightBlock.goOut(level, pos, state);
				changes++;
			}
		} else if (ours(state)) { // another keeper still holds it: dim to the brightest of them
			// Keepers at 15 and 12: when the 15 lets go, the block dims to 12.
			int want = who.values().stream().mapToInt(Integer::intValue).max().orElse(1);
			if (state.getValue(LanternLightBlock.LEVEL) != want) {
				level.setBlock(pos, state.setValue(LanternLightBlock.LEVEL, want), LanternLight.FLAGS);
				changes++;
			}
		}
	}

	/** Forget the lights of players who are no longer online. */
	public static void forgetAbsent(MinecraftServer server) {
		// The iterator's own remove is used so the map can shrink while it is walked.
		Iterator<Map.Entry<UUID, Shed>> it = SHED.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Shed> e = it.next();
			Shed shed = e.getValue();
			if (server.getPlayerList().getPlayer(shed.owner()) != null)
				continue;
			it.remove();
			ServerLevel level = server.getLevel(shed.level());
			if (level != null)
				release(level, shed.pos(), e.getKey());
		}
	}
}
