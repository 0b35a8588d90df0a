/*
 * Registers the flesh sound events through ModSounds as deferred holders and combines them into
 * block SoundTypes. The DeferredSoundType entries receive the holders themselves, which act as
 * suppliers resolved when a sound plays, so building them in static fields doesn't need the
 * registry filled yet. TOOTH uses only vanilla events and so is a plain SoundType.
 */
package com.pelnovex.binding.viscera.flesh;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.SoundType;
import net.neoforged.neoforge.common.util.DeferredSoundType;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The Viscera flesh sounds and the material sound types built from them.
 */
public final class FleshSounds {
    private FleshSounds() {}

    // --- block foley ------------------------------------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> FLESH_BREAK = ModSounds.register("viscera.flesh.break");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLESH_STEP = ModSounds.register("viscera.flesh.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLESH_PLACE = ModSounds.register("viscera.flesh.place");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLESH_HIT = ModSounds.register("viscera.flesh.hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLESH_FALL = ModSounds.register("viscera.flesh.fall");

    // --- the living machines ---------------------------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> HEART_BLOCK_BEAT = ModSounds.register("viscera.flesh.heart_block");
    public static final DeferredHolder<SoundEvent, SoundEvent> LUNG_BLOCK_BREATHE = ModSounds.register("viscera.flesh.lung_block");

    // --- bile ---------------------------------------------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> BILE_BUBBLE = ModSounds.register("viscera.flesh.bile_bubble");
    /**
     * Registered under viscera.flesh.dissolve, not a bile_ name, so anything looking this sound up
     * by id must use that string.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BILE_DISSOLVE = ModSounds.register("viscera.flesh.dissolve");

    // --- material sound types ----------------------------------------------
    //
    // The tissue types use the flesh sounds above. The tooth borrows vanilla's
    // bone-block set.

    public static final SoundType FLESH = new DeferredSoundType(1.0f, 1.0f, FLESH_BREAK, FLESH_STEP, FLESH_PLACE, FLESH_HIT, FLESH_FALL);
    /**
     * Same five events as FLESH at 0.7 volume and 1.45 pitch, so membrane sounds quieter and
     * higher.
     */
    public static final SoundType MEMBRANE = new DeferredSoundType(0.7f, 1.45f, FLESH_BREAK, FLESH_STEP, FLESH_PLACE, FLESH_HIT, FLESH_FALL);
    /**
     * The hit slot is the vanilla amethyst sound, passed as a lambda because this constructor
     * takes a supplier in every slot.
     */
    public static final SoundType FLESHY_ORE = new DeferredSoundType(1.0f, 0.9f, FLESH_BREAK, FLESH_STEP, FLESH_PLACE, () -> SoundEvents.AMETHYST_BLOCK_HIT, FLESH_FALL);
    /**
     * Pitch 1.6 raises the bone-block set; volume 0.9 keeps it slightly below full.
     */
    public static final SoundType TOOTH = new SoundType(0.9f, 1.6f, SoundEvents.BONE_BLOCK_BREAK, SoundEvents.BONE_BLOCK_STEP, SoundEvents.BONE_BLOCK_PLACE, SoundEvents.BONE_BLOCK_HIT, SoundEvents.BONE_BLOCK_FALL);

    /**
     * Called during setup so the holders above are created.
     */
    public static void init() {}
}
