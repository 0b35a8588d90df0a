package com.pelnovex.binding.spoils;

import com.pelnovex.binding.advancement.ModTriggers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Game events for the Spoils: the full-set damage reduction, the equip trigger and sound, and the
 * per-player Readiness, Senses and Irisglass bookkeeping.
 */
public class SpoilsEvents {

    public SpoilsEvents() {
    }

    /**
     * A full set of any Spoil takes 12% off incoming damage, except damage that bypasses
     * invulnerability.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onDamage(LivingDamageEvent.Pre event) {
        DamageSource source = event.getContainer().getSource();

        // Damage tagged as bypassing invulnerability (such as /kill or the void) keeps its full
        // amount. Damage already at or below zero is skipped, so scaling never touches it.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || event.getNewDamage() <= 0.0F) {
            return;
        }

        if (SpoilArmorItem.anyFullSet(event.getEntity())) {
            // At LOW priority this runs after handlers at normal and higher priority, so it scales
            // whatever they left. For example, 10 becomes 8.8.
            event.setNewDamage(event.getNewDamage() * 0.88F);
        }
    }

    /**
     * Putting on a piece that completes a full set fires that Spoil's trigger; taking a piece off
     * into an empty slot plays the material's equip sound.
     */
    @SubscribeEvent
    public void onEquip(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !event.getSlot().isArmor()) {
            return;
        }

        ItemStack from = event.getFrom();
        ItemStack to = event.getTo();
        // A change that keeps the same item, such as lost durability on the same piece, neither
        // fires the trigger nor plays the sound.
        if (from.getItem() == to.getItem()) {
            return;
        }

        if (to.getItem() instanceof SpoilArmorItem armour && SpoilArmorItem.fullSet(player, armour.spoil())) {
            // The trigger id is built from the Spoil's id, so renaming an id also renames the
            // trigger it fires.
            ModTriggers.fire(player, "spoils_" + armour.spoil().id());
        }

        // The sound plays only when the slot is left empty, not when one piece is swapped for
        // another. A null player in playSound means everyone nearby hears it, the wearer included.
        if (from.getItem() instanceof SpoilArmorItem armour && to.isEmpty()
                && player.isAlive() && !player.isSpectator() && !player.isSilent()) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    armour.spoil().material().value().equipSound().value(), player.getSoundSource(),
                    0.7F, 0.8F);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // PlayerTickEvent fires on both sides, but this bookkeeping runs only on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Readiness runs once a second, and Senses flushes four times a second. Both are timed
        // from the player's own tickCount, so different players fall on different ticks.
        if (player.tickCount % 20 == 0) {
            Readiness.tick(player);
        }

        if (player.tickCount % 5 == 0) {
            Senses.flush(player);
        }
    }

    // Readiness is sent to the client when a player logs in and when they respawn.

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Readiness.sync(player);
        }
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Readiness.sync(player);
            Senses.forget(player, true);
        }
    }

    // Senses state is dropped on respawn and when changing dimension.

    @SubscribeEvent
    public void onChangedRealm(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Senses.forget(player, true);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Senses.forget(player, false);
            IrisglassPowers.forget(player);
        }
    }

    // Whatever IrisglassPowers still holds is released before the server shuts down.

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        IrisglassPowers.releaseAll();
    }
}
