package com.pelnovex.binding.item;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Ichor set into a jelly with sugar and slime: quick to eat and always edible. The ichor in it
 * washes the nausea of the Deep out of whoever eats it.
 */
public class IchorJellyItem extends Item {

    public IchorJellyItem(Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.isClientSide) {
            entity.removeEffect(MobEffects.CONFUSION);
            // And a few seconds of regeneration.
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0));
        }
        return super.finishUsingItem(stack, level, entity);
    }
}
