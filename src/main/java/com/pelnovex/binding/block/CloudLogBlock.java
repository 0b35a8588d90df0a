package com.pelnovex.binding.block;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * A cloud log or wood block. The unstripped forms know their stripped form and turn into it,
 * keeping their axis, when an axe strips them; the stripped forms hold null there and stay as
 * they are.
 */
public class CloudLogBlock extends RotatedPillarBlock {

    public static final MapCodec<CloudLogBlock> CODEC = simpleCodec(p -> new CloudLogBlock(null, p));

    /** The stripped form, or null for a block that is already stripped. */
    @Nullable
    private final Supplier<? extends CloudLogBlock> stripped;

    public CloudLogBlock(@Nullable Supplier<? extends CloudLogBlock> stripped, BlockBehaviour.Properties properties) {
        super(properties);
        this.stripped = stripped;
    }

    @Override
    public MapCodec<? extends RotatedPillarBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockState getToolModifiedState(BlockState state, UseOnContext context, ItemAbility itemAbility, boolean simulate) {
        if (stripped != null && itemAbility == ItemAbilities.AXE_STRIP) {
            return stripped.get().defaultBlockState().setValue(AXIS, state.getValue(AXIS));
        }
        return super.getToolModifiedState(state, context, itemAbility, simulate);
    }
}
