package com.pelnovex.binding.endoftimes;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.oldone.OldOnes;
import com.pelnovex.binding.registry.ModDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A translucent membrane. Using a gate key on it turns the key, tied to the nearby eyeball when
 * in the End of Times.
 */
public class PupilMembraneBlock extends HalfTransparentBlock {
    public static final MapCodec<PupilMembraneBlock> CODEC = simpleCodec(PupilMembraneBlock::new);

    public PupilMembraneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends PupilMembraneBlock> codec() {
        return CODEC;
    }

    /**
     * Only a gate key interacts with the membrane; anything else falls through to the default
     * block interaction.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // Any other item falls through to the default block interaction.
        if (!OldOnes.isGateKey(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The key is only turned on the server. The client still reports success so the hand
        // swings.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
            // In the End of Times, use an eyeball whose centre lies within 18 blocks.
            VoidTerrain.Eyeball eye = null;
            if (level.dimension() == ModDimensions.END_OF_TIMES) {
                // eye stays null outside the End of Times or when no eyeball is close enough, and
                // turnKey receives that null.
                for (VoidTerrain.Eyeball e : VoidTerrain.eyeballsNear(pos.getX(), pos.getZ(), VoidTerrain.seed(server.getSeed()), 1)) {
                    // The squared distance is compared to 324.0 to avoid a square root. When
                    // several eyeballs qualify, the last one returned wins.
                    if (pos.distToCenterSqr(e.cx() + 0.5, e.cy() + 0.5, e.cz() + 0.5) < 18 * 18.0) eye = e;
                }
            }
            OldOnes.turnKey(server, eye, pos, sp, stack);
        }
        // Client side gives SUCCESS and server side gives CONSUME.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // A sliding sound every 12 ticks while a player moves inside; nothing else.
        if (!level.isClientSide && entity instanceof Player && entity.tickCount % 12 == 0
                && entity.getDeltaMovement().lengthSqr() > 0.01) {
            // A null player makes the sound audible to everyone nearby, including the moving
            // player.
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.BLOCKS, 0.6F, 0.6F);
        }
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }
}
