package com.pelnovex.binding.effect;

import net.minecraft.world.effect.MobEffectCategory;

/**
 * Effect without tick behaviour of its own; it only serves as a typed holder.
 */
public class EldritchConfusionEffect extends BindingMobEffect {

	/**
	 * Adds no tick logic; only the category and colour given here set it apart.
	 */
	public EldritchConfusionEffect(MobEffectCategory category, int color) {
		super(category, color);
	}
}
