/*
 * A bow that multiplies the base damage of every arrow it fires by a factor fixed at construction.
 */
package com.pelnovex.binding.item;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;

/** A bow whose arrows deal multiplied base damage. */
public class ModBowItem extends BowItem {
    private final double damageMultiplier;

    public ModBowItem(Properties properties, double damageMultiplier) {
        super(properties);
        this.damageMultiplier = damageMultiplier;
    }

    @Override
    public AbstractArrow customArrow(AbstractArrow arrow, ItemStack projectileStack, ItemStack weaponStack) {
        // The multiplier is applied before super.customArrow, so for example a base of 2.0 with a
        // factor of 1.5 becomes 3.0.
        arrow.setBaseDamage(arrow.getBaseDamage() * damageMultiplier);
        return super.customArrow(arrow, projectileStack, weaponStack);
    }
}
