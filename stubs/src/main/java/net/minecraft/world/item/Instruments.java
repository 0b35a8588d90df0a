// Stand-in for Minecraft's Instruments: the keys of the goat horn instruments, registered on first use.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class Instruments {
    public static final ResourceKey<Instrument> PONDER_GOAT_HORN = register("ponder_goat_horn");
    public static final ResourceKey<Instrument> SING_GOAT_HORN = register("sing_goat_horn");
    public static final ResourceKey<Instrument> SEEK_GOAT_HORN = register("seek_goat_horn");
    public static final ResourceKey<Instrument> FEEL_GOAT_HORN = register("feel_goat_horn");
    public static final ResourceKey<Instrument> ADMIRE_GOAT_HORN = register("admire_goat_horn");
    public static final ResourceKey<Instrument> CALL_GOAT_HORN = register("call_goat_horn");
    public static final ResourceKey<Instrument> YEARN_GOAT_HORN = register("yearn_goat_horn");
    public static final ResourceKey<Instrument> DREAM_GOAT_HORN = register("dream_goat_horn");

    private Instruments() {
    }

    /**
     * Registers everything when the class loads, names each sound after the horn and gives the
     * sound event the instrument's id, unlike the game, which registers instruments in its
     * registry bootstrap with the sounds item.goat_horn.sound.0 to 7.
     */
    private static ResourceKey<Instrument> register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        ResourceKey<Instrument> key = ResourceKey.create(Registries.INSTRUMENT, id);
        Holder<SoundEvent> sound = Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT,
                ResourceLocation.withDefaultNamespace("item.goat_horn.sound." + name.replace("_goat_horn", "")),
                SoundEvent.createVariableRangeEvent(id));
        Registry.register(BuiltInRegistries.INSTRUMENT, key, new Instrument(sound, 140, 256.0F));
        return key;
    }
}
