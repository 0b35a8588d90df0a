/*
 * Registers five particle types that carry no extra options; each needs a client-side provider to
 * be drawn.
 */
package com.pelnovex.binding.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModParticles {
    /**
     * Declared first so that it is non-null when the holder initializers below call register.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "binding");

    /**
     * The true argument sets the type's override-limiter flag, so the client adds the particle
     * even past the usual distance cutoff and under reduced particle settings. BLOOD, BLOOD_DRIP
     * and DEEP_MOTE pass false and stay subject to those limits.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> EYE_APPARITION =
            PARTICLES.register("eye_apparition", () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLOOD =
            PARTICLES.register("blood", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RITUAL_MOTE =
            PARTICLES.register("ritual_mote", () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLOOD_DRIP =
            PARTICLES.register("blood_drip", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DEEP_MOTE =
            PARTICLES.register("deep_mote", () -> new SimpleParticleType(false));
}
