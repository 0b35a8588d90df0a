package com.pelnovex.binding.client;

import com.pelnovex.binding.blood.Limb;
import com.pelnovex.binding.blood.Limbs;
import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.blood.Organs;
import com.pelnovex.binding.blood.Severing;
import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The body keeps bleeding for as long as it has somewhere to bleed from: the stump
 * of a severed head or limb, an empty eye socket, the hole where the heart was.
 *
 * <p>Simulated on the client, which is the side that runs particles.
 */
public final class BleedingClient {

	private BleedingClient() {}

	/**
	 * Every living, visible, non-spectating player with something missing bleeds.
	 * Empty eye sockets do not weep in your own first-person view, nor on a
	 * headless body.
	 */
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null) return;
		if (mc.isPaused()) return;

		RandomSource random = level.random;
		for (AbstractClientPlayer player : level.players()) {
			if (!player.isAlive()) continue;
			if (player.isSpectator()) continue;
			if (player.isInvisible()) continue;

			if (Limbs.missing(player) != 0) bleedFromStumps(level, player, random);

			if (Organs.missing(player) == 0) continue;
			boolean ownView = player == mc.player && mc.options.getCameraType().isFirstPerson();
			if (!ownView && !Limbs.isHeadless(player)) {
				if (!Organs.has(player, Organ.LEFT_EYE) && random.nextInt(5) == 0) {
					weep(level, player, 1, random);
				}
				if (!Organs.has(player, Organ.RIGHT_EYE) && random.nextInt(5) == 0) {
					weep(level, player, -1, random);
				}
			}
			if (Organs.has(player, Organ.HEART)) continue;
			bleedFromChest(level, player, random);
		}
	}

	private static void bleedFromStumps(ClientLevel level, Player player, RandomSource random) {
		for (Limb limb : Limb.values()) {
			if (Limbs.has(player, limb)) continue;

			Vec3 at = Severing.limbPosition(player, limb);
			// a little below arm and leg stumps, a little above the neck
			double y = limb.isArm() ? at.y - 0.12
					: limb.isLeg() ? at.y - 0.10
					: at.y + 0.05;

			if (limb == Limb.HEAD) {
				// the neck spurts upward in bursts; their rate and force change over
				// the first 1200 ticks without a head
				float gone = Mth.clamp(1 - Limbs.headless(player) / 1200f, 0, 1);
				if (player.tickCount % (6 + (int) (gone * 14)) == 0) {
					for (int i = 0; i < 4; i++) {
						level.addParticle(ModParticles.BLOOD.get(), at.x, y, at.z,
								(random.nextDouble() - 0.5) * 0.08,
								0.12 - 0.06 * gone + random.nextDouble() * 0.05,
								(random.nextDouble() - 0.5) * 0.08);
					}
				}
			} else if (limb.isArm() && player.tickCount % 23 == 0) {
				// an arm stump lets out a small downward burst every 23 ticks
				for (int i = 0; i < 3; i++) {
					level.addParticle(ModParticles.BLOOD.get(), at.x, y, at.z,
							(random.nextDouble() - 0.5) * 0.06, -0.03,
							(random.nextDouble() - 0.5) * 0.06);
				}
			}

			// stray drips from every stump; leg stumps drip less often
			if (random.nextInt(limb.isLeg() ? 6 : 3) == 0) {
				level.addParticle(ModParticles.BLOOD_DRIP.get(),
						at.x + (random.nextDouble() - 0.5) * 0.08, y,
						at.z + (random.nextDouble() - 0.5) * 0.08,
						0, -0.02, 0);
			}
		}
	}

	/**
	 * A drop from an empty eye socket, carried out a touch along the look
	 * direction so it leaves the face rather than running flat down it.
	 */
	private static void weep(ClientLevel level, Player player, double side, RandomSource random) {
		Vec3 look = player.getViewVector(1);
		float yaw = player.getYHeadRot() * Mth.DEG_TO_RAD;
		// sideways from the head's facing; side picks the eye
		double lx = Mth.cos(yaw) * side, lz = Mth.sin(yaw) * side;

		Vec3 eye = player.getEyePosition();
		double x = eye.x + look.x * 0.27 + lx * 0.12;
		double y = eye.y + look.y * 0.27 - 0.03;
		double z = eye.z + look.z * 0.27 + lz * 0.12;

		level.addParticle(ModParticles.BLOOD_DRIP.get(), x, y, z,
				look.x * 0.015 + (random.nextDouble() - 0.5) * 0.004,
				-0.01,
				look.z * 0.015 + (random.nextDouble() - 0.5) * 0.004);
	}

	/**
	 * Bleeding from the chest where the heart was: periodic bursts pushed forward
	 * out of the body, with stray drips in between.
	 */
	private static void bleedFromChest(ClientLevel level, Player player, RandomSource random) {
		float gone = 1 - Organs.heartless(player) / 1200f;
		gone = Mth.clamp(gone, 0, 1);

		// just in front of the chest, slightly to the left
		float yaw = player.yBodyRot * Mth.DEG_TO_RAD;
		double fx = -Mth.sin(yaw), fz = Mth.cos(yaw); // body forward
		double lx = fz, lz = -fx;                     // body left
		double x = player.getX() + fx * 0.17 + lx * 0.08;
		double y = player.getY() + (player.isCrouching() ? 0.95 : 1.22);
		double z = player.getZ() + fz * 0.17 + lz * 0.08;

		// the higher gone is, the rarer, smaller and weaker the bursts
		int period = 12 + (int) (gone * 22);
		if (player.tickCount % period == 0) {
			int drops = 3 + random.nextInt(3) - (int) (gone * 2);
			double push = 0.14 - 0.07 * gone;
			for (int i = 0; i < drops; i++) {
				level.addParticle(ModParticles.BLOOD.get(), x, y, z,
						fx * push * (0.6 + random.nextDouble() * 0.6) + (random.nextDouble() - 0.5) * 0.04,
						-0.05 + random.nextDouble() * 0.04,
						fz * push * (0.6 + random.nextDouble() * 0.6) + (random.nextDouble() - 0.5) * 0.04);
			}
		}

		// the stray drip in between bursts
		if (random.nextInt(4) == 0) {
			level.addParticle(ModParticles.BLOOD_DRIP.get(),
					x + (random.nextDouble() - 0.5) * 0.06, y - 0.05, z + (random.nextDouble() - 0.5) * 0.06,
					fx * 0.01, -0.02, fz * 0.01);
		}
	}
}
