package com.pelnovex.binding.viscera.gear;

import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;

/**
 * A fishing rod strung with sinew. It fishes as any rod does (its cast model follows the hook,
 * see GearClientSetup) and is mended on an anvil with sinew.
 */
public class SinewFishingRodItem extends FishingRodItem {

    public SinewFishingRodItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repair) {
        return repair.is(GearItems.SINEW.get()) || super.isValidRepairItem(stack, repair);
    }
}
