/*
 * Declares the twenty-six Voidkin sound events as static holders, each made by ModSounds.register
 * from a dotted name of the form voidkin.<kind>.<sound>. The fields are set in the order they are
 * written when the class first loads, and VoidkinSetup.init causes that load through the empty
 * init() right after VoidkinEntities.init(). A holder only points at a real SoundEvent once the
 * registry it went into has been filled, so reading it with get() belongs after registration has
 * run.
 */
package com.pelnovex.binding.endoftimes.kin;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** The sound events of the three Voidkin, registered through {@link ModSounds}. */
public final class VoidkinSounds {

    /**
     * Everything here is a static holder, so the private constructor keeps the class from being
     * made into objects.
     */
    private VoidkinSounds() {}

    // HOURMANTIS
    public static final DeferredHolder<SoundEvent, SoundEvent> HOURMANTIS_AMBIENT =
            ModSounds.register("voidkin.hourmantis.ambient");
    /**
     * The name follows the field: the kind in lower case, a dot, then the suffix in lower case, so
     * HOURMANTIS_RECKON is registered as voidkin.hourmantis.reckon; keeping that pairing when
     * adding a sound makes each field easy to match to its name.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HOURMANTIS_RECKON =
            ModSounds.register("voidkin.hourmantis.reckon");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOURMANTIS_STRIKE =
            ModSounds.register("voidkin.hourmantis.strike");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOURMANTIS_CROUCH =
            ModSounds.register("voidkin.hourmantis.crouch");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOURMANTIS_LEAP =
            ModSounds.register("voidkin.hourmantis.leap");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOURMANTIS_HURT =
            ModSounds.register("voidkin.hourmantis.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOURMANTIS_DEATH =
            ModSounds.register("voidkin.hourmantis.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOURMANTIS_STEP =
            ModSounds.register("voidkin.hourmantis.step");

    // VOIDKITE
    public static final DeferredHolder<SoundEvent, SoundEvent> VOIDKITE_AMBIENT =
            ModSounds.register("voidkin.voidkite.ambient");
    /**
     * The Voidkite has seven sounds, with a flap where the two walkers each have a step.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> VOIDKITE_INHALE =
            ModSounds.register("voidkin.voidkite.inhale");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOIDKITE_SNAP =
            ModSounds.register("voidkin.voidkite.snap");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOIDKITE_CHOKE =
            ModSounds.register("voidkin.voidkite.choke");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOIDKITE_FLAP =
            ModSounds.register("voidkin.voidkite.flap");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOIDKITE_HURT =
            ModSounds.register("voidkin.voidkite.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> VOIDKITE_DEATH =
            ModSounds.register("voidkin.voidkite.death");

    // PENDULUM
    public static final DeferredHolder<SoundEvent, SoundEvent> PENDULUM_AMBIENT =
            ModSounds.register("voidkin.pendulum.ambient");
    /**
     * The Pendulum has the largest set, eleven sounds, against eight for the Hourmantis.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PENDULUM_STEP =
            ModSounds.register("voidkin.pendulum.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> PENDULUM_KEEP =
            ModSounds.register("voidkin.pendulum.keep");
    public static final DeferredHolder<SoundEvent, SoundEvent> PENDULUM_RETURN =
            ModSounds.register("voidkin.pendulum.return");
    /**
     * An underscore stays inside the last part of the name, so this one is
     * voidkin.pendulum.toll_tell and sits beside voidkin.pendulum.toll rather than under it.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PENDULUM_TOLL_TELL =
            ModSounds.register("voidkin.pendulum.toll_tell");
    public static final DeferredHolder<SoundEvent, SoundEvent> PENDULUM_TOLL =
            ModSounds.register("voidkin.pendulum.toll");
    public static final DeferredHolder<SoundEvent, SoundEvent> PENDULUM_REEL =
            ModSounds.register("voidkin.pendulum.reel");
    public static final DeferredHolder<SoundEvent, SoundEvent> PENDULUM_HURT =
            ModSounds.register("voidkin.pendulum.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> PENDULUM_DEATH =
            ModSounds.register("voidkin.pendulum.death");
    /**
     * The two echo sounds follow the same rule, giving voidkin.pendulum.echo_break and
     * voidkin.pendulum.echo_fade.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PENDULUM_ECHO_BREAK =
            ModSounds.register("voidkin.pendulum.echo_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> PENDULUM_ECHO_FADE =
            ModSounds.register("voidkin.pendulum.echo_fade");

    /** Calling this loads the class, whose static init registers every field above once. */
    static void init() {}
}
