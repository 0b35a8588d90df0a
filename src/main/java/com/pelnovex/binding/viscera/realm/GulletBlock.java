package com.pelnovex.binding.viscera.realm;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The gullet at the bottom of a Great Pit's throat. It has no collision: whatever sinks into it,
 * a fallen creature, a dropped item or an orb, is swallowed down into the Viscera
 * ({@link VisceraHandler#swallow}). A fall onto it is caught by {@link RealmEvents} before it can
 * hurt.
 */
public class GulletBlock extends Block {

    public static final MapCodec<GulletBlock> CODEC = simpleCodec(GulletBlock::new);

    public GulletBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends GulletBlock> codec() {
        return CODEC;
    }

    /** Swallows what is inside it; queueing the same entity again changes nothing. */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!level.isClientSide) {
            VisceraHandler.swallow(entity);
        }
    }

    /** Now and then a drop of blood rises off the wet throat. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (random.nextInt(10) != 0) return;
        level.addParticle(ModParticles.BLOOD_DRIP.get(), pos.getX() + random.nextDouble(), pos.getY() + 1.05,
                pos.getZ() + random.nextDouble(), 0.0, 0.02, 0.0);
    }
}
