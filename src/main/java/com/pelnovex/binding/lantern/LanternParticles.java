/*
 * Registers the lantern mote particle type through the shared particle register. Calling the empty
 * init loads the class, which runs that registration.
 */
package com.pelnovex.binding.lantern;

import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class LanternParticles {

	private LanternParticles() {
	}

	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> LANTERN_MOTE = ModParticles.PARTICLES
			.register("lantern_mote", () -> new SimpleParticleType(false));

	static void init() {
	}
}
