/*
 * Builds resource keys in the binding namespace for the Old One's two damage types, crush and
 * drown, for looking them up in the damage type registry. It creates no damage types itself.
 */
package com.pelnovex.binding.oldone.dreamer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Keys of the Old One's damage types, kept in one place.
 */
public final class DreamerDamage {
    private DreamerDamage() {}

    public static final ResourceKey<DamageType> CRUSH = key("dreamer_crush");

    public static final ResourceKey<DamageType> DROWN = key("dreamer_drown");

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("binding", id));
    }
}
