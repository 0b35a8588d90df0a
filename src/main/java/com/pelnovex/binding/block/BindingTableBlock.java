/*
 * Implements the table block that owns a BindingTableBlockEntity and whose TIER state, 1 to 7,
 * scales its client-side particle display. Using the block on the server passes the tier to
 * TierKnowledge.reveal for a ServerPlayer and then opens a BindingTableMenu bound to the block
 * entity. When a different block replaces the table, it calls BindingStructure.updateActive and
 * drops the entity's fuel. The entity's charge feeds the comparator output and decides whether
 * animateTick shows the tier-layered charged effects or only smoke. Particle positions come from
 * BindingStructure offset lists added to the table's centre: pick chooses an entry and streamFrom
 * draws enchant motes from it.
 */
package com.pelnovex.binding.block;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.binding.TierKnowledge;
import com.pelnovex.binding.menu.BindingTableMenu;
import com.pelnovex.binding.multiblock.BindingStructure;
import com.pelnovex.binding.registry.ModBlockEntities;
import com.pelnovex.binding.registry.ModParticles;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

public class BindingTableBlock extends BaseEntityBlock
{
	/**
	 * Built by simpleCodec from the block properties alone; codec() returns it.
	 */
	public static final MapCodec<BindingTableBlock> CODEC = simpleCodec(BindingTableBlock::new);
	/**
	 * Range 1 to 7, default 1; animateTick adds particle layers at each threshold from 2 to 7.
	 */
	public static final IntegerProperty TIER = IntegerProperty.create("tier", 1, 7);

	/**
	 * Full width and 12 of 16 pixels tall, which is 0.75 of a block; useShapeForLightOcclusion
	 * makes light use this shape too.
	 */
	private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 12, 16);
	private static final Component TITLE = Component.translatable("container.binding.binding_table");
	private static final Vector3f VEIN_RED = new Vector3f(0.85f, 0.12f, 0.16f);
	private static final Vector3f FLESH_HAZE = new Vector3f(0.45f, 0.08f, 0.10f);

	public BindingTableBlock(BlockBehaviour.Properties properties)
	{
		super(properties);
		registerDefaultState(this.stateDefinition.any().setValue(TIER, 1));
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec()
	{
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
	{
		builder.add(TIER);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
	{
		return SHAPE;
	}

	@Override
	protected boolean useShapeForLightOcclusion(BlockState state)
	{
		return true;
	}

	@Override
	protected RenderShape getRenderShape(BlockState state)
	{
		return RenderShape.MODEL;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
	{
		return new BindingTableBlockEntity(pos, state);
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type)
	{
		// The client ticker drives the book animation and the server ticker the table's logic.
		// createTickerHelper gives null when the requested type is not BINDING_TABLE, so the cast
		// never runs on another entity.
		return level.isClientSide
				? createTickerHelper(type, ModBlockEntities.BINDING_TABLE.get(),
						(tickLevel, tickPos, tickState, tickEntity) -> BindingTableBlockEntity.bookAnimationTick(tickLevel, tickPos, tickState, (BindingTableBlockEntity)tickEntity))
				: createTickerHelper(type, ModBlockEntities.BINDING_TABLE.get(),
						(tickLevel, tickPos, tickState, tickEntity) -> BindingTableBlockEntity.serverTick(tickLevel, tickPos, tickState, (BindingTableBlockEntity)tickEntity));
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit)
	{
		// Only the server acts, and it reveals the tier before it opens the menu. A Player that is
		// not a ServerPlayer skips the reveal but still gets the menu.
		if (!level.isClientSide)
		{
			if (player instanceof ServerPlayer serverPlayer)
			{
				TierKnowledge.reveal(serverPlayer, state.getValue(TIER));
			}
			player.openMenu(state.getMenuProvider(level, pos), pos);
		}
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	@Nullable
	@Override
	protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos)
	{
		// No provider is returned without a BindingTableBlockEntity at pos; otherwise the menu
		// gets the live entity plus level access for this position.
		if (!(level.getBlockEntity(pos) instanceof BindingTableBlockEntity table))
		{
			return null;
		}
		return new SimpleMenuProvider(
				(containerId, inventory, player) -> new BindingTableMenu(containerId, inventory, ContainerLevelAccess.create(level, pos), table),
				TITLE);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston)
	{
		// The same-block check skips changes that only alter TIER, so a tier change neither calls
		// updateActive nor drops fuel.
		if (!level.isClientSide && !state.is(newState.getBlock()))
		{
			BindingStructure.updateActive(level, pos, 0);
			if (level.getBlockEntity(pos) instanceof BindingTableBlockEntity table)
			{
				table.dropFuel(level, pos);
			}
		}
		super.onRemove(state, level, pos, newState, movedByPiston);
	}

	@Override
	protected boolean hasAnalogOutputSignal(BlockState state)
	{
		return true;
	}

	@Override
	protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos)
	{
		// Scales the charge by 15/16 and rounds: a charge of 16 gives 15, 8 gives 7.5 rounded to
		// 8, and 0 or a missing entity gives 0.
		return level.getBlockEntity(pos) instanceof BindingTableBlockEntity table
				? Math.round(table.getCharge() * 15.0f / 16.0f)
				: 0;
	}

	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random)
	{
		// Each tier adds to the effects of the tiers below it; BindingStructure offsets are added
		// to cx, cy and cz.
		int tier = state.getValue(TIER);
		double cx = pos.getX() + 0.5D;
		double cy = pos.getY();
		double cz = pos.getZ() + 0.5D;

		// Tier 6 and 7 effects run before the charge check, so an uncharged table still shows them.
		if (tier >= 6)
		{
			fleshTick(level, pos, random);
		}
		if (tier >= 7)
		{
			crownTick(level, pos, random);
		}

		// Only a present entity with charge 0 or less takes this branch and returns early; a
		// missing entity falls through to the charged effects.
		if (level.getBlockEntity(pos) instanceof BindingTableBlockEntity table && table.getCharge() <= 0)
		{
			if (random.nextInt(5) == 0)
			{
				level.addParticle(
						ParticleTypes.SMOKE,
						cx + (random.nextDouble() - 0.5D) * 0.5D,
						cy + 0.8D,
						cz + (random.nextDouble() - 0.5D) * 0.5D,
						0.0D, 0.01D, 0.0D);
			}
			// an uncharged table at tier 5+ still streams from the idols
			if (tier >= 5 && random.nextInt(2) == 0)
			{
				streamFrom(level, pos, pick(BindingStructure.IDOLS, random), random);
			}
			return;
		}

		// one chance of enchant motes per tier
		for (int i = 0; i < tier; i++)
		{
			if (random.nextInt(3) == 0)
			{
				double x = cx + (random.nextDouble() - 0.5D) * 1.2D;
				double z = cz + (random.nextDouble() - 0.5D) * 1.2D;
				level.addParticle(ParticleTypes.ENCHANT, x, cy + 0.4D, z, (cx - x) * 0.3D, 0.9D, (cz - z) * 0.3D);
			}
		}

		// Tier 2+: streams from the runes; tier 3+: from the pylons.
		if (tier >= 2 && random.nextInt(2) == 0)
		{
			streamFrom(level, pos, pick(BindingStructure.RUNES, random), random);
		}
		if (tier >= 3 && random.nextInt(2) == 0)
		{
			streamFrom(level, pos, pick(BindingStructure.PYLONS, random), random);
			// end rod motes above the table
			level.addParticle(
					ParticleTypes.END_ROD,
					cx + (random.nextDouble() - 0.5D) * 0.6D,
					cy + 1.2D,
					cz + (random.nextDouble() - 0.5D) * 0.6D,
					0.0D, 0.03D, 0.0D);
		}

		// Tier 4+: obelisk streams, dust chains between pylons and gold motes around the table.
		if (tier >= 4)
		{
			streamFrom(level, pos, pick(BindingStructure.OBELISKS, random), random);
			// sagging chains between adjacent pylons, walked in ring order
			for (int i = 0; i < 3; i++)
			{
				int side = random.nextInt(4);
				// The order 0, 1, 3, 2 walks PYLONS around the square so that each side pairs
				// neighbours: side 3 joins ring[3] = 2 to ring[0] = 0.
				int[] ring = {0, 1, 3, 2};
				BlockPos a = BindingStructure.PYLONS.get(ring[side]);
				BlockPos b = BindingStructure.PYLONS.get(ring[(side + 1) % 4]);
				double t = random.nextDouble();
				// The point sits t of the way from a to b, 1.4 above the pylon base and lowered by
				// this sag, which is 0 at both ends and 0.35 at t = 0.5.
				double sag = Math.sin(t * Math.PI) * 0.35D;
				level.addParticle(
						new DustParticleOptions(new Vector3f(0.95f, 0.6f, 1.0f), 0.9f),
						cx + a.getX() + (b.getX() - a.getX()) * t,
						cy + a.getY() + 1.4D - sag,
						cz + a.getZ() + (b.getZ() - a.getZ()) * t,
						0.0D, 0.0D, 0.0D);
			}
			// One gold mote per tick, spread plus or minus 1 block around the centre and 1 to 2
			// above the base.
			level.addParticle(
					new DustParticleOptions(new Vector3f(1.0f, 0.72f, 0.3f), 1.2f),
					cx + (random.nextDouble() - 0.5D) * 2.0D,
					cy + 1.0D + random.nextDouble(),
					cz + (random.nextDouble() - 0.5D) * 2.0D,
					0.0D, 0.0D, 0.0D);
		}

		// Tier 5+: idol streams, green motes over the tiles and occasional sculk souls.
		if (tier >= 5)
		{
			// From tier 5 up, an idol stream runs on every charged tick on top of the rolled rune
			// and pylon streams.
			streamFrom(level, pos, pick(BindingStructure.IDOLS, random), random);
			if (random.nextInt(2) == 0)
			{
				BlockPos tile = pick(BindingStructure.TILES, random);
				level.addParticle(
						new DustParticleOptions(new Vector3f(0.35f, 0.9f, 0.45f), 1.0f),
						cx + tile.getX() + (random.nextDouble() - 0.5D),
						cy + tile.getY() + 1.1D,
						cz + tile.getZ() + (random.nextDouble() - 0.5D),
						0.0D, 0.03D, 0.0D);
			}
			if (random.nextInt(6) == 0)
			{
				level.addParticle(
						ParticleTypes.SCULK_SOUL,
						cx + (random.nextDouble() - 0.5D) * 0.8D,
						cy + 1.3D,
						cz + (random.nextDouble() - 0.5D) * 0.8D,
						0.0D, 0.04D, 0.0D);
			}
		}
	}

	// Tier 6: blood drips from the table's edges, red veins run from the heart idols
	// toward the table, and haze rises over the flesh blocks.
	private static void fleshTick(Level level, BlockPos pos, RandomSource random)
	{
		double cx = pos.getX() + 0.5D;
		double cy = pos.getY();
		double cz = pos.getZ() + 0.5D;
		if (random.nextInt(3) == 0)
		{
			// side puts the drip 0.47 from the centre, just inside the half-width of 0.5; along
			// spreads it by plus or minus 0.45; xSide picks whether side applies to x or z, giving
			// four edges.
			double side = random.nextBoolean() ? 0.47D : -0.47D;
			double along = (random.nextDouble() - 0.5D) * 0.9D;
			boolean xSide = random.nextBoolean();
			level.addParticle(
					ModParticles.BLOOD_DRIP.get(),
					cx + (xSide ? side : along), cy + 0.7D, cz + (xSide ? along : side),
					0.0D, 0.0D, 0.0D);
		}
		if (random.nextInt(2) == 0)
		{
			// vein: from near a heart idol inward toward the table, arching upward
			BlockPos heart = pick(BindingStructure.HEART_IDOLS, random);
			double t = random.nextDouble();
			// The vein runs from 0.88 to 0.30 of the heart's horizontal offset as t goes from 0 to
			// 1, arching up by at most 0.30; the heart's Y is ignored. For a heart at (4, 0, 0)
			// and t = 0.5: x = cx + 3.52 + (1.2 - 3.52) * 0.5 = cx + 2.36, and y = cy + 1.08.
			double hx = heart.getX() * 0.88D, hz = heart.getZ() * 0.88D;
			double x = cx + hx + (heart.getX() * 0.30D - hx) * t;
			double z = cz + hz + (heart.getZ() * 0.30D - hz) * t;
			level.addParticle(
					new DustParticleOptions(VEIN_RED, 0.6f),
					x, cy + 0.78D + Math.sin(t * Math.PI) * 0.30D, z,
					0.0D, 0.01D, 0.0D);
		}
		if (random.nextInt(4) == 0)
		{
			BlockPos flesh = pick(BindingStructure.FLESH, random);
			level.addParticle(
					new DustParticleOptions(FLESH_HAZE, 1.0f),
					cx + flesh.getX() + (random.nextDouble() - 0.5D),
					cy + flesh.getY() + 1.05D,
					cz + flesh.getZ() + (random.nextDouble() - 0.5D),
					0.0D, 0.015D, 0.0D);
		}
	}

	// Tier 7: streams from above the spires, gold motes over the crownstone, and
	// coloured motes rising above the table.
	private static final Vector3f CROWN_GOLD = new Vector3f(1.0f, 0.83f, 0.28f);
	private static final Vector3f[] CROWN_MOTES = {
			new Vector3f(1.0f, 0.88f, 0.54f),
			new Vector3f(0.37f, 0.88f, 0.69f),
			new Vector3f(0.94f, 0.29f, 0.37f)
	};

	private static void crownTick(Level level, BlockPos pos, RandomSource random)
	{
		double cx = pos.getX() + 0.5D;
		double cy = pos.getY();
		double cz = pos.getZ() + 0.5D;
		if (random.nextInt(2) == 0)
		{
			// above() lifts the stream's start one block over the spire offset.
			streamFrom(level, pos, pick(BindingStructure.SPIRES, random).above(), random);
		}
		if (random.nextInt(3) == 0)
		{
			BlockPos stone = pick(BindingStructure.CROWNSTONE, random);
			level.addParticle(
					new DustParticleOptions(CROWN_GOLD, 0.7f),
					cx + stone.getX() + (random.nextDouble() - 0.5D),
					cy + stone.getY() + 1.05D,
					cz + stone.getZ() + (random.nextDouble() - 0.5D),
					0.0D, 0.02D, 0.0D);
		}
		if (random.nextInt(5) == 0)
		{
			Vector3f colour = CROWN_MOTES[random.nextInt(CROWN_MOTES.length)];
			level.addParticle(
					new DustParticleOptions(colour, 0.9f),
					cx + (random.nextDouble() - 0.5D) * 0.5D,
					cy + 1.3D,
					cz + (random.nextDouble() - 0.5D) * 0.5D,
					0.0D, 0.06D, 0.0D);
		}
	}

	/**
	 * Picks one entry uniformly; the list must be non-empty, because nextInt needs a positive
	 * bound.
	 */
	private static BlockPos pick(List<BlockPos> list, RandomSource random)
	{
		return list.get(random.nextInt(list.size()));
	}

	/**
	 * Spawns at the table's top centre and passes the offset as the speed, jittered by plus or
	 * minus 0.5 horizontally and raised 0.2 to 0.8. ENCHANT particles, as with the vanilla
	 * enchanting table's bookshelf motes, treat the speed as a starting offset, so each mote
	 * appears near the listed block and drifts to the table.
	 */
	private static void streamFrom(Level level, BlockPos table, BlockPos offset, RandomSource random)
	{
		level.addParticle(
				ParticleTypes.ENCHANT,
				table.getX() + 0.5D,
				table.getY() + 1.1D,
				table.getZ() + 0.5D,
				offset.getX() + (random.nextFloat() - 0.5D),
				offset.getY() + 0.2D + random.nextFloat() * 0.6D,
				offset.getZ() + (random.nextFloat() - 0.5D));
	}
}
