/*
 * Declares keys for the four Firstdark damage types in the "binding" namespace of the damage type
 * registry. A key only names an entry, so each type must be present in the damage type data before
 * damage can be built from it.
 */
package com.pelnovex.binding.spoils;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/** Damage type keys for the Firstdark set. */
public final class FirstdarkDamage {
    private FirstdarkDamage() {}

    public static final ResourceKey<DamageType> START =
            key("firstdark_start");

    public static final ResourceKey<DamageType> STAR_LANDING =
            key("star_landing");

    public static final ResourceKey<DamageType> CALLED_STAR =
            key("called_star");

    public static final ResourceKey<DamageType> WEIGHTLESS =
            key("weightless");

    /**
     * For example, "star_landing" becomes binding:star_landing.
     */
    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", id));
    }
}
