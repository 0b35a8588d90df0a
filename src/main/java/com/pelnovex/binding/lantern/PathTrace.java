package com.pelnovex.binding.lantern;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A weighted A* search for a walkable path toward a goal, run a budget of nodes at a time.
 * Block kinds are read once per block for the whole trace.
 */
final class PathTrace {

	/** Most nodes explored before giving up. */
	static final int MAX_STEPS = 1600;
	/** Nodes explored per tick. */
	static final int PER_TICK = 250;
	/** Farthest the search goes from the start, horizontally. */
	static final int WANDER = 48;
	/** Deepest drop off a ledge onto ground. */
	private static final int DROP = 3;
	/** Deepest drop into water. */
	private static final int DROP_WATER = 5;
	/** Blocks of path to keep. */
	static final int KEEP = 48;
	/** Above 1 the search favours heading toward the goal over the shortest path. */
	private static final double GREED = 1.3;

	// what a block is, decided once and kept for the whole trace
	private static final byte UNSEEN = 0;
	private static final byte OPEN = 1;   // nothing to collide with
	private static final byte LOW = 2;    // half a block high or lower
	private static final byte SOLID = 3;
	private static final byte TALL = 4;   // taller than a block, like a fence
	private static final byte WATER = 5;
	private static final byte BAD = 6;    // harmful blocks, other fluids, below the world

	private final ServerLevel level;
	private final BlockPos start;
	private final Vec3 goal;
	private final double near;

	/**
	 * Ordered by f; stale copies stay queued and are skipped by step() once closed.
	 */
	private final PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
	private final Long2ObjectOpenHashMap<Node> nodes = new Long2ObjectOpenHashMap<>();
	/**
	 * A missing key reads as UNSEEN (0), which sends the block to classify.
	 */
	private final Long2ByteOpenHashMap kinds = new Long2ByteOpenHashMap();
	/**
	 * Null chunks are cached as well; containsKey tells them from never-looked-up chunks.
	 */
	private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
	private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
	@Nullable
	private Node best; // the node that came closest to the goal
	@Nullable
	private Node reached; // set once a node gets there
	private int looked;
	private boolean done;

	PathTrace(ServerLevel level, BlockPos start, Vec3 goal, double near) {
		this.level = level;
		this.start = start.immutable();
		this.goal = goal;
		// Never below 1.5, so a goal counts as reached within one and a half blocks horizontally.
		this.near = Math.max(1.5, near);
		kinds.defaultReturnValue(UNSEEN);

		// With no standing spot within three blocks below, the trace is done at once and path() is
		// empty.
		BlockPos from = standingSpot(start);
		if (from == null) {
			done = true;
			return;
		}
		Node first = new Node(from.getX(), from.getY(), from.getZ());
		first.h = dist(first);
		first.f = GREED * first.h;
		nodes.put(BlockPos.asLong(first.x, first.y, first.z), first);
		open.add(first);
		best = first;
	}

	boolean done() {
		return done;
	}

	boolean reached() {
		return reached != null;
	}

	/** @return true once there is nothing left to do: not found in time, or found. */
	boolean step(int budget) {
		// Stale entries use up budget too, though they don't add to looked.
		while (!done && budget-- > 0) {
			Node n = open.poll();
			if (n == null || looked >= MAX_STEPS) {
				done = true;
				break;
			}
			if (n.closed)
				continue; // a stale entry: we got here by a longer road
			n.closed = true;
			looked++;

			// Ranked by distance to the goal, not by cost; path() falls back to it.
			if (n.h < best.h)
				best = n;
			if (there(n)) {
				reached = n;
				done = true;
				break;
			}
			expand(n);
		}
		return done;
	}

	List<BlockPos> path() {
		Node end = reached != null ? reached : best;
		if (end == null)
			return List.of();
		List<BlockPos> way = new ArrayList<>();
		for (Node n = end; n != null; n = n.parent)
			way.add(new BlockPos(n.x, n.y, n.z));
		Collections.reverse(way);
		// A 60-block path keeps its first 48 blocks, counted from the start.
		return way.size() > KEEP ? new ArrayList<>(way.subList(0, KEEP)) : way;
	}

	int looked() {
		return looked;
	}

	private boolean there(Node n) {
		double dx = n.x + 0.5 - goal.x;
		double dz = n.z + 0.5 - goal.z;
		double dy = n.y - goal.y;
		// With near 1.5: within 1.5 horizontally and 3.5 vertically.
		return dx * dx + dz * dz <= near * near && Math.abs(dy) <= near + 2;
	}

	/** Straight-line distance to the goal. */
	private double dist(Node n) {
		double dx = n.x + 0.5 - goal.x;
		double dy = n.y + 0.5 - goal.y;
		double dz = n.z + 0.5 - goal.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	private void expand(Node n) {
		// Each move out of water costs double.
		boolean swimming = kind(n.x, n.y, n.z) == WATER;
		for (int dx = -1; dx <= 1; dx++)
			for (int dz = -1; dz <= 1; dz++) {
				if (dx == 0 && dz == 0)
					continue;
				int x = n.x + dx;
				int z = n.z + dz;
				// Measured from the start, not the parent: the search stays inside a square 97
				// blocks wide.
				if (Math.abs(x - start.getX()) > WANDER || Math.abs(z - start.getZ()) > WANDER)
					continue; // stay within WANDER of the start

				boolean diagonal = dx != 0 && dz != 0;
				if (diagonal && !(body(n.x + dx, n.y, n.z) && body(n.x, n.y, n.z + dz)))
					continue; // no squeezing past two blocks that meet at a corner

				// 1.414 approximates the square root of 2.
				double stepCost = diagonal ? 1.414 : 1.0;
				if (swimming)
					stepCost *= 2;

				if (standable(x, n.y, z)) {
					link(n, x, n.y, z, stepCost);
					continue;
				}
				// step up one block, straight only, with headroom above
				if (standable(x, n.y + 1, z) && passable(n.x, n.y + 2, n.z) && !diagonal) {
					link(n, x, n.y + 1, z, stepCost + 0.6);
					continue;
				}
				// otherwise drop down, if there is room to move in
				if (!body(x, n.y, z))
					continue;
				// stop at anything solid or harmful on the way down
				for (int k = 1; k <= DROP_WATER; k++) {
					int y = n.y - k;
					byte below = kind(x, y, z);
					if (below == BAD || below == SOLID || below == TALL)
						break;
					// Open air: keep falling.
					if (!standable(x, y, z))
						continue;
					// deeper drops only into water
					if (k > DROP && below != WATER)
						break;
					link(n, x, y, z, stepCost + 0.3 * k);
					break;
				}
			}

		// Swimming straight up costs 2.0.
		if (swimming && standable(n.x, n.y + 1, n.z)) // swim up
			link(n, n.x, n.y + 1, n.z, 2.0);
	}

	private void link(Node from, int x, int y, int z, double cost) {
		long key = BlockPos.asLong(x, y, z);
		Node n = nodes.get(key);
		double g = from.g + cost;
		if (n == null) {
			n = new Node(x, y, z);
			n.h = dist(n);
			nodes.put(key, n);
		} else if (n.closed || g >= n.g) {
			return;
		}
		n.g = g;
		n.f = g + GREED * n.h;
		n.parent = from;
		// Queued again rather than moved, so a node can be in the queue more than once.
		open.add(n);
	}

	/** Whether a walker can stand here: something to stand on, room to be in. */
	private boolean standable(int x, int y, int z) {
		byte feet = kind(x, y, z);
		// Water holds the walker up, so only room for the head is needed.
		if (feet == WATER)
			return passable(x, y + 1, z);
		// Standing on a low block reaches into the block two above, so both must be passable.
		if (feet == LOW)
			return passable(x, y + 1, z) && passable(x, y + 2, z);
		if (feet != OPEN || !passable(x, y + 1, z))
			return false;
		// Only solid or low ground holds a walker; tall blocks, water and bad blocks don't.
		byte under = kind(x, y - 1, z);
		return under == SOLID || under == LOW;
	}

	/** Room for a body to pass through, not necessarily to stand in. */
	private boolean body(int x, int y, int z) {
		byte feet = kind(x, y, z);
		return (feet == OPEN || feet == WATER || feet == LOW) && passable(x, y + 1, z);
	}

	private boolean passable(int x, int y, int z) {
		byte k = kind(x, y, z);
		return k == OPEN || k == WATER;
	}

	/** The first standable block at or up to three below the feet — the trace starts there. */
	@Nullable
	private BlockPos standingSpot(BlockPos feet) {
		// Three matches DROP.
		for (int k = 0; k <= 3; k++) {
			if (standable(feet.getX(), feet.getY() - k, feet.getZ()))
				return feet.below(k);
		}
		return null;
	}

	private byte kind(int x, int y, int z) {
		long key = BlockPos.asLong(x, y, z);
		byte k = kinds.get(key);
		if (k != UNSEEN)
			return k;
		k = classify(x, y, z);
		kinds.put(key, k);
		return k;
	}

	private byte classify(int x, int y, int z) {
		// Below the world counts as harmful; above the build height, as open air.
		if (y < level.getMinBuildHeight())
			return BAD;
		if (y >= level.getMaxBuildHeight())
			return OPEN;

		// only chunks that are already loaded are read; anything else counts as solid
		long ck = ChunkPos.asLong(x >> 4, z >> 4);
		LevelChunk chunk = chunks.get(ck);
		if (chunk == null && !chunks.containsKey(ck)) {
			// getChunkNow returns null for an unloaded chunk rather than loading it.
			chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
			chunks.put(ck, chunk);
		}
		if (chunk == null)
			return SOLID;

		cursor.set(x, y, z);
		BlockState state = chunk.getBlockState(cursor);
		FluidState fluid = state.getFluidState();
		if (!fluid.isEmpty() && !fluid.is(FluidTags.WATER))
			return BAD; // any fluid other than water

		if (state.is(BlockTags.FIRE) || state.is(BlockTags.CAMPFIRES) || state.is(Blocks.CACTUS)
				|| state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.POWDER_SNOW)
				|| state.is(Blocks.WITHER_ROSE) || state.is(Blocks.MAGMA_BLOCK)
				|| state.is(Blocks.COBWEB)) {
			return BAD;
		}
		// Checked before the collision shape, so closed doors and gates still count as open.
		if (state.is(BlockTags.DOORS) || state.is(BlockTags.FENCE_GATES))
			return OPEN; // doors and gates count as passable

		VoxelShape shape = state.getCollisionShape(level, cursor);
		if (shape.isEmpty())
			return fluid.isEmpty() ? OPEN : WATER;
		double top = shape.max(Direction.Axis.Y);
		// A slab tops out at 0.5 (LOW), a full block at 1.0 (SOLID), a fence at 1.5 (TALL).
		return top <= 0.5 ? LOW : top > 1.0 ? TALL : SOLID;
	}

	/**
	 * g is the cost so far, h the straight-line distance to the goal, and f is g + GREED * h.
	 */
	private static final class Node {
		final int x, y, z;
		double g, f, h;
		@Nullable
		Node parent;
		boolean closed;

		Node(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}
}
