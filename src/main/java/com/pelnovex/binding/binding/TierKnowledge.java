package com.pelnovex.binding.binding;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.binding.crown.CrownSounds;
import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Tracks the highest tier of the binding table each player knows. Stored as a
 * serialized attachment that survives death, and synced to the player's
 * client on login, respawn, dimension change and every change.
 */
public final class TierKnowledge {

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "binding");

    /** The highest tier of the table the player knows; 0 until settled, read as at least 1. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> KNOWN = ATTACHMENTS.register(
            "binding_tiers", () -> AttachmentType.builder(() -> 0)
                    .serialize(Codec.INT)
                    .copyOnDeath()
                    .build());

    /** How many tiers of the table the player knows (1–7). */
    public static int known(Player player) {
        // An absent attachment reads as 1, and the unsettled default of 0 also clamps to 1.
        return TableTier.clamp(player.hasData(KNOWN) ? player.getData(KNOWN) : 1);
    }

    /** Whether this binding's tier is within what the player knows. */
    public static boolean knows(Player player, Binding binding) {
        return binding.tier() <= known(player);
    }

    /**
     * Raises the player's known tier to {@code tier}. Does nothing if they
     * already know that far; otherwise syncs, sends a message naming the new
     * tier in its colour, plays the reveal sounds and fires the matching
     * advancement trigger.
     */
    public static void reveal(ServerPlayer player, int tier) {
        int had = known(player);
        // The request is clamped first, so asking for tier 9 reveals VII, and any later request
        // for 9 does nothing.
        tier = TableTier.clamp(tier);
        if (tier <= had) {
            return;
        }
        player.setData(KNOWN, tier);
        sync(player, had);

        // This is an effectively final copy for the style lambda, since tier was reassigned above.
        int shown = tier;
        // The plural message is used when more than one tier opens at once, e.g. going from 2
        // straight to 5.
        player.sendSystemMessage(Component.translatable(
                        tier - had > 1 ? "message.binding.tiers_learned" : "message.binding.tier_learned",
                        TableTier.fullName(tier).withStyle(s -> s.withColor(TableTier.color(shown))))
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        player.playNotifySound(SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F, 0.8F);
        player.playNotifySound(ModSounds.END_OF_TIMES_WHISPERS.get(), SoundSource.PLAYERS, 0.35F, 1.25F);
        player.playNotifySound(tier >= TableTier.CROWNED ? CrownSounds.REVEAL.get() : SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.9F, tier >= TableTier.CROWNED ? 1.0F : 1.3F);
        ModTriggers.fire(player, "learn_tier_" + tier);
    }

    /** Sets the player's known tier directly and syncs it. */
    public static void set(ServerPlayer player, int tier) {
        // Unlike reveal, this can lower the tier, and the sync then sends from as 0.
        int had = known(player);
        player.setData(KNOWN, TableTier.clamp(tier));
        sync(player, had);
    }

    /**
     * Sends the player's known tier to their client, along with the tier it
     * widened from, or 0 when it did not just widen.
     */
    public static void sync(ServerPlayer player, int from) {
        int known = known(player);
        // from is sent only for a real widening. sync(player, 3) with 5 known sends (5, 3), while
        // a lowered or unchanged tier sends (known, 0).
        PacketDistributor.sendToPlayer(player, new TierKnowledgePayload(known, from > 0 && from < known ? from : 0));
    }

    /** Recomputes the player's known tier from their advancements and syncs it. */
    public static void reckon(ServerPlayer player) {
        // Zeroing first stops settle from returning early on the stored value.
        player.setData(KNOWN, 0);
        settle(player);
        sync(player, 0);
    }

    /** If no known tier is stored yet, derives it from the tier advancements the player has completed. */
    private static void settle(ServerPlayer player) {
        if (player.hasData(KNOWN) && player.getData(KNOWN) > 0) {
            return;
        }

        int tier = 1;

        // The highest completed tier advancement wins, even without the earlier ones: tier_2 and
        // tier_4 done gives 4.
        for (int t = 2; t <= TableTier.MAX; t++) {
            if (done(player, "tier_" + t)) {
                tier = t;
            }
        }

        // bind_eldritch only lifts a lower result to 5. It never lowers tier 6 or 7.
        if (tier < 5 && done(player, "bind_eldritch")) {
            tier = 5;
        }

        player.setData(KNOWN, tier);
    }

    private static boolean done(ServerPlayer player, String advancement) {
        AdvancementHolder holder = player.server.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("binding", advancement));
        // An advancement not loaded on the server counts as not done.
        return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /**
     * These handlers are instance methods, so an instance has to be registered on the event bus,
     * not the class.
     */
    @SubscribeEvent
    public void onLogIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            settle(player);
            sync(player, 0);
        }
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // copyOnDeath carries the value over, but the client is told again after respawn.
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player, 0);
        }
    }

    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player, 0);
        }
    }
}
