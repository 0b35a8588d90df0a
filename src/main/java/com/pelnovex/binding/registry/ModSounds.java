/*
 * Declares the mod's sound events as deferred holders, each created through one helper that turns
 * a dotted path into a variable-range sound event in the binding namespace. The holders are built
 * during static initialization in source order, while the SoundEvent objects themselves are made
 * only when the register fires. Each path string is the id that the asset sound definitions must
 * use, and several differ from the constant that holds them.
 */
package com.pelnovex.binding.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModSounds {
    /**
     * Must stay above every holder: the field initializers call register in source order, and a
     * later declaration would still be null when they run.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "binding");

    // End of Times
    public static final DeferredHolder<SoundEvent, SoundEvent> END_OF_TIMES_ENTER =
            register("end_of_times.enter");
    /**
     * Calling get on any of these holders throws until the sound registry has been filled, so only
     * code that runs after registration may play them.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> END_OF_TIMES_GLITCH =
            register("end_of_times.glitch");
    public static final DeferredHolder<SoundEvent, SoundEvent> END_OF_TIMES_AMBIENT =
            register("end_of_times.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> END_OF_TIMES_WHISPERS =
            register("end_of_times.whispers");

    // Body horror
    public static final DeferredHolder<SoundEvent, SoundEvent> HARVEST_SQUELCH =
            register("harvest.squelch");
    public static final DeferredHolder<SoundEvent, SoundEvent> HARVEST_RIP =
            register("harvest.rip");
    /**
     * The id uses the heart group, so this constant resolves to binding:heart.beat and BLOOD_BURST
     * below to binding:heart.burst, not to names built from the constants.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HEARTBEAT =
            register("heart.beat");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_BURST =
            register("heart.burst");

    // Ritual
    public static final DeferredHolder<SoundEvent, SoundEvent> RITUAL_BEGIN =
            register("ritual.begin");
    /**
     * Resolves to binding:ritual.ignite; CHALK_DRAW and ELDRITCH_GROW below likewise map to
     * ritual.chalk and ritual.grow.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SIGIL_IGNITE =
            register("ritual.ignite");
    public static final DeferredHolder<SoundEvent, SoundEvent> RITUAL_SCREAM =
            register("ritual.scream");
    public static final DeferredHolder<SoundEvent, SoundEvent> RITUAL_END =
            register("ritual.end");
    public static final DeferredHolder<SoundEvent, SoundEvent> RITUAL_FAIL =
            register("ritual.fail");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHALK_DRAW =
            register("ritual.chalk");
    public static final DeferredHolder<SoundEvent, SoundEvent> ELDRITCH_GROW =
            register("ritual.grow");

    // Severing
    public static final DeferredHolder<SoundEvent, SoundEvent> SEVER =
            register("body.sever");
    public static final DeferredHolder<SoundEvent, SoundEvent> REATTACH =
            register("body.reattach");

    // Eldritch deep
    public static final DeferredHolder<SoundEvent, SoundEvent> DEEP_AMBIENT =
            register("eldritch_deep.ambient");

    // Tentacle
    public static final DeferredHolder<SoundEvent, SoundEvent> TENTACLE_HACK =
            register("tentacle.hack");
    public static final DeferredHolder<SoundEvent, SoundEvent> TENTACLE_LASH =
            register("tentacle.lash");
    public static final DeferredHolder<SoundEvent, SoundEvent> TENTACLE_GRAB =
            register("tentacle.grab");
    public static final DeferredHolder<SoundEvent, SoundEvent> TENTACLE_EMERGE =
            register("tentacle.emerge");

    // Voodoo
    public static final DeferredHolder<SoundEvent, SoundEvent> PLUCK =
            register("voodoo.pluck");
    public static final DeferredHolder<SoundEvent, SoundEvent> PRICK =
            register("voodoo.prick");

    // Mire Stalker
    public static final DeferredHolder<SoundEvent, SoundEvent> STALKER_AMBIENT =
            register("mire_stalker.ambient");
    /**
     * The constants use the STALKER prefix while the ids use the mire_stalker group, so this one
     * is binding:mire_stalker.listen.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STALKER_LISTEN =
            register("mire_stalker.listen");
    public static final DeferredHolder<SoundEvent, SoundEvent> STALKER_HUNT =
            register("mire_stalker.hunt");
    public static final DeferredHolder<SoundEvent, SoundEvent> STALKER_HURT =
            register("mire_stalker.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> STALKER_DEATH =
            register("mire_stalker.death");

    // World Maw
    public static final DeferredHolder<SoundEvent, SoundEvent> MAW_WAKE =
            register("maw.wake");
    /**
     * MAW_STIR, declared further down, also sits under the maw group as binding:maw.stir, so the
     * group holds eight ids.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MAW_AMBIENT =
            register("maw.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAW_ROAR =
            register("maw.roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAW_SPIT =
            register("maw.spit");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAW_BITE =
            register("maw.bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAW_HURT =
            register("maw.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAW_DEATH =
            register("maw.death");

    // Ichor Spit
    public static final DeferredHolder<SoundEvent, SoundEvent> ICHOR_SPLASH =
            register("ichor_glob.splash");

    // Maw stirring
    public static final DeferredHolder<SoundEvent, SoundEvent> MAW_STIR =
            register("maw.stir");

    // Grapple
    public static final DeferredHolder<SoundEvent, SoundEvent> GRAPPLE_FIRE =
            register("grapple.fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRAPPLE_LATCH =
            register("grapple.latch");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRAPPLE_RETRACT =
            register("grapple.retract");

    // The Unblinking Eye
    public static final DeferredHolder<SoundEvent, SoundEvent> UNBLINKING_WAKE =
            register("unblinking.wake");
    public static final DeferredHolder<SoundEvent, SoundEvent> UNBLINKING_AMBIENT =
            register("unblinking.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> UNBLINKING_BLINK =
            register("unblinking.blink");
    public static final DeferredHolder<SoundEvent, SoundEvent> UNBLINKING_CHARGE =
            register("unblinking.charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> UNBLINKING_BEAM =
            register("unblinking.beam");
    public static final DeferredHolder<SoundEvent, SoundEvent> UNBLINKING_FLARE =
            register("unblinking.flare");
    public static final DeferredHolder<SoundEvent, SoundEvent> UNBLINKING_WEEP =
            register("unblinking.weep");
    public static final DeferredHolder<SoundEvent, SoundEvent> UNBLINKING_HURT =
            register("unblinking.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> UNBLINKING_DEATH =
            register("unblinking.death");

    // Blood Tear
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_TEAR_HIT =
            register("blood_tear.hit");

    // Rift
    public static final DeferredHolder<SoundEvent, SoundEvent> RIFT_OPEN =
            register("rift.open");
    /**
     * The rift entries are the last in the class, and new holders can follow them because only the
     * position of SOUNDS above them matters.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RIFT_HUM =
            register("rift.hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> RIFT_PULL =
            register("rift.pull");
    public static final DeferredHolder<SoundEvent, SoundEvent> RIFT_CLOSE =
            register("rift.close");

    /**
     * Builds the holder for binding:<path>; for example, register("rift.close") yields the id
     * binding:rift.close. With a variable range, hearing distance follows volume: 16 blocks at
     * volume 1.0 or below and 16 × volume above that, so a volume of 4.0 reaches 64 blocks.
     * Reusing a path throws a duplicate registration error, and calling this after the sound
     * register event has fired also throws. An invalid path, such as one with uppercase letters,
     * fails as soon as it is registered.
     */
    public static DeferredHolder<SoundEvent, SoundEvent> register(String path) {
        return SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("binding", path)
        ));
    }
}
