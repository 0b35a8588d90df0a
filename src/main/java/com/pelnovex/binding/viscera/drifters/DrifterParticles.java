/*
 * Registers two particle types, pustule bile and phagocyte mucus, on the mod's particle register
 * when the class loads; init() exists only to force that loading. The false flag means neither
 * particle overrides the client's usual particle limiter.
 */
package com.pelnovex.binding.viscera.drifters;

import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class DrifterParticles {
    private DrifterParticles() {}

    /** Pustule bile drops. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PUSTULE_BILE =
            ModParticles.PARTICLES.register("pustule_bile", () -> new SimpleParticleType(false));

    /** Phagocyte mucus motes. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PHAGOCYTE_MUCUS =
            ModParticles.PARTICLES.register("phagocyte_mucus", () -> new SimpleParticleType(false));

    /**
     * Calling this only forces the two static registrations to run.
     */
    static void init() {}
}
