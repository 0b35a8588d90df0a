package com.pelnovex.binding.viscera.heart.client;

import com.pelnovex.binding.viscera.heart.FleshRiftEntity;
import com.pelnovex.binding.viscera.heart.HeartSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/// The looping hum of a flesh rift, at its center: louder as it opens, lower in pitch while it seals, and gone with
/// the rift.
public class FleshRiftHum extends AbstractTickableSoundInstance {
	private final FleshRiftEntity rift;

	public FleshRiftHum(FleshRiftEntity rift) {
		super(HeartSounds.RIFT_HUM.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());

		this.rift = rift;
		this.looping = true;
		this.delay = 0;
		// Starts nearly silent; the volume follows the rift's opening.
		this.volume = 0.01F;
		Vec3 c = rift.center();
		this.x = c.x;
		this.y = c.y;
		this.z = c.z;
	}

	@Override
	public void tick() {
		if (rift.isRemoved()) {
			stop();

			return;
		}

		float open = rift.openness(0.0F);

		// Full volume of 1.8 times openness reaches 1.0 at about 0.56 open.
		this.volume = Math.max(0.01F, 1.8F * open);
		// While sealing, the pitch falls from 1.0 to 0.7 as openness drops to 0.
		this.pitch = rift.isSealing(0.0F) ? (0.7F + (0.3F * open)) : 1.0F;
	}

	@Override
	public boolean canStartSilent() {
		return true;
	}
}
