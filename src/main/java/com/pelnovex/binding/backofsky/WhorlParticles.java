/*
 * Registers two simple particle types, "whorl_mote" and "whorl_dust", on the mod's particle
 * register; the only difference between them is the boolean passed to SimpleParticleType. Calling
 * init loads the class, which runs both registrations.
 */
package com.pelnovex.binding.backofsky;

import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The whorl's particle types.
 */
public final class WhorlParticles {
    private WhorlParticles() {}

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MOTE =
            ModParticles.PARTICLES.register("whorl_mote", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DUST =
            ModParticles.PARTICLES.register("whorl_dust", () -> new SimpleParticleType(true));

    /** Loads this class so its particle types are registered. */
    static void init() {}
}
