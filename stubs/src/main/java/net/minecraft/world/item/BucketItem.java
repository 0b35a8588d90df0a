// Stand-in for Minecraft's BucketItem: picks up a fluid source, or places the fluid it holds.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class BucketItem extends Item {
    public final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    public Fluid getFluid() {
        return content;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        BlockHitResult hit = getPlayerPOVHitResult(level, player,
                content == Fluids.EMPTY ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE);
        if (hit.getType() != HitResult.Type.BLOCK) {
            return InteractionResultHolder.pass(stack);
        }
        BlockPos pos = hit.getBlockPos();
        Direction face = hit.getDirection();
        BlockPos next = pos.relative(face);
        if (!level.mayInteract(player, pos) || !player.mayUseItemAt(next, face, stack)) {
            return InteractionResultHolder.fail(stack);
        }
        if (content == Fluids.EMPTY) {
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof BucketPickup pickup) {
                ItemStack filled = pickup.pickupBlock(player, level, pos, state);
                if (!filled.isEmpty()) {
                    // Minecraft also plays the block's pickup sound here and awards a stat; this
                    // stub does neither.
                    return InteractionResultHolder.sidedSuccess(ItemUtils.createFilledResult(stack, player, filled),
                            level.isClientSide());
                }
            }
            return InteractionResultHolder.fail(stack);
        }
        BlockPos target = level.getBlockState(pos).canBeReplaced(content) ? pos : next;
        if (emptyContents(player, level, target, hit)) {
            return InteractionResultHolder.sidedSuccess(getEmptySuccessItem(stack, player), level.isClientSide());
        }
        return InteractionResultHolder.fail(stack);
    }

    public static ItemStack getEmptySuccessItem(ItemStack stack, Player player) {
        return !player.hasInfiniteMaterials() ? new ItemStack(Items.BUCKET) : stack;
    }

    public boolean emptyContents(@Nullable Player player, Level level, BlockPos pos, @Nullable BlockHitResult hit) {
        BlockState state = level.getBlockState(pos);
        if (!state.isAir() && !state.canBeReplaced(content)) {
            return hit != null && emptyContents(player, level, hit.getBlockPos().relative(hit.getDirection()), null);
        }
        // Only the fluid's block is set here; Minecraft also boils water away in ultrawarm
        // dimensions, fills blocks that can hold the fluid, breaks a replaceable block with its
        // drops and plays the empty sound.
        return level.setBlock(pos, content.defaultFluidState().createLegacyBlock(), Block.UPDATE_ALL_IMMEDIATE);
    }
}
