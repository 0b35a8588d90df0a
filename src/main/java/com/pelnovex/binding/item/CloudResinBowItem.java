package com.pelnovex.binding.item;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;

/**
 * The cloud resin bow: light as the clouds it is made from. Its arrows hit a little harder than a
 * plain bow's (a 1.25 multiplier, as the sigilite bow) and leave its string faster.
 */
public class CloudResinBowItem extends ModBowItem {

    public CloudResinBowItem(Properties properties) {
        super(properties, 1.25);
    }

    /** The arrow sets off with a fifth more speed than its draw gave it. */
    @Override
    public AbstractArrow customArrow(AbstractArrow arrow, ItemStack projectileStack, ItemStack weaponStack) {
        AbstractArrow shot = super.customArrow(arrow, projectileStack, weaponStack);
        shot.setDeltaMovement(shot.getDeltaMovement().scale(1.2));
        return shot;
    }
}
