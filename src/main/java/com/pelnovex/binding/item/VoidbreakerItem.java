package com.pelnovex.binding.item;

import com.pelnovex.binding.endoftimes.EotBlocks;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Voidbreaker, a sigilite pick forged for the End of Times. It digs as a pickaxe of its tier
 * and bites through the void stone there three times as fast.
 */
public class VoidbreakerItem extends PickaxeItem {

    public VoidbreakerItem(Tier tier, Properties properties) {
        super(tier, properties);
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        float speed = super.getDestroySpeed(stack, state);
        return state.is(EotBlocks.VOID_STONE.get()) ? speed * 3.0F : speed;
    }
}
