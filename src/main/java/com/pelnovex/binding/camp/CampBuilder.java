package com.pelnovex.binding.camp;

import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.cult.CultEntities;
import com.pelnovex.binding.cult.CultistEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Places cult-camp blocks and entities relative to an origin and a rotation, clipped to a
 * placement window.
 */
final class CampBuilder {
	final WorldGenLevel level;
	final RandomSource random;

	/**
	 * True when building into a live level, false inside worldgen. Decides how blocks whose shape
	 * depends on their neighbours are fixed up afterwards.
	 */
	final boolean live;

	final Rotation rotation;
	private final BoundingBox window;
	/**
	 * World coordinates of the origin block. Every local position is turned about this block and
	 * then offset from it.
	 */
	private final int ox, oy, oz;

	/** Neighbour-shaped blocks placed while live, fixed up in one pass at the end (see finish()). */
	private final List<BlockPos> reshape;

	CampBuilder(WorldGenLevel level, RandomSource random, boolean live, BlockPos floor, Rotation rotation, BoundingBox window) {
		this(level, random, live, floor, rotation, window, new ArrayList<>());
	}

	private CampBuilder(WorldGenLevel level, RandomSource random, boolean live, BlockPos floor, Rotation rotation, BoundingBox window, List<BlockPos> reshape) {
		this.level = level;
		this.random = random;
		this.live = live;
		this.rotation = rotation;
		this.window = window;
		this.reshape = reshape;
		this.ox = floor.getX();
		this.oy = floor.getY();
		this.oz = floor.getZ();
	}

	/** A local position turned by the rotation and moved to the origin. */
	BlockPos pos(int x, int y, int z) {
		// This turns about the local block (0,0,0). Under CLOCKWISE_90, local (1,0,0) lands at
		// origin + (0,0,1).
		return new BlockPos(x, y, z).rotate(rotation).offset(ox, oy, oz);
	}

	/**
	 * A builder whose origin is the given local position and whose rotation is turned further by the
	 * given facing. It shares this builder's window and reshape list.
	 */
	CampBuilder part(int x, int y, int z, Direction facing) {
		// The rotations compose, and the origin moves to the turned local position. Placements
		// made through the part are reshaped by this builder's finish().
		return new CampBuilder(level, random, live, pos(x, y, z), rotation.getRotated(CampDesign.facing(facing)), window, reshape);
	}

	/** A point relative to the origin, rotated about the centre of the origin block. */
	Vec3 point(double x, double y, double z) {
		// This turns about the block centre, so it agrees with pos(). Under CLOCKWISE_90, local
		// (1.5, y, 0.5) gives world (ox+0.5, oy+y, oz+1.5), the centre of the block that
		// pos(1,0,0) returns.
		double dx = x - 0.5;
		double dz = z - 0.5;
		double rx, rz;
		switch (rotation) {
			case CLOCKWISE_90 -> { rx = -dz; rz = dx; }
			case CLOCKWISE_180 -> { rx = -dx; rz = -dz; }
			case COUNTERCLOCKWISE_90 -> { rx = dz; rz = -dx; }
			default -> { rx = dx; rz = dz; }
		}
		return new Vec3(ox + 0.5 + rx, oy + y, oz + 0.5 + rz);
	}

	/** A local facing turned by the builder's rotation. */
	Direction dir(Direction local) {
		return rotation.rotate(local);
	}

	/** A local yaw turned by the builder's rotation and wrapped. */
	float yaw(float local) {
		// The turn is in degrees and matches dir(). For example, local 135 under CLOCKWISE_180 is
		// 315, which wraps to -45.
		double turn = switch (rotation) {
			case CLOCKWISE_90 -> 90.0;
			case CLOCKWISE_180 -> 180.0;
			case COUNTERCLOCKWISE_90 -> 270.0;
			case NONE -> 0.0;
		};
		return Mth.wrapDegrees(local + (float) turn);
	}

	boolean inWindow(BlockPos pos) {
		return window.isInside(pos);
	}

	/** The builder's origin. */
	BlockPos floor() {
		return new BlockPos(ox, oy, oz);
	}

	/** Reads a block; anything outside the placement window counts as air. */
	BlockState get(int x, int y, int z) {
		BlockPos pos = pos(x, y, z);
		// Reads outside the window never reach the level.
		return inWindow(pos) ? level.getBlockState(pos) : Blocks.AIR.defaultBlockState();
	}

	/** Places a block at a local position, rotating its state with the builder. */
	void set(int x, int y, int z, BlockState state) {
		// The state is turned with the position. Callers pass facings in local space.
		setWorld(pos(x, y, z), state.rotate(rotation));
	}

	/** Places a block only where the current block can be replaced. */
	void soft(int x, int y, int z, BlockState state) {
		BlockPos pos = pos(x, y, z);
		// Only blocks that report canBeReplaced are overwritten, so existing solid blocks stay.
		if (inWindow(pos) && level.getBlockState(pos).canBeReplaced()) {
			setWorld(pos, state.rotate(rotation));
		}
	}

	/** Sets one block to air. */
	void air(int x, int y, int z) {
		set(x, y, z, Blocks.AIR.defaultBlockState());
	}

	/** Places a block whose orientation is already in world space. */
	void setWorld(BlockPos pos, BlockState state) {
		if (!inWindow(pos)) {
			return;
		}
		// Neighbours are not notified. The shape fix-up below makes up for that on blocks that
		// join their neighbours.
		level.setBlock(pos, state, Block.UPDATE_CLIENTS);
		Block block = state.getBlock();
		// Blocks whose shape joins their neighbours are reshaped later: in finish() when live,
		// by the chunk's post-processing during worldgen.
		if (block instanceof CrossCollisionBlock || block instanceof WallBlock || block instanceof StairBlock || block instanceof FenceGateBlock) {
			if (live) {
				// immutable() stops later changes to a mutable caller position from altering the
				// stored entry.
				reshape.add(pos.immutable());
			} else {
				level.getChunk(pos).markPosForPostprocessing(pos);
			}
		}
	}

	// --- things placement alone does not do ---

	void candles(int x, int y, int z, Block candle, int count) {
		// CANDLES accepts only 1 to 4, and a value outside that range would throw. Counts are
		// clamped, so 0 becomes 1 and 7 becomes 4.
		soft(x, y, z, candle.defaultBlockState()
				.setValue(CandleBlock.CANDLES, Mth.clamp(count, 1, 4))
				.setValue(CandleBlock.LIT, true));
	}

	void skull(int x, int y, int z, Block skull, int turn) {
		set(x, y, z, skull.defaultBlockState().setValue(SkullBlock.ROTATION, Math.floorMod(turn, 16)));
	}

	void chest(int x, int y, int z, Direction facing, ResourceKey<LootTable> loot, boolean waterlogged) {
		BlockPos pos = pos(x, y, z);
		// setWorld skips positions outside the window without saying so. This early return keeps
		// the loot table from landing on a block entity this call did not place.
		if (!inWindow(pos)) {
			return;
		}
		// The facing is turned once by dir(), and setWorld does not turn it again.
		setWorld(pos, Blocks.CHEST.defaultBlockState()
				.setValue(ChestBlock.FACING, dir(facing))
				.setValue(ChestBlock.WATERLOGGED, waterlogged));
		// The chest must be placed first, so its block entity exists to take the loot table.
		RandomizableContainer.setBlockEntityLootTable(level, random, pos, loot);
	}

	void barrel(int x, int y, int z, Direction facing, ResourceKey<LootTable> loot) {
		BlockPos pos = pos(x, y, z);
		if (!inWindow(pos)) {
			return;
		}
		setWorld(pos, Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, dir(facing)));
		RandomizableContainer.setBlockEntityLootTable(level, random, pos, loot);
	}

	/** Base colour plus repeating (pattern key, colour) pairs. */
	void wallBanner(int x, int y, int z, Direction facing, DyeColor base, Object... patterns) {
		set(x, y, z, WallBannerBlockFor.of(base).defaultBlockState().setValue(WallBannerBlock.FACING, facing));
		// The block must already be set, or there is no banner block entity to paint.
		paintBanner(pos(x, y, z), base, patterns);
	}

	private void paintBanner(BlockPos pos, DyeColor base, Object... patterns) {
		// The banner may be absent when the position lies outside the window.
		if (!inWindow(pos) || !(level.getBlockEntity(pos) instanceof BannerBlockEntity banner)) {
			return;
		}
		HolderLookup.RegistryLookup<BannerPattern> lookup = level.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN);
		BannerPatternLayers.Builder layers = new BannerPatternLayers.Builder();
		// Arguments are read in (ResourceKey<BannerPattern>, DyeColor) pairs, and an unpaired last
		// element is ignored. A wrong type throws ClassCastException. An unregistered key throws
		// from getOrThrow.
		for (int i = 0; i + 1 < patterns.length; i += 2) {
			Holder<BannerPattern> pattern = lookup.getOrThrow((ResourceKey<BannerPattern>) patterns[i]);
			layers.add(pattern, (DyeColor) patterns[i + 1]);
		}
		// The stack only carries the pattern layers. The base colour comes from the argument, not
		// the item.
		ItemStack stack = new ItemStack(Items.WHITE_BANNER);
		stack.set(DataComponents.BANNER_PATTERNS, layers.build());
		banner.fromItem(stack, base);
	}

	void itemFrame(int x, int y, int z, Direction facing, ItemStack stack, boolean invisible) {
		BlockPos pos = pos(x, y, z);
		if (!inWindow(pos)) {
			return;
		}
		ItemFrame frame = new ItemFrame(level.getLevel(), pos, dir(facing));
		// Silence covers setItem, so adding the item plays no sound.
		frame.setSilent(true);
		frame.setItem(stack, false);
		frame.setSilent(false);
		frame.setInvisible(invisible);
		level.addFreshEntity(frame);
	}

	// --- the people of it ---

	@Nullable
	CultistEntity cultist(Cult cult, boolean priest, double x, double y, double z, float yaw, BlockPos home, int radius) {
		return spawn(CultEntities.of(cult, priest), x, y, z, yaw, mob -> CampEvents.bindToCamp(mob, home, radius));
	}

	/** Spawns a persistent structure mob; the per-entity setup runs after finalising the spawn. */
	@Nullable
	<T extends Mob> T spawn(EntityType<T> type, double x, double y, double z, float yaw, Consumer<T> setup) {
		Vec3 at = point(x, y, z);
		BlockPos block = BlockPos.containing(at);
		// Returns null when the spawn point is outside the window or the entity type creates
		// nothing.
		if (!inWindow(block)) {
			return null;
		}
		T mob = type.create(level.getLevel());
		if (mob == null) {
			return null;
		}
		float facing = yaw(yaw);
		mob.moveTo(at.x, at.y, at.z, facing, 0.0f);
		mob.setYHeadRot(facing);
		mob.setYBodyRot(facing);
		// Structure mobs must not despawn.
		mob.setPersistenceRequired();
		EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(block), MobSpawnType.STRUCTURE, null);
		// Setup runs after finalising, so it has the final say over anything finalizeMobSpawn set.
		setup.accept(mob);
		// Passengers added during finalising are spawned as well.
		level.addFreshEntityWithPassengers(mob);
		return mob;
	}

	/**
	 * Reshapes the neighbour-dependent blocks placed while live and schedules a water tick for
	 * the waterlogged ones.
	 */
	void finish() {
		for (BlockPos pos : reshape) {
			BlockState state = level.getBlockState(pos);
			BlockState shaped = Block.updateFromNeighbourShapes(state, level, pos);
			if (shaped != state) {
				// The shape is already resolved, so neighbour shape updates are skipped.
				level.setBlock(pos, shaped, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
			}
			if (shaped.hasProperty(BlockStateProperties.WATERLOGGED) && shaped.getValue(BlockStateProperties.WATERLOGGED)) {
				// Placement alone schedules no fluid tick, so water in these blocks would
				// otherwise not flow.
				level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
			}
		}
		// Clearing stops a second finish() from repeating work. Parts share this list, so their
		// entries are cleared too.
		reshape.clear();
	}

	private static final class WallBannerBlockFor {
		static Block of(DyeColor colour) {
			return switch (colour) {
				case WHITE -> Blocks.WHITE_WALL_BANNER;
				case ORANGE -> Blocks.ORANGE_WALL_BANNER;
				case MAGENTA -> Blocks.MAGENTA_WALL_BANNER;
				case LIGHT_BLUE -> Blocks.LIGHT_BLUE_WALL_BANNER;
				case YELLOW -> Blocks.YELLOW_WALL_BANNER;
				case LIME -> Blocks.LIME_WALL_BANNER;
				case PINK -> Blocks.PINK_WALL_BANNER;
				case GRAY -> Blocks.GRAY_WALL_BANNER;
				case LIGHT_GRAY -> Blocks.LIGHT_GRAY_WALL_BANNER;
				case CYAN -> Blocks.CYAN_WALL_BANNER;
				case PURPLE -> Blocks.PURPLE_WALL_BANNER;
				case BLUE -> Blocks.BLUE_WALL_BANNER;
				case BROWN -> Blocks.BROWN_WALL_BANNER;
				case GREEN -> Blocks.GREEN_WALL_BANNER;
				case RED -> Blocks.RED_WALL_BANNER;
				case BLACK -> Blocks.BLACK_WALL_BANNER;
			};
		}
	}
}
