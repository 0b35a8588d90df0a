/*
 * Registers two simple particle types that take no parameters, the fly and the maggot. Their
 * sprite-based providers are attached in FleshTierClientSetup.
 */
package com.pelnovex.binding.fleshtier;

import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class FleshParticles {
	private FleshParticles() {}

	/**
	 * Passing false leaves these particles subject to the normal particle limits.
	 */
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FLY =
			ModParticles.PARTICLES.register("flesh_fly", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MAGGOT =
			ModParticles.PARTICLES.register("flesh_maggot", () -> new SimpleParticleType(false));

	static void init() {}
}
