/*
 * Tracks which puppet each curse on a player is tied to, and lifts those curses when that puppet
 * burns. A per-player attachment maps curse id to puppet UUID: record and forget keep it, and
 * liftFrom reads it. burned drops the puppet from the ledger, then lifts at once if the owner is
 * online, or queues the puppet id so onLogin can run liftFrom when the owner next joins.
 */
package com.pelnovex.binding.voodoo;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.Curses;
import com.pelnovex.binding.item.VoodooPuppetItem;
import com.pelnovex.binding.registry.ModAttachments;
import com.pelnovex.binding.registry.ModDataComponents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class PuppetCurses {

    /**
     * With a null puppet this removes the link. Flesh and crowned curses are never linked, so for
     * them the call only clears any old entry.
     */
    public static void record(Player player, Binding curse, @Nullable UUID puppet) {
        if (curse.flesh() || curse.crowned()) puppet = null;
        Map<String, UUID> map = new HashMap<>(player.getData(ModAttachments.PUPPET_CURSES.get()));
        // Works on a copy and returns before setData when nothing changes: removing an absent id,
        // or putting the puppet already stored (put returns that old value).
        if (puppet == null ? map.remove(curse.id()) == null : puppet.equals(map.put(curse.id(), puppet))) return;
        player.setData(ModAttachments.PUPPET_CURSES.get(), map);
    }

    public static void forget(Player player, Binding curse) { record(player, curse, null); }

    /**
     * The sighting is dropped from the ledger first in every case. An ownerless puppet stops here.
     * An offline owner is queued only when the puppet has an id. An online owner with an id-less
     * puppet gets an empty set, so nothing is lifted but the effects and the "felt" message still
     * show.
     */
    public static void burned(MinecraftServer server, ItemStack puppet) {
        UUID puppetId = puppet.get(ModDataComponents.PUPPET_ID.get());
        UUID person = VoodooPuppetItem.ownerId(puppet);
        PuppetLedger ledger = PuppetLedger.get(server);
        if (puppetId != null) ledger.forget(puppetId);
        if (person == null) return;

        ServerPlayer target = server.getPlayerList().getPlayer(person);
        if (target == null) {
            if (puppetId != null) ledger.burnedWhileAway(person, puppetId);
            return;
        }
        liftFrom(target, puppetId == null ? Set.of() : Set.of(puppetId));
    }

    /**
     * Returns how many curses were lifted. Ids unknown to Bindings are skipped and stay linked.
     * Flesh and crowned curses are only unlinked, and a failed Curses.lift also unlinks. Example:
     * two curses tied to puppet P, one crowned, gives 1.
     */
    public static int liftFrom(ServerPlayer target, Set<UUID> puppets) {
        List<Binding> lifted = new ArrayList<>();
        // A snapshot is iterated because forget replaces the attachment map inside the loop.
        for (var entry : new ArrayList<>(target.getData(ModAttachments.PUPPET_CURSES.get()).entrySet())) {
            if (!puppets.contains(entry.getValue())) continue;
            Binding curse = Bindings.byId(entry.getKey());
            if (curse == null) continue;
            if (curse.flesh() || curse.crowned()) {
                forget(target, curse);
                continue;
            }
            if (Curses.lift(target, curse)) lifted.add(curse);
            else forget(target, curse);
        }

        // Sound and flames play even when nothing was lifted.
        ServerLevel level = target.serverLevel();
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.6f, 0.7f);
        level.sendParticles(ParticleTypes.SMALL_FLAME, target.getX(), target.getY() + 1.0, target.getZ(),
                16, 0.3, 0.6, 0.3, 0.01);

        if (lifted.isEmpty()) {
            target.displayClientMessage(Component.translatable("message.binding.puppet_burned_felt")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), false);
        } else {
            MutableComponent names = Component.empty();
            for (int i = 0; i < lifted.size(); i++) {
                if (i > 0) names.append(", ");
                names.append(lifted.get(i).name().withStyle(ChatFormatting.RED));
            }
            target.displayClientMessage(Component.translatable("message.binding.puppet_burned_freed", names)
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), false);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8f, 1.3f);
            ModTriggers.fire(target, "freed_by_fire");
        }
        return lifted.size();
    }

    /**
     * Not static, so an instance must be registered on the event bus. takeBurned empties the
     * queue, so each queued burn is handled once.
     */
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Set<UUID> burned = PuppetLedger.get(player.server).takeBurned(player.getUUID());
        if (!burned.isEmpty()) liftFrom(player, burned);
    }
}
