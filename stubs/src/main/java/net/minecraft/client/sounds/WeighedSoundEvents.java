// Stand-in for the host's WeighedSoundEvents: the sounds of one sound event, picked by weight.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    /**
     * Holds plain Sound entries only, while Minecraft's class holds Weighted<Sound> entries, so
     * there one event can contain another and getSound picks from it in turn.
     */
    private final List<Sound> list = new ArrayList<>();
    private final ResourceLocation location;
    @Nullable
    private final Component subtitle;

    public WeighedSoundEvents(ResourceLocation location, @Nullable String subtitle) {
        this.location = location;
        this.subtitle = subtitle == null ? null : Component.translatable(subtitle);
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public int getWeight() {
        int weight = 0;
        for (Sound sound : list) {
            weight += sound.getWeight();
        }
        return weight;
    }

    public Sound getSound(RandomSource random) {
        int weight = getWeight();
        if (list.isEmpty() || weight == 0) {
            return SoundManager.EMPTY_SOUND;
        }
        int pick = random.nextInt(weight);
        for (Sound sound : list) {
            pick -= sound.getWeight();
            if (pick < 0) {
                return sound;
            }
        }
        return SoundManager.EMPTY_SOUND;
    }

    public void addSound(Sound sound) {
        list.add(sound);
    }

    @Nullable
    public Component getSubtitle() {
        return subtitle;
    }
}
