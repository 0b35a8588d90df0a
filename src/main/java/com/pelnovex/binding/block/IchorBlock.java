package com.pelnovex.binding.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FlowingFluid;

import org.joml.Vector3f;

/**
 * A pool of ichor. Like blood it carries {@link BloodBlock#DRAINED},
 * and a drained pool cannot be picked up. Its open surface bubbles
 * and gives off fumes.
 */
public class IchorBlock extends LiquidBlock
{

    // Colours of the bubbles and the fume rising off the surface.
    private static final Vector3f BUBBLE = new Vector3f(0.30f, 0.62f, 0.26f);
    /**
     * The fume is a darker shade of the bubble colour.
     */
    private static final Vector3f FUME = new Vector3f(0.16f, 0.38f, 0.18f);

    public IchorBlock(FlowingFluid fluid, BlockBehaviour.Properties props)
    {
        super(fluid, props);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block,
        BlockState> builder)
    {
        super.createBlockStateDefinition(builder);
        // This reuses blood's property, so its 0..3 range is shared and changing it in BloodBlock
        // changes it here too.
        builder.add(BloodBlock.DRAINED);
    }

    /** Only an undrained pool can be picked up; a drained one yields nothing. */
    @Override
    public ItemStack pickupBlock(@Nullable Player player, LevelAccessor level,
        BlockPos pos, BlockState state)
    {
        // A state without the property counts as undrained, as it does for blood.
        if(state.hasProperty(BloodBlock.DRAINED) && state.getValue(BloodBlock.DRAINED) > 0)
            return ItemStack.EMPTY;
        return super.pickupBlock(player, level, pos, state);
    }

    /** Bubbles and fumes at an open surface. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos,
        RandomSource random)
    {
        // Nothing is shown when anything but air covers the surface.
        if(!level.getBlockState(pos.above()).isAir()) return;
        // Effects start at a random x and z within the block, just below its top.
        double x = pos.getX() + random.nextDouble(), z = pos.getZ() + random.nextDouble();
        double y = pos.getY() + 0.9D;

        // A bubble forms on 1 in 14 animation ticks; the pop sound plays on 1 in 6 of those, so 1
        // in 84 overall.
        if(random.nextInt(14) == 0)
        {
            // A small bright bubble welling at the surface and breaking.
            level.addParticle(new DustParticleOptions(BUBBLE, 1.1F), x, y, z, 0D, 0.03D, 0D);
            // The second, smaller bubble drifts sideways by at most 0.025 each way.
            level.addParticle(new DustParticleOptions(BUBBLE, 0.6F), x, y + 0.1D, z,
                (random.nextDouble() - 0.5D) * 0.05D, 0.05D, (random.nextDouble() - 0.5D) * 0.05D);
            if(random.nextInt(6) == 0)
                level.playLocalSound(x, y, z, SoundEvents.LAVA_POP, SoundSource.BLOCKS,
                    0.15F, 0.35F + random.nextFloat() * 0.2F, false);
        }

        // A thin rising fume that hangs over the surface.
        if(random.nextInt(9) == 0)
            level.addParticle(new DustParticleOptions(FUME, 1.6F), x, y + 0.25D, z, 0D, 0.004D, 0D);
    }
}
