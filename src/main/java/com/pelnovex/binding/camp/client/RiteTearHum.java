package com.pelnovex.binding.camp.client;

import com.pelnovex.binding.camp.RiteTearEntity;
import com.pelnovex.binding.viscera.heart.HeartSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * A looping hum for as long as a rift exists, growing louder as it opens and
 * dropping in pitch while it seals.
 */
public class RiteTearHum extends AbstractTickableSoundInstance {

	private final RiteTearEntity tear;

	private RiteTearHum(RiteTearEntity tear) {
		super(HeartSounds.RIFT_HUM.get(), SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
		this.tear = tear;
		this.looping = true;           // we end it, not the length of the file
		this.delay = 0;
		this.volume = 0.01F;
		Vec3 c = tear.center();
		this.x = c.x;
		this.y = c.y;
		this.z = c.z;
	}

	public static void start(RiteTearEntity tear) {
		Minecraft.getInstance().getSoundManager().play(new RiteTearHum(tear));
	}

	@Override
	public void tick() {
		// The instance outlives the entity it follows: once the tear is gone,
		// the hum should be too.
		if (tear.isRemoved()) {
			stop();
			return;
		}

		float open = tear.openness(0);
		volume = Math.max(0.01F, 1.8F * open);
		pitch = tear.isSealing(0)
				? 0.55F + 0.3F * open
				: 0.8F;
	}

	@Override
	public boolean canStartSilent() {
		return true;
	}
}
