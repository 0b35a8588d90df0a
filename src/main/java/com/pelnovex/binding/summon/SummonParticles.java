/*
 * Registers the Candle Skull's flame particle type in the mod's particle register.
 */
package com.pelnovex.binding.summon;

import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Particles of the summoning system. */
public final class SummonParticles {

    private SummonParticles() {
    }

    /** The Candle Skull's flame. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SKULL_FLAME =
            ModParticles.PARTICLES.register("skull_flame", () -> new SimpleParticleType(false));

    /**
     * Empty; calling it forces class loading so the registration above takes place.
     */
    static void init() {
    }
}
