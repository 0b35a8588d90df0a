/*
 * Registry keys for three damage types in the binding namespace, each built by key from its id.
 * The keys only name entries; a damage source needs matching entries in the damage type registry.
 */
package com.pelnovex.binding.oldone.mother;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Damage type keys for the ways the Mother hurts you.
 */
public final class MotherDamage {
	private MotherDamage() {
	}

	public static final ResourceKey<DamageType> CRUSH = key("mother_crush");

	public static final ResourceKey<DamageType> WED = key("mother_wed");

	public static final ResourceKey<DamageType> SCALD = key("mother_scald");

	private static ResourceKey<DamageType> key(String id) {
		return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", id));
	}
}
