/*
 * A food item that is drunk rather than eaten: on finishing, the server gathers each active effect
 * in the harmful category and removes it, then hands on to the base finish. Its use animation and
 * both its eating and drinking sounds are those of a drink.
 */
package com.pelnovex.binding.viscera.gear;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Lymph, drawn off the Viscera's vessels: a thin drink that feeds little but washes every harmful
 * effect out of whoever drinks it. Always drinkable.
 */
public class LymphItem extends Item {

    public LymphItem(Properties properties) {
        super(properties.food(new FoodProperties.Builder()
                .nutrition(1).saturationModifier(0.1f).alwaysEdible().build()));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Removal runs on the server only; on the client the call goes straight to the base
        // finish.
        if (!level.isClientSide) {
            // Collected first, so the effects are not removed while they are walked.
            List<Holder<MobEffect>> harmful = new ArrayList<>();
            for (MobEffectInstance effect : entity.getActiveEffects()) {
                if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                    harmful.add(effect.getEffect());
                }
            }
            for (Holder<MobEffect> effect : harmful) {
                entity.removeEffect(effect);
            }
        }
        // Runs after the removal, so anything the base finish applies is left in place.
        return super.finishUsingItem(stack, level, entity);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public SoundEvent getDrinkingSound() {
        return SoundEvents.GENERIC_DRINK;
    }

    /**
     * The eating sound is the drink sound too, so any path that plays it still sounds like
     * drinking.
     */
    @Override
    public SoundEvent getEatingSound() {
        return SoundEvents.GENERIC_DRINK;
    }
}
