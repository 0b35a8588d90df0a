/*
 * Declares the invasion's sound holders, each created through ModSounds as soon as the class
 * loads. Calling the empty init from InvasionSetup.init is what forces that load. Separately,
 * borrowed finds a sound by path under the binding namespace at call time and keeps any it finds
 * in a map. play builds on borrowed and plays in the world only when the sound exists, while
 * playTo sends an already known sound to a single player.
 */
package com.pelnovex.binding.invasion;

import com.pelnovex.binding.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class InvasionSounds {

    private InvasionSounds() {
    }

    // Warnings
    public static final DeferredHolder<SoundEvent, SoundEvent> WARN_GATE = ModSounds.register("invasion.warn_gate");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARN_MIRE = ModSounds.register("invasion.warn_mire");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARN_VISCERA = ModSounds.register("invasion.warn_viscera");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARN_WHORL = ModSounds.register("invasion.warn_whorl");

    // Moments
    public static final DeferredHolder<SoundEvent, SoundEvent> MOMENT_GATE = ModSounds.register("invasion.moment_gate");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOMENT_MIRE = ModSounds.register("invasion.moment_mire");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOMENT_VISCERA = ModSounds.register("invasion.moment_viscera");
    public static final DeferredHolder<SoundEvent, SoundEvent> MOMENT_WHORL = ModSounds.register("invasion.moment_whorl");

    public static final DeferredHolder<SoundEvent, SoundEvent> RECEDE = ModSounds.register("invasion.recede");
    public static final DeferredHolder<SoundEvent, SoundEvent> WITHDRAW = ModSounds.register("invasion.withdraw");

    // Starwretch
    public static final DeferredHolder<SoundEvent, SoundEvent> STAR_FALL = ModSounds.register("invasion.star_fall");
    public static final DeferredHolder<SoundEvent, SoundEvent> STAR_IMPACT = ModSounds.register("invasion.star_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> STAR_SONG = ModSounds.register("invasion.star_song");
    public static final DeferredHolder<SoundEvent, SoundEvent> STAR_CRACK = ModSounds.register("invasion.star_crack");
    public static final DeferredHolder<SoundEvent, SoundEvent> STAR_HURT = ModSounds.register("invasion.star_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> STAR_SHATTER = ModSounds.register("invasion.star_shatter");

    /**
     * The body is empty on purpose: calling it makes the JVM initialise the class, and so run the
     * field initialisers above.
     */
    static void init() {
        // Loads the class so the static holders register.
    }

    /** Sounds looked up by path, found if they are registered and heard as nothing if they are not. */
    private static final Map<String, SoundEvent> BORROWED = new HashMap<>();

    @Nullable
    public static SoundEvent borrowed(String path) {
        // computeIfAbsent records no entry when the lookup returns null. So a registered sound is
        // cached once found, but a missing one is looked up again on every call. For example,
        // "invasion.star_song" is looked up as binding:invasion.star_song.
        return BORROWED.computeIfAbsent(path, p -> {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("binding", p);
            return BuiltInRegistries.SOUND_EVENT.containsKey(id) ? BuiltInRegistries.SOUND_EVENT.get(id) : null;
        });
    }

    /**
     * A sound that may not be there is heard as nothing.
     */
    public static void play(ServerLevel level, Vec3 at, String path, float volume, float pitch) {
        SoundEvent sound = borrowed(path);
        // With no player to leave out, every player in range hears it, and the HOSTILE source puts
        // its volume under the hostile-creatures slider.
        if (sound != null) level.playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Plays a sound to this player alone, at their position.
     */
    public static void playTo(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        // The packet goes only down this player's connection, so no one else hears it. It plays at
        // the position the player had when this was called and does not follow them, with a seed
        // drawn from the player's random.
        player.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
                SoundSource.HOSTILE, player.getX(), player.getY(), player.getZ(), volume, pitch, player.getRandom().nextLong()));
    }
}
