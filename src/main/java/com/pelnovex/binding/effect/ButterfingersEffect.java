/*
 * Server-side status effect that about once a second gives a non-creative player a 7% chance to
 * throw their whole main-hand stack on the ground.
 */
package com.pelnovex.binding.effect;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Periodically drops what a player is holding. */
public class ButterfingersEffect extends BindingMobEffect {

	public ButterfingersEffect(MobEffectCategory category, int color) {
		super(category, color);
	}

	@Override
	public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
		// Fires only when the remaining duration is a multiple of 20, so with 20 ticks per second
		// the drop chance is rolled about once per second.
		return duration % 20 == 0;
	}

	@Override
	public boolean applyEffectTick(LivingEntity entity, int amplifier) {
		if (!entity.level().isClientSide && entity instanceof Player player && !player.isCreative()) {
			if (player.getRandom().nextFloat() < (0.07f)) {
				ItemStack held = player.getMainHandItem();
				if (!held.isEmpty()) {
					// A copy goes into the world, and then the same count is removed from the
					// selected hotbar slot, so the item is moved rather than duplicated.
					player.drop(held.copy(), true, true);
					player.getInventory().removeItem(player.getInventory().selected, held.getCount());
				}
			}
		}
		return true;
	}
}
