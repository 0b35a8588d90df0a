/*
 * Registers the sound events the sky kin play, each under a "skykin."-prefixed name, all through
 * the shared sound register. The 24 entries fall into five groups: four for the chanter and seven
 * for the welter. Starwretch has nine and Drowsy two, followed by one each for the wakebone and
 * the star ember. Each holder resolves only once the register has fired, so a sound is read
 * through get() at play time rather than stored early. The empty init() only forces this class to
 * load, so every holder below is registered in time.
 */
package com.pelnovex.binding.backofsky.kin;

import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class SkyKinSounds {
    private SkyKinSounds() {}

    /**
     * Chanter sounds: its note, a sour note, hurt and death.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CHANTER_NOTE = ModSounds.register("skykin.chanter_note");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHANTER_SOUR = ModSounds.register("skykin.chanter_sour");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHANTER_HURT = ModSounds.register("skykin.chanter_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHANTER_DEATH = ModSounds.register("skykin.chanter_death");
    /**
     * Welter sounds, covering idle, reaching, engulfing, the sound while someone is held inside,
     * popping, bubbling and being hurt.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> WELTER_AMBIENT = ModSounds.register("skykin.welter_ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> WELTER_REACH = ModSounds.register("skykin.welter_reach");
    public static final DeferredHolder<SoundEvent, SoundEvent> WELTER_ENGULF = ModSounds.register("skykin.welter_engulf");
    public static final DeferredHolder<SoundEvent, SoundEvent> WELTER_INSIDE = ModSounds.register("skykin.welter_inside");
    public static final DeferredHolder<SoundEvent, SoundEvent> WELTER_POP = ModSounds.register("skykin.welter_pop");
    public static final DeferredHolder<SoundEvent, SoundEvent> WELTER_BUBBLE = ModSounds.register("skykin.welter_bubble");
    public static final DeferredHolder<SoundEvent, SoundEvent> WELTER_HURT = ModSounds.register("skykin.welter_hurt");
    /**
     * Starwretch sounds, covering falling and impact, idle, pounce, raise, smash, cooling, hurt
     * and death.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STARWRETCH_FALL = ModSounds.register("skykin.starwretch_fall");
    public static final DeferredHolder<SoundEvent, SoundEvent> STARWRETCH_IMPACT = ModSounds.register("skykin.starwretch_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> STARWRETCH_AMBIENT = ModSounds.register("skykin.starwretch_ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> STARWRETCH_POUNCE = ModSounds.register("skykin.starwretch_pounce");
    public static final DeferredHolder<SoundEvent, SoundEvent> STARWRETCH_RAISE = ModSounds.register("skykin.starwretch_raise");
    public static final DeferredHolder<SoundEvent, SoundEvent> STARWRETCH_SMASH = ModSounds.register("skykin.starwretch_smash");
    public static final DeferredHolder<SoundEvent, SoundEvent> STARWRETCH_COOL = ModSounds.register("skykin.starwretch_cool");
    public static final DeferredHolder<SoundEvent, SoundEvent> STARWRETCH_HURT = ModSounds.register("skykin.starwretch_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> STARWRETCH_DEATH = ModSounds.register("skykin.starwretch_death");
    /**
     * Sounds for Drowsy, nodding and waking.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DROWSY_NOD = ModSounds.register("skykin.drowsy_nod");
    public static final DeferredHolder<SoundEvent, SoundEvent> DROWSY_WAKE = ModSounds.register("skykin.drowsy_wake");
    /**
     * Item sounds, for the wakebone and the star ember.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> WAKEBONE = ModSounds.register("skykin.wakebone");
    public static final DeferredHolder<SoundEvent, SoundEvent> STAR_EMBER = ModSounds.register("skykin.star_ember");

    /**
     * Empty; calling it loads the class so the holders above are registered.
     */
    static void init() {}
}
