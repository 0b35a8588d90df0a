/*
 * Holds the registry keys for the four invasion attack damage types, each built by one helper so
 * every id falls in the binding namespace.
 */
package com.pelnovex.binding.invasion;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Damage type keys for the invasions' attacks.
 */
public final class InvasionDamage {
    private InvasionDamage() {}

    public static final ResourceKey<DamageType> STARE = key("invasion_stare");
    public static final ResourceKey<DamageType> ARM = key("invasion_arm");
    public static final ResourceKey<DamageType> LASH = key("invasion_lash");
    public static final ResourceKey<DamageType> STAR = key("invasion_star");

    /**
     * A key only names an entry and does not register one, so a lookup fails unless a damage type
     * with this id exists.
     */
    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", id));
    }
}
