package com.pelnovex.binding.oldone;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The registered damage types of the Old One's fight, resolved from the server's registries
 * into damage sources.
 */
public final class OldOneDamage {

    private OldOneDamage() {}

    /** The Gaze. */
    public static final ResourceKey<DamageType> YOG_GAZE = key("gatekeeper_gaze");

    /** The Crush. */
    public static final ResourceKey<DamageType> YOG_CRUSH = key("gatekeeper_crush");

    private static ResourceKey<DamageType> key(String id) {
        // All of these damage types live in the "binding" namespace and must exist as registered
        // damage types.
        return ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("binding", id));
    }

    /** A damage source of the given registered type, with the attacker if there is one.
     *  Needs the server's registry access. */
    public static DamageSource source(ServerLevel level, ResourceKey<DamageType> type, @Nullable Entity attacker) {
        // Both lookups throw if the damage type isn't registered in the server's registries, for
        // example when its datapack entry is absent.
        Holder.Reference<DamageType> holder = level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(type);
        return attacker == null
                ? new DamageSource(holder)
                : new DamageSource(holder, attacker);
    }

    /** The boss's strength at the level's difficulty. */
    public static float scale(Level level) {
        // The switch is exhaustive over Difficulty, so a new constant would not compile. Peaceful
        // scales like Easy.
        return switch (level.getDifficulty()) {
            case PEACEFUL, EASY -> 0.6F;
            case NORMAL -> 1.0F;
            case HARD -> 1.4F;
        };
    }
}
