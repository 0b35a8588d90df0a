/*
 * A bow whose fired arrows are tagged, so GearPowers makes their hits bleed.
 */
package com.pelnovex.binding.viscera.gear;

import com.pelnovex.binding.item.ModBowItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**Marrowbone Bow — its arrows are tagged so that hits make the target bleed.*/
public class MarrowboneBowItem extends ModBowItem {
    public static final String BLEEDING_ARROW = "binding_marrowbone_arrow";

    public MarrowboneBowItem(Item.Properties properties) {
        super(properties, 1.3);
    }

    @Override
    public AbstractArrow customArrow(AbstractArrow arrow, ItemStack projectileStack, ItemStack weaponStack) {
        AbstractArrow shot = super.customArrow(arrow, projectileStack, weaponStack);
        // GearPowers.onDamage checks this tag on the damaging arrow, so it has to be on the arrow
        // that is returned and fired.
        shot.addTag(BLEEDING_ARROW);
        return shot;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip shows the power line in gold and the bleed line in dark red.
        tooltip.add(Component.translatable("item.binding.marrowbone_bow.power").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("item.binding.marrowbone_bow.bleed").withStyle(ChatFormatting.DARK_RED));
    }
}
