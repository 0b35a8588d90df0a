/*
 * Declares the Servant's sound events, six for the Eyeling and six for the Voidwing, each through
 * ModSounds.register with a name under the servant prefix. Each holder resolves only after
 * registration, so callers use get when they play a sound. init has no body, and calling it loads
 * the class so these fields exist before registration.
 */
package com.pelnovex.binding.servant;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Registers the Servant's sound events through {@link com.pelnovex.binding.registry.ModSounds},
 * all under the {@code servant.} prefix.
 */
public final class ServantSounds {
    private ServantSounds() {
    }

    public static final DeferredHolder<SoundEvent, SoundEvent> EYELING_AMBIENT =
            ModSounds.register("servant.eyeling_ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> EYELING_SHRIEK =
            ModSounds.register("servant.eyeling_shriek");
    public static final DeferredHolder<SoundEvent, SoundEvent> EYELING_HURT =
            ModSounds.register("servant.eyeling_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> EYELING_DEATH =
            ModSounds.register("servant.eyeling_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> EYELING_PECK =
            ModSounds.register("servant.eyeling_peck");
    public static final DeferredHolder<SoundEvent, SoundEvent> EYELING_BLINK =
            ModSounds.register("servant.eyeling_blink");

    public static final DeferredHolder<SoundEvent, SoundEvent> VOIDWING_FLAP =
            ModSounds.register("servant.voidwing_flap");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOIDWING_AMBIENT =
            ModSounds.register("servant.voidwing_ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOIDWING_HURT =
            ModSounds.register("servant.voidwing_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOIDWING_DEATH =
            ModSounds.register("servant.voidwing_death");
    /**
     * A sound event, separate from the whistle item of the same name in ServantItems, since the
     * two live in different registries.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> VOIDWING_WHISTLE =
            ModSounds.register("servant.voidwing_whistle");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOIDWING_FOLD =
            ModSounds.register("servant.voidwing_fold");

    /**
     * Called from ServantSetup.init; the empty body is enough because loading the class runs the
     * static initialisers above.
     */
    static void init() {
    }
}
