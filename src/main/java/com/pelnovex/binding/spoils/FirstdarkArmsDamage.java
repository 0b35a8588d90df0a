package com.pelnovex.binding.spoils;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * The three damage types the Firstdark arms use, one for each.
 */
public final class FirstdarkArmsDamage {

    private FirstdarkArmsDamage() {}

    /** The Slumber's crescent. */
    public static final ResourceKey<DamageType> SLUMBER_SLASH =
            key("slumber_slash");

    /** A Starcaller comet. */
    public static final ResourceKey<DamageType> STARCALLER_COMET =
            key("starcaller_comet");

    /** The slam at the foot of a Levity leap. */
    public static final ResourceKey<DamageType> LEVITY_SLAM =
            key("levity_slam");

    /**
     * The key only names a type in the binding namespace. A damage type with that id must exist in
     * the damage type registry for the key to resolve.
     */
    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("binding", id));
    }
}
