/*
 * Registers four particle types (mote, ring, flake and haze) with the shared particle register,
 * each created by its supplier when the register fires. All four pass true as the type's
 * override-limiter flag.
 */
package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The particle types of The Oldest One older than the Stars.
 */
public final class OldestParticles {

    private OldestParticles() {}

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MOTE =
            ModParticles.PARTICLES.register("oldest_mote", () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RING =
            ModParticles.PARTICLES.register("oldest_ring", () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FLAKE =
            ModParticles.PARTICLES.register("oldest_flake", () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HAZE =
            ModParticles.PARTICLES.register("oldest_haze", () -> new SimpleParticleType(true));

    /**
     * Has an empty body; calling it only forces the class to load, so the holders above get
     * registered.
     */
    static void init() {}
}
