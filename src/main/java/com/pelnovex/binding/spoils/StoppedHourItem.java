package com.pelnovex.binding.spoils;

import com.pelnovex.binding.item.ModBowItem;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Stopped Hour (Irisglass): a bow whose critical shots are tagged to stop
 * the hour on whatever they strike. Enchantability follows the irisglass
 * tier, and it is repaired with irisglass shards.
 */
public class StoppedHourItem extends ModBowItem {
    /** Tag placed on critical arrows. */
    public static final String STOPS = "binding_stops_the_hour";
    public static final double DAMAGE = 1.5;
    public static final int USES = 1080;

    public StoppedHourItem(Properties properties) {
        super(properties, DAMAGE);
    }

    @Override
    public AbstractArrow customArrow(AbstractArrow shot, ItemStack ammo, ItemStack weapon) {
        shot = super.customArrow(shot, ammo, weapon);
        // Only arrows already marked critical when this hook runs get the tag. Ordinary shots stay
        // untagged.
        if (shot.isCritArrow()) shot.addTag(STOPS);
        return shot;
    }

    @Override
    public int getEnchantmentValue() {
        // Enchantability follows the tier, so changing the tier value changes this bow too.
        return SpoilsMaterials.IRISGLASS_TIER.getEnchantmentValue();
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack material) {
        return material.is(SpoilsItems.IRISGLASS_SHARD.get());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        SpoilsText.weapon("stopped_hour", Spoil.IRISGLASS, tooltip);
    }
}
