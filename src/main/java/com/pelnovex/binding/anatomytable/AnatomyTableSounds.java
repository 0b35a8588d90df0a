/*
 * Declares eight sound event holders, each registered through ModSounds.register under a name with
 * the "anatomy_table." prefix.
 */
package com.pelnovex.binding.anatomytable;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Sound events of the anatomy table. */
public final class AnatomyTableSounds {
    private AnatomyTableSounds() {}

    /**
     * The holders are created while the class initialises, and get() on one yields its SoundEvent
     * only once the registry has been filled.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CUT = ModSounds.register("anatomy_table.cut");
    public static final DeferredHolder<SoundEvent, SoundEvent> SQUELCH = ModSounds.register("anatomy_table.squelch");
    public static final DeferredHolder<SoundEvent, SoundEvent> TEAR = ModSounds.register("anatomy_table.tear");
    public static final DeferredHolder<SoundEvent, SoundEvent> STITCH = ModSounds.register("anatomy_table.stitch");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHOP = ModSounds.register("anatomy_table.chop");
    public static final DeferredHolder<SoundEvent, SoundEvent> LAY = ModSounds.register("anatomy_table.lay");
    public static final DeferredHolder<SoundEvent, SoundEvent> HEARTBEAT = ModSounds.register("anatomy_table.heartbeat");
    public static final DeferredHolder<SoundEvent, SoundEvent> WAKE = ModSounds.register("anatomy_table.wake");

    /**
     * The body is empty, but calling it forces the class to initialise, so the register calls in
     * the static fields above run at that moment.
     */
    static void init() {}
}
