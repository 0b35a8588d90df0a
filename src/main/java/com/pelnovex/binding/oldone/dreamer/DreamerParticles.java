/*
 * Registers four simple particle types for the Dreamer on the mod's particle register; init only
 * forces the class to load.
 */
package com.pelnovex.binding.oldone.dreamer;

import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class DreamerParticles {
    private DreamerParticles() {}

    /**
     * The constructor flag is overrideLimiter. With true, these particles are shown even when the
     * client's particle setting would drop them; BUBBLE alone passes false.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RIPPLE = ModParticles.PARTICLES.register("dreamer_ripple",
            () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BUBBLE = ModParticles.PARTICLES.register("dreamer_bubble",
            () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SHADOW = ModParticles.PARTICLES.register("dreamer_shadow",
            () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SPRAY = ModParticles.PARTICLES.register("mire_spray",
            () -> new SimpleParticleType(true));

    /**
     * The method is empty; calling it loads the class so the static registrations run.
     */
    static void init() {
    }
}
