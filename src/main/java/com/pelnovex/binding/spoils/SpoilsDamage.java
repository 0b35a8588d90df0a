/*
 * Names five damage types in the binding namespace and builds damage sources for them. The keys
 * only point at registry entries; the types themselves come from the level's damage type registry.
 */
package com.pelnovex.binding.spoils;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/**
 * The spoils' own damage types.
 */
public final class SpoilsDamage {

    private SpoilsDamage() {}

    /** binding:echo */
    public static final ResourceKey<DamageType> ECHO = key("echo");

    /** binding:undertow */
    public static final ResourceKey<DamageType> UNDERTOW = key("undertow");

    /** binding:plummet */
    public static final ResourceKey<DamageType> PLUMMET = key("plummet");

    /** binding:reaped */
    public static final ResourceKey<DamageType> REAPED = key("reaped");

    /** binding:lashed */
    public static final ResourceKey<DamageType> LASHED = key("lashed");

    /**
     * Every key is built here, so all five share the binding namespace.
     */
    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", id));
    }

    /** A damage source of the given type, resolved from the level's registry. */
    public static DamageSource source(ServerLevel level, ResourceKey<DamageType> type, @Nullable Entity direct, @Nullable Entity owner) {
        // registryOrThrow and getHolderOrThrow throw when the registry or the given type is absent
        // rather than returning null. direct and owner may be null and are passed on as they are.
        Holder.Reference<DamageType> holder = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(type);
        return new DamageSource(holder, direct, owner);
    }
}
