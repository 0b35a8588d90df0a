/*
 * Declares the mod's saved data attachments under the binding namespace and exposes each as a
 * holder that resolves once registration runs. Three curse attachments hold collections listed or
 * keyed by curse id. Each starts as a fresh empty mutable container and is decoded back into a
 * HashMap or ArrayList, so code can change a loaded value in place. Six integer counters start at
 * 0 and save as bare ints. The holders can be read only after ATTACHMENTS has been registered on
 * the mod event bus and the attachment registry has fired.
 */
package com.pelnovex.binding.registry;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Curse and body-state attachments.
 *
 * The three curse attachments copy on death; the body-state counters do not.
 */
public class ModAttachments {

    /**
     * Each register call below adds an entry here. Its supplier runs at registration time, so
     * every AttachmentType is built once during startup and not when the class loads.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "binding");

    /** Curse ids borne, in the order they were added. Decoded into a mutable ArrayList. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<List<String>>> CURSES =
            ATTACHMENTS.register("curses", () -> AttachmentType
                    .<List<String>>builder(() -> new ArrayList<>())
                    .serialize(Codec.STRING.listOf().xmap(ArrayList::new, l -> l))
                    .copyOnDeath()
                    .build());

    /** Curse id → curse level. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, Integer>>> CURSE_LEVELS =
            ATTACHMENTS.register("curse_levels", () -> AttachmentType
                    .<Map<String, Integer>>builder(() -> new HashMap<>())
                    .serialize(Codec.unboundedMap(Codec.STRING, Codec.INT).xmap(HashMap::new, m -> m))
                    .copyOnDeath()
                    .build());

    /** Curse id → UUID bound for it. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, UUID>>> PUPPET_CURSES =
            ATTACHMENTS.register("puppet_curses", () -> AttachmentType
                    .<Map<String, UUID>>builder(() -> new HashMap<>())
                    .serialize(Codec.unboundedMap(Codec.STRING, UUIDUtil.CODEC).xmap(HashMap::new, m -> m))
                    .copyOnDeath()
                    .build());

    // Persistent integer body-state counters, defaulting to 0; not copied on death.

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> MISSING_ORGANS =
            ATTACHMENTS.register("missing_organs", () -> AttachmentType
                    .<Integer>builder(() -> 0)
                    .serialize(Codec.INT)
                    .build());

    /**
     * This builder has no copyOnDeath, so a respawned player gets the default 0 here, while the
     * curse list and maps carry over.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> HEARTLESS =
            ATTACHMENTS.register("heartless", () -> AttachmentType
                    .<Integer>builder(() -> 0)
                    .serialize(Codec.INT)
                    .build());

    /**
     * Because of the default supplier, reading this from a holder that never set it yields 0
     * rather than null.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> ELDRITCH_ORGANS =
            ATTACHMENTS.register("eldritch_organs", () -> AttachmentType
                    .<Integer>builder(() -> 0)
                    .serialize(Codec.INT)
                    .build());

    /**
     * Saved with Codec.INT, so any int, including a negative one, round-trips unchanged; nothing
     * here enforces a range.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> MISSING_LIMBS =
            ATTACHMENTS.register("missing_limbs", () -> AttachmentType
                    .<Integer>builder(() -> 0)
                    .serialize(Codec.INT)
                    .build());

    /**
     * Values are saved under the id torn_limbs in the binding namespace, so renaming that string
     * would leave already saved values unread.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> TORN_LIMBS =
            ATTACHMENTS.register("torn_limbs", () -> AttachmentType
                    .<Integer>builder(() -> 0)
                    .serialize(Codec.INT)
                    .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> HEADLESS =
            ATTACHMENTS.register("headless", () -> AttachmentType
                    .<Integer>builder(() -> 0)
                    .serialize(Codec.INT)
                    .build());
}
