package com.pelnovex.binding.viscera.organs;

import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The Viscera's particle types.
 */
public final class OrganParticles {

    /**
     * false keeps these particles subject to the client's particle limit, not forced past it.
     */
    private OrganParticles() {
    }

    /** The bellows' breath. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BELLOWS_BREATH =
            ModParticles.PARTICLES.register("bellows_breath", () -> new SimpleParticleType(false));

    /** Spores drifting off the bellows. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BELLOWS_SPORE =
            ModParticles.PARTICLES.register("bellows_spore", () -> new SimpleParticleType(false));

    /** The cerebrant's sparks. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SYNAPSE_SPARK =
            ModParticles.PARTICLES.register("synapse_spark", () -> new SimpleParticleType(false));

    /** Forces class loading so the holders register. */
    static void init() {
    }
}
