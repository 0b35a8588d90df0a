// Stand-in for Minecraft's Instrument: the sound, use time and range of a horn.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public record Instrument(Holder<SoundEvent> soundEvent, int useDuration, float range) {
    /** A registered instrument by its id. */
    public static final com.mojang.serialization.Codec<Holder<Instrument>> CODEC = com.mojang.serialization.Codec.STRING.comapFlatMap(
            id -> {
                // Only ids found in the built-in registry decode here, while Minecraft's codec
                // also accepts an instrument written out in full.
                net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(id);
                java.util.Optional<? extends Holder<Instrument>> holder = rl == null ? java.util.Optional.empty()
                        : net.minecraft.core.registries.BuiltInRegistries.INSTRUMENT.getHolder(
                                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.INSTRUMENT, rl));
                return holder.isPresent() ? com.mojang.serialization.DataResult.success((Holder<Instrument>) holder.get())
                        : com.mojang.serialization.DataResult.error(() -> "Unknown instrument " + id);
            }, Holder::getRegisteredName);
}
