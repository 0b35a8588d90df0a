package com.pelnovex.binding.viscera.realm;

import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Particle types of the Viscera realm. The false flag means the mote does not override the
 * client's particle limit.
 */
public final class RealmParticles {
    private RealmParticles() {}

    /** The mote that rises from a breathing pit. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> VISCERA_MOTE =
            ModParticles.PARTICLES.register("viscera_mote", () -> new SimpleParticleType(false));

    /** Loads the class, so its entries are registered. */
    public static void init() {}
}
