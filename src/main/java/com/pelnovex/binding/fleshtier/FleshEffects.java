/*
 * Registers eight mob effects for the flesh tier, four beneficial and four harmful. Each is a
 * BindingMobEffect built from its category and an RGB tint. Thick hide is the only one given an
 * attribute modifier here. GOOD and BAD just shorten the category arguments.
 */
package com.pelnovex.binding.fleshtier;

import com.pelnovex.binding.effect.BindingMobEffect;
import com.pelnovex.binding.registry.ModEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class FleshEffects {
	private FleshEffects() {}

	private static final MobEffectCategory GOOD = MobEffectCategory.BENEFICIAL;
	private static final MobEffectCategory BAD = MobEffectCategory.HARMFUL;

	public static final DeferredHolder<MobEffect, MobEffect> REGROWTH = ModEffects.EFFECTS.register("regrowth",
			() -> new BindingMobEffect(GOOD, 0xE8707E));

	/**
	 * Adds a flat 0.15 to knockback resistance. The modifier id comes from id(), so it sits in the
	 * binding namespace and is kept apart from other knockback modifiers by its own path.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> THICK_HIDE = ModEffects.EFFECTS.register("thick_hide",
			() -> new BindingMobEffect(GOOD, 0xA87858)
					.addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE,
							id("effect.thick_hide.knockback"), 0.15, AttributeModifier.Operation.ADD_VALUE));

	public static final DeferredHolder<MobEffect, MobEffect> GORGE = ModEffects.EFFECTS.register("gorge",
			() -> new BindingMobEffect(GOOD, 0xB8323E));

	public static final DeferredHolder<MobEffect, MobEffect> BLOODSENSE = ModEffects.EFFECTS.register("bloodsense",
			() -> new BindingMobEffect(GOOD, 0xD0182E));

	public static final DeferredHolder<MobEffect, MobEffect> ROT = ModEffects.EFFECTS.register("rot",
			() -> new BindingMobEffect(BAD, 0x6E7A3A));

	public static final DeferredHolder<MobEffect, MobEffect> PARASITE = ModEffects.EFFECTS.register("parasite",
			() -> new BindingMobEffect(BAD, 0xD8A2A6));

	public static final DeferredHolder<MobEffect, MobEffect> FLAYED = ModEffects.EFFECTS.register("flayed",
			() -> new BindingMobEffect(BAD, 0x9A1424));

	public static final DeferredHolder<MobEffect, MobEffect> HOLLOW_HUNGER = ModEffects.EFFECTS.register("hollow_hunger",
			() -> new BindingMobEffect(BAD, 0x4E2A32));

	/**
	 * Builds ids in the fixed "binding" namespace. Here it is used only for attribute modifier
	 * ids.
	 */
	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("binding", path);
	}

	/**
	 * Left empty on purpose. Calling it loads the class, which runs the register calls held in the
	 * static fields above.
	 */
	static void init() {}
}
