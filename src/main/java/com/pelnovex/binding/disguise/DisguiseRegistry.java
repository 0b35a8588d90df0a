package com.pelnovex.binding.disguise;

import com.pelnovex.binding.registry.ModAttachments;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Registrations for the corpse disguise. */
public final class DisguiseRegistry {
    /**
     * Holder class only; never instantiated.
     */
    private DisguiseRegistry() {
    }

    /**
     * The worn corpse stack itself, since its damage value measures the rot. Saved only when
     * not empty.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ItemStack>> WORN_CORPSE =
            ModAttachments.ATTACHMENTS.register("worn_corpse",
                    () -> AttachmentType.<ItemStack>builder(() -> ItemStack.EMPTY)
                            .serialize(ItemStack.OPTIONAL_CODEC, stack -> !stack.isEmpty())
                            .build());

    /**
     * Each sound is registered under its "disguise." key.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PUT_ON = ModSounds.register("disguise.put_on");
    public static final DeferredHolder<SoundEvent, SoundEvent> TAKE_OFF = ModSounds.register("disguise.take_off");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROT_AWAY = ModSounds.register("disguise.rot_away");

    /** The buzzing of flies. */
    public static final DeferredHolder<SoundEvent, SoundEvent> FLIES = ModSounds.register("disguise.flies");

    /** Flies that burst out when a worn skin rots away. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CARRION_FLY =
            ModParticles.PARTICLES.register("carrion_fly", () -> new SimpleParticleType(false));

    /**
     * Empty on purpose. Calling it loads this class, so the static registrations above run.
     */
    static void init() {
    }
}
