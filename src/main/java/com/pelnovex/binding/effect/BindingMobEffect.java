package com.pelnovex.binding.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Base for the mod's custom status effects.
 */
public class BindingMobEffect extends MobEffect {

	/**
	 * Only passes category and colour on to MobEffect; subclasses add tick behaviour.
	 */
	public BindingMobEffect(MobEffectCategory category, int color) {
		super(category, color);
	}
}
