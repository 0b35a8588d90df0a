/*
 * A bowl block whose whole behaviour rests on one boolean block state. useItemOn checks the held
 * item in a fixed order: blood vial or bucket, then empty bottle, then hair strand, then anything
 * else. The world changes only on the server, and the client just returns the sided result. The
 * fill state also drives the dripping particles in animateTick and the comparator output.
 */
package com.pelnovex.binding.scrying;

import com.pelnovex.binding.item.HairStrandItem;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModSounds;
import com.pelnovex.binding.voodoo.Scrying;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * The scrying bowl. A blood vial or bucket fills it; a hair strand dropped
 * into the filled bowl scries the hair's owner, and an empty bottle takes the
 * blood back out. Comparators read 15 while it is filled.
 */
public class ScryingBowlBlock extends Block {
    /**
     * The block's only property; every interaction, particle and comparator branch reads it.
     */
    public static final BooleanProperty FILLED = BooleanProperty.create("filled");

    /** A foot under a wider bowl, hollowed out from height four up. */
    private static final VoxelShape SHAPE = Shapes.join(
            Shapes.or(
                    Block.box(3, 0, 3, 13, 2, 13),
                    Block.box(1, 2, 1, 15, 8, 15)),
            Block.box(3, 4, 3, 13, 8, 13),
            BooleanOp.ONLY_FIRST);

    /**
     * RGB components from 0 to 1 for the dust particle, a dark blood red.
     */
    private static final Vector3f BLOOD = new Vector3f(0.55f, 0.03f, 0.07f);

    public ScryingBowlBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New bowls start empty, so blood must be poured in before a strand can scry.
        registerDefaultState(stateDefinition.any().setValue(FILLED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FILLED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Without the removed inner box the bowl would be a solid block from height 2 to 8; the
        // cut leaves an open basin from 4 to 8 inside a 2-pixel rim.
        return SHAPE;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        boolean filled = state.getValue(FILLED);
        boolean vial = stack.is(ModItems.BLOOD_VIAL.get());
        boolean bucket = stack.is(ModItems.BLOOD_BUCKET.get());

        if (vial || bucket) {
            // A full bowl doesn't take more blood, so the vial or bucket stays in hand and the
            // click falls through to default handling.
            if (filled) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            if (!level.isClientSide) {
                // Swaps one blood item for its empty container: a vial gives back a glass bottle
                // and a bucket gives back a bucket.
                player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player,
                        new ItemStack(vial ? Items.GLASS_BOTTLE : Items.BUCKET)));
                // UPDATE_ALL notifies neighbours and clients, so comparators and the particle
                // check see the new state.
                level.setBlock(pos, state.setValue(FILLED, true), Block.UPDATE_ALL);
                level.playSound(null, pos, vial ? SoundEvents.BOTTLE_EMPTY : SoundEvents.BUCKET_EMPTY,
                        SoundSource.BLOCKS, 1F, 0.8F);
                level.playSound(null, pos, ModSounds.HARVEST_SQUELCH.get(), SoundSource.BLOCKS, 0.5F, 0.7F);
                level.gameEvent(player, GameEvent.FLUID_PLACE, pos);
            }
            // Returns SUCCESS on the client, which swings the hand, and CONSUME on the server.
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }

        // An empty bottle takes the blood back out as a vial.
        if (stack.is(Items.GLASS_BOTTLE) && filled) {
            if (!level.isClientSide) {
                player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player,
                        new ItemStack(ModItems.BLOOD_VIAL.get())));
                level.setBlock(pos, state.setValue(FILLED, false), Block.UPDATE_ALL);
                level.playSound(null, pos, SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 1F, 0.8F);
                level.gameEvent(player, GameEvent.FLUID_PICKUP, pos);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }

        // A hair strand with a known owner scries them, using up the strand and the blood.
        if (stack.is(ModItems.HAIR_STRAND.get())) {
            // Scrying runs only on the server. The client still reaches sidedSuccess below, so the
            // hand swings whatever the server decides.
            if (level instanceof ServerLevel server && player instanceof ServerPlayer seer) {
                UUID person = HairStrandItem.ownerId(stack);
                String name = HairStrandItem.ownerName(stack);
                // The checks run in order: no blood first, then an unknown owner. Neither consumes
                // the strand or the blood.
                if (!filled) {
                    // The true argument shows the message on the action bar rather than in chat.
                    seer.displayClientMessage(Component.translatable("message.binding.scry_no_blood")
                            .withStyle(ChatFormatting.GRAY), true);
                } else if (person == null) {
                    seer.displayClientMessage(Component.translatable("message.binding.scry_nobody")
                            .withStyle(ChatFormatting.GRAY), true);
                } else {
                    // Both the strand and the blood are used up before the scry runs.
                    stack.consume(1, player);
                    level.setBlock(pos, state.setValue(FILLED, false), Block.UPDATE_ALL);
                    // A strand with an owner id but no stored name still scries, shown under the
                    // name "?".
                    Scrying.scry(server, pos, seer, person, name == null ? "?" : name);
                }
            }
            // A hair strand never falls through to default interaction, even when only a message
            // was shown.
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }

        // Any other item, or an empty hand, gets the block's default interaction.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Roughly one client tick in three spawns a particle, and only while the bowl is filled.
        if (!state.getValue(FILLED) || random.nextInt(3) != 0) return;
        // x and z fall between 0.3 and 0.7 of the block, around the centre. y 0.46 is just under
        // the rim top at 8/16 = 0.5, and the particle drifts up at 0.01 per tick.
        level.addParticle(new DustParticleOptions(BLOOD, 0.6F),
                pos.getX() + 0.3 + random.nextDouble() * 0.4, pos.getY() + 0.46,
                pos.getZ() + 0.3 + random.nextDouble() * 0.4, 0, 0.01, 0);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // The output is binary, with no levels in between: an empty bowl gives 0 and a full one
        // 15.
        return state.getValue(FILLED) ? 15 : 0;
    }
}
