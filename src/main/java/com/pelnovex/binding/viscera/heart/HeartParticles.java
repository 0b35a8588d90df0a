package com.pelnovex.binding.viscera.heart;

import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Particle types for the Great Heart. */
public final class HeartParticles {

    /**
     * Holder of static registrations only.
     */
    private HeartParticles() {}

    /** The glimmer shown around items marked by {@link HeartSpoils}. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GLIMMER =
            ModParticles.PARTICLES.register("heart_glimmer", () -> new SimpleParticleType(true));

    /**
     * Empty on purpose. Calling it loads the class, so GLIMMER is registered while the particle
     * register is still open.
     */
    public static void init() {}
}
