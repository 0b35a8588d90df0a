/*
 * Drives the Gate invasion: once the invasion is 30 ticks old it spawns one earth eye at the
 * middle, and an emerged flag, kept across saves, stops a second spawn. Kin come through above the
 * middle if they fly, otherwise on the ground around it. Each new phase plays a sound and messages
 * players within 96 blocks.
 */
package com.pelnovex.binding.invasion;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The Gate's director: its thing is {@linkplain EarthEyeEntity the eye}.
 */
public final class EyeDirector extends Director {
	/** The age at which the eye emerges. */
	private static final int EMERGE_AT = 30;

	private boolean emerged;

	@Override
	public SoundEvent momentSound() {
		return InvasionSounds.MOMENT_GATE.get();
	}

	@Override
	public float firstRadius() {
		return 14.0F;
	}

	@Override
	public void rise(ServerLevel level, Invasion invasion, long age) {
		if (emerged || age < EMERGE_AT) return;
		emerged = true;

		float scale = invasion.rescale(level);
		// Health scales with the invasion; for example 260 base health at a scale of 1.5 gives
		// 390.
		invasion.addPart(EarthEyeEntity.emerge(level, invasion, EarthEyeEntity.HEALTH * scale));
	}

	// Air kin come out above the middle; the rest on the ground around it.
	@Override
	@Nullable
	public Vec3 comeFrom(ServerLevel level, Invasion invasion, InvasionKin.Kin kin, RandomSource random) {
		if (kin.way() == InvasionKin.Way.AIR) {
			Vec3 c = invasion.middle();
			// Up to 1.5 blocks off the middle on each horizontal axis, and 4.5 to 6.5 blocks up.
			return c.add((random.nextDouble() - 0.5) * 3, 4.5 + random.nextDouble() * 2, (random.nextDouble() - 0.5) * 3);
		}

		// Null after ten failed tries, so this kin gets no door.
		return onGround(level, invasion, 5.6F, 12, random);
	}

	@Override
	public void newPhase(ServerLevel level, Invasion invasion, int phase) {
		Vec3 c = invasion.middle();
		// Pitch 1.1 for phase two, 0.9 for any other phase.
		InvasionSounds.play(level, c, "oldone.gatekeeper.phase", 5, phase == 2 ? 1.1f : 0.9f);
		for (ServerPlayer player : invasion.within(level, 96)) {
			player.displayClientMessage(InvasionKind.GATE.say("phase" + phase), false);
		}
	}

	@Override
	public ParticleOptions fadeParticle() {
		return ParticleTypes.REVERSE_PORTAL;
	}

	// ================================ SAVE =================================

	@Override
	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("Emerged", emerged);
		return tag;
	}

	@Override
	public void load(CompoundTag tag) {
		// A tag without the key reads false, so the eye can still emerge.
		emerged = tag.getBoolean("Emerged");
	}
}
