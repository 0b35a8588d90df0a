package com.pelnovex.binding.enchant;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The eldritch spells each player has learned.
 *
 * <p>A spell is learned by carrying any item that bears or stores it. The list is kept as a player attachment
 * and synced to the client, where the Binding Table reads it. See {@link EldritchTable}.</p>
 */
public class Knowing {

    /** Data attachments registered by this class. */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "binding");

    /**
     * The ids of the spells this player has learned. Kept across death.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<List<String>>> KNOWN =
            ATTACHMENTS.register("eldritch_known", () -> AttachmentType.<List<String>>builder(() -> new ArrayList<>())
                    .serialize(Codec.STRING.listOf().xmap(ArrayList::new, list -> list))
                    .copyOnDeath()
                    .build());

    /** Ticks between inventory scans. */
    private static final int LOOK_EVERY = 20;

    /**
     * hasData is checked first so that a player with no attachment knows nothing, and no empty
     * list is attached just by asking.
     */
    public static boolean knows(Player player, Eldritch spell) {
        return player.hasData(KNOWN) && player.getData(KNOWN).contains(spell.id());
    }

    /** How many of the spells this player has learned. */
    public static int count(Player player) {
        // No attachment counts as zero known spells.
        return player.hasData(KNOWN) ? player.getData(KNOWN).size() : 0;
    }

    /**
     * Records a spell as known and fires the advancement triggers; announces it to the player unless {@code quietly}.
     */
    public static void learn(ServerPlayer player, Eldritch spell, boolean quietly) {
        // getData attaches an empty list if the player has none yet.
        List<String> known = player.getData(KNOWN);
        // Learning a spell that is already known does nothing: no sync, no triggers, no message.
        if (!known.contains(spell.id())) {
            // Replaced with a copy rather than changed in place.
            List<String> updated = new ArrayList<>(known);
            updated.add(spell.id());
            player.setData(KNOWN, updated);
            sync(player);
            ModTriggers.fire(player, "eldritch_learned");
            // This compares how many spells are known against the number of Eldritch constants.
            if (updated.size() >= Eldritch.values().length) {
                ModTriggers.fire(player, "eldritch_all");
            }
            // Quiet learning still syncs and fires triggers; it only skips the message and sounds.
            if (quietly) return;
            player.displayClientMessage(Component.translatable("message.binding.eldritch.learned",
                    spell.displayName()).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            player.playNotifySound(SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F, 0.7F);
            player.playNotifySound(ModSounds.END_OF_TIMES_WHISPERS.get(), SoundSource.PLAYERS, 0.35F, 1.3F);
        }
    }

    /** Clears every learned spell and syncs the empty list. */
    public static void forgetAll(ServerPlayer player) {
        player.setData(KNOWN, new ArrayList<>());
        sync(player);
    }

    public static void sync(ServerPlayer player) {
        // Sends a snapshot copy, so the payload does not share the attachment's list.
        PacketDistributor.sendToPlayer(player, new EldritchKnownPayload(List.copyOf(player.getData(KNOWN))));
    }

    @SubscribeEvent
    public void onLogIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The client's list is filled on login, so the Binding Table has it before any scan
            // runs.
            sync(player);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Offsetting by entity id spreads the scans out. Each player is scanned once every 20
        // ticks, but not all players on the same tick.
        if (player.isSpectator() || ((player.tickCount + player.getId()) % LOOK_EVERY) != 0) return;
        if (count(player) >= Eldritch.values().length) return; // Nothing left to learn.

        // The full inventory, not just held or worn gear.
        Inventory inv = player.getInventory();
        // Every slot of the container is scanned, armour and offhand included.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            // Spells stored in a book.
            read(player, stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY));
            // Spells on the item itself.
            read(player, stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        }
    }

    private static void read(ServerPlayer player, ItemEnchantments enchantments) {
        // Skips stacks with no enchantments of this kind.
        if (enchantments.isEmpty()) return;
        for (Holder<Enchantment> held : enchantments.keySet()) {
            // Enchantments that are not eldritch are ignored.
            Eldritch spell = Eldritch.of(held);
            if (spell != null) {
                // Spells found in the inventory are always announced.
                learn(player, spell, false);
            }
        }
    }
}
