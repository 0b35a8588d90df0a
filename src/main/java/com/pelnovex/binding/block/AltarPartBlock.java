/*
 * Defines a decorative block type whose instances each carry one fixed shape and one of seven
 * particle patterns. A boolean ACTIVE block state, false by default, gates the client display
 * tick. When it is set, animateTick spawns particles above or around the block in the pattern of
 * the instance's Kind, and when it is clear it spawns nothing. No code in this class changes
 * ACTIVE.
 */
package com.pelnovex.binding.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * One piece of the binding altar. The block itself carries no logic beyond its shape
 * and a particle signature chosen by its {@link Kind}.
 *
 * <p>While {@link #ACTIVE} is set, the block emits its kind's particles.
 */
public class AltarPartBlock extends Block
{
	/**
	 * animateTick spawns particles only while this is true, and the shape returned by getShape
	 * does not depend on it.
	 */
	public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

	/**
	 * RGB components in the 0 to 1 range; TILE and ABYSSAL share this colour at different particle
	 * sizes, while IDOL uses the paler one.
	 */
	private static final Vector3f DEEP_GREEN = new Vector3f(0.28f, 0.78f, 0.36f);
	private static final Vector3f PALE_GREEN = new Vector3f(0.62f, 1.0f, 0.6f);

	/**
	 * Selects which branch of animateTick runs; it does not affect the shape, which the
	 * constructor receives separately.
	 */
	public enum Kind
	{
		RUNE,
		PILLAR,
		PYLON,
		OBELISK,
		TILE,
		ABYSSAL,
		IDOL
	}

	private final Kind kind;
	private final VoxelShape shape;

	public AltarPartBlock(Kind kind, VoxelShape shape, BlockBehaviour.Properties properties)
	{
		super(properties);
		this.kind = kind;
		this.shape = shape;
		// Placed parts start inactive; this setValue works only because createBlockStateDefinition
		// adds ACTIVE to the state definition.
		registerDefaultState(this.stateDefinition.any().setValue(ACTIVE, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
	{
		builder.add(ACTIVE);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
	{
		return shape;
	}

	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random)
	{
		if (!state.getValue(ACTIVE))
		{
			return;
		}
		// x and z are the block's centre but y is its bottom face, so a height offset such as 1.1
		// puts a particle just above a full block. Each (random.nextDouble() - 0.5) term spreads
		// by plus or minus 0.5 before its factor, so a factor of 0.7 gives plus or minus 0.35.
		double x = pos.getX() + 0.5D;
		double y = pos.getY();
		double z = pos.getZ() + 0.5D;
		switch (kind)
		{
			// A nextInt(n) == 0 roll is a 1 in n chance per display tick: RUNE 1 in 2, PILLAR 1 in
			// 4, TILE 1 in 5, ABYSSAL 1 in 3.
			case RUNE -> {
				if (random.nextInt(2) == 0)
				{
					level.addParticle(
							ParticleTypes.ENCHANT,
							x + (random.nextDouble() - 0.5D),
							y + 1.1D,
							z + (random.nextDouble() - 0.5D),
							0.0D, 0.3D, 0.0D);
				}
			}
			case PILLAR -> {
				if (random.nextInt(4) == 0)
				{
					level.addParticle(
							new DustParticleOptions(new Vector3f(0.55f, 0.9f, 1.0f), 0.7f),
							x + (random.nextDouble() - 0.5D) * 0.7D,
							y + random.nextDouble(),
							z + (random.nextDouble() - 0.5D) * 0.7D,
							0.0D, 0.02D, 0.0D);
				}
			}
			// Two independent emissions: a 1 in 3 end rod spark above the top, and a violet mote
			// on every call between 0.8 and 1.4 above the base.
			case PYLON -> {
				if (random.nextInt(3) == 0)
				{
					level.addParticle(
							ParticleTypes.END_ROD,
							x + (random.nextDouble() - 0.5D) * 0.4D,
							y + 1.3D,
							z + (random.nextDouble() - 0.5D) * 0.4D,
							0.0D, 0.02D, 0.0D);
				}
				// violet motes around the shaft, every tick
				level.addParticle(
						new DustParticleOptions(new Vector3f(0.85f, 0.45f, 1.0f), 0.8f),
						x + (random.nextDouble() - 0.5D) * 0.8D,
						y + 0.8D + random.nextDouble() * 0.6D,
						z + (random.nextDouble() - 0.5D) * 0.8D,
						0.0D, 0.0D, 0.0D);
			}
			// The reverse portal particle appears on every call, and the separate 1 in 2 roll can
			// add an orange mote in the same tick.
			case OBELISK -> {
				level.addParticle(
						ParticleTypes.REVERSE_PORTAL,
						x + (random.nextDouble() - 0.5D) * 0.6D,
						y + 1.6D,
						z + (random.nextDouble() - 0.5D) * 0.6D,
						0.0D, 0.05D, 0.0D);
				if (random.nextInt(2) == 0)
				{
					level.addParticle(
							new DustParticleOptions(new Vector3f(1.0f, 0.7f, 0.3f), 1.0f),
							x + (random.nextDouble() - 0.5D),
							y + random.nextDouble() * 1.8D,
							z + (random.nextDouble() - 0.5D),
							0.0D, 0.0D, 0.0D);
				}
			}
			case TILE -> {
				if (random.nextInt(5) == 0)
				{
					level.addParticle(
							new DustParticleOptions(DEEP_GREEN, 0.6f),
							x + (random.nextDouble() - 0.5D),
							y + 1.05D,
							z + (random.nextDouble() - 0.5D),
							0.0D, 0.02D, 0.0D);
				}
			}
			case ABYSSAL -> {
				if (random.nextInt(3) == 0)
				{
					level.addParticle(
							new DustParticleOptions(DEEP_GREEN, 0.75f),
							x + (random.nextDouble() - 0.5D) * 0.8D,
							y + random.nextDouble(),
							z + (random.nextDouble() - 0.5D) * 0.8D,
							0.0D, 0.015D, 0.0D);
				}
			}
			// A pale green mote on every call between 0.95 and 1.25 up, plus a 1 in 4 sculk soul
			// with a narrower spread of plus or minus 0.15.
			case IDOL -> {
				level.addParticle(
						new DustParticleOptions(PALE_GREEN, 0.9f),
						x + (random.nextDouble() - 0.5D) * 0.5D,
						y + 0.95D + random.nextDouble() * 0.3D,
						z + (random.nextDouble() - 0.5D) * 0.5D,
						0.0D, 0.02D, 0.0D);
				if (random.nextInt(4) == 0)
				{
					level.addParticle(
							ParticleTypes.SCULK_SOUL,
							x + (random.nextDouble() - 0.5D) * 0.3D,
							y + 1.1D,
							z + (random.nextDouble() - 0.5D) * 0.3D,
							0.0D, 0.03D, 0.0D);
				}
			}
		}
	}
}
