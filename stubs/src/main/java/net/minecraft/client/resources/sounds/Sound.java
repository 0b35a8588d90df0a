// Stand-in for the host's Sound: one sound file with its volume, pitch, weight and attenuation distance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class Sound {
    public static final ResourceLocation EMPTY_SOUND_LOCATION = ResourceLocation.withDefaultNamespace("empty");

    private final ResourceLocation location;
    private final float volume;
    private final float pitch;
    private final int weight;
    private final boolean stream;
    private final int attenuationDistance;

    public Sound(ResourceLocation location, float volume, float pitch, int weight, boolean stream, int attenuationDistance) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.stream = stream;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public ResourceLocation getPath() {
        return location.withPath("sounds/" + location.getPath() + ".ogg");
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Here and in getPitch the random source is ignored; the game's Sound keeps sampled values
     * drawn with it.
     */
    public float getVolume(RandomSource random) {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public float getPitch(RandomSource random) {
        return pitch;
    }

    public int getWeight() {
        return weight;
    }

    public boolean shouldStream() {
        return stream;
    }

    public int getAttenuationDistance() {
        return attenuationDistance;
    }

    @Override
    public String toString() {
        return "Sound[" + location + "]";
    }
}
