/*
 * Registers two simple particle types in ModParticles. The false argument leaves them subject to
 * the client's normal particle limits. Their client providers are set up in
 * OuterClientSetup.registerParticles.
 */
package com.pelnovex.binding.outer;

import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Particle types of the outer content. */
public final class OuterParticles {

	private OuterParticles() {}

	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ANGLE_SMOKE =
			ModParticles.PARTICLES.register("angle_smoke", () -> new SimpleParticleType(false));

	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLACK_ICHOR =
			ModParticles.PARTICLES.register("black_ichor", () -> new SimpleParticleType(false));

	static void init() {}
}
