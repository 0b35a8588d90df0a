package com.pelnovex.binding.blood;

import com.pelnovex.binding.block.BloodBlock;
import com.pelnovex.binding.block.IchorBlock;
import com.pelnovex.binding.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Filling an empty glass bottle from a pool: a blood pool gives a blood vial and an ichor pool an
 * ichor vial. Each vial drawn drains the pool by one, and the last one empties it (see
 * {@link BloodBlock#drawVial}).
 */
public class BloodBottling {

    /** How far the player reaches for a pool, in blocks. */
    private static final double REACH = 5.0;

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        ItemStack stack = event.getItemStack();
        if (!stack.is(Items.GLASS_BOTTLE)) return;
        Player player = event.getEntity();
        Level level = event.getLevel();

        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(REACH));
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.SOURCE_ONLY, player));
        if (hit.getType() != HitResult.Type.BLOCK) return;
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        Block pool = state.getBlock();
        boolean blood = pool instanceof BloodBlock;
        if (!blood && !(pool instanceof IchorBlock)) return;
        if (!state.getFluidState().isSource() || !level.mayInteract(player, pos)) return;

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
        if (level.isClientSide) return;

        if (blood) {
            BloodBlock.drawVial(level, pos, state);
        } else {
            // An ichor pool drains the same way, four vials to a pool.
            int drained = (state.hasProperty(BloodBlock.DRAINED) ? state.getValue(BloodBlock.DRAINED) : 0) + 1;
            level.setBlock(pos, drained >= BloodBlock.VIALS ? Blocks.AIR.defaultBlockState()
                    : state.setValue(BloodBlock.DRAINED, drained), Block.UPDATE_ALL);
        }
        ItemStack vial = new ItemStack(blood ? ModItems.BLOOD_VIAL.get() : ModItems.ICHOR_VIAL.get());
        player.setItemInHand(event.getHand(), ItemUtils.createFilledResult(stack, player, vial));
        level.playSound(null, pos, SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 1.0F, blood ? 0.8F : 0.7F);
    }
}
