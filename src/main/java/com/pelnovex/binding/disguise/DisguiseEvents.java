package com.pelnovex.binding.disguise;

import com.pelnovex.binding.corpse.CorpseData;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Game events for a player wearing a corpse: rot over time, soaked damage, drops on death,
 * carrying state across clones and keeping clients in sync.
 */
public final class DisguiseEvents {
    /** A quarter of the incoming damage. */
    private static final float SOAK = 0.25F;
    /** Seconds of freshness spent per point of damage soaked. */
    private static final int SECONDS_PER_POINT = 4;

    private DisguiseEvents() {
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only a living, non-spectating wearer spends freshness.
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }
        CorpseData corpse = WornCorpses.disguise(player);
        if (corpse == null) {
            return;
        }

        // Once a second, offset by entity id: spend one second, then calm kin half a second later.
        int phase = Math.floorMod(player.tickCount + player.getId(), 20);
        // Phases 0 and 10 are half a second apart, so spending and calming never fall on the same
        // tick.
        if (phase == 0) {
            WornCorpses.spend(player, 1);
        } else if (phase == 10) {
            DisguiseAi.calmKin(player, corpse);
        }
    }

    public static void onDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack worn = WornCorpses.worn(player);
        float damage = event.getNewDamage();
        if (worn.isEmpty() || damage <= 0 || !soaks(event.getSource())) {
            return;
        }
        // A corpse stops only what its freshness can take: a nearly-rotted one lets the rest
        // through, and the soaked part is spent from the same freshness the wearing is.
        int left = worn.getMaxDamage() - worn.getDamageValue();
        // Example: 8 damage soaks 2, but with 6 freshness left the cap is 1.5. The player takes
        // 6.5, and spending 6 seconds rots the skin away.
        float soaked = Math.min(damage * SOAK, left / (float) SECONDS_PER_POINT);
        if (soaked <= 0) {
            return;
        }
        event.setNewDamage(damage - soaked);
        // A soak of any size costs at least one second.
        WornCorpses.spend(player, Math.max(1, Math.round(soaked * SECONDS_PER_POINT)));
    }

    /**
     * Only hits from an entity or an explosion are soaked; armour-bypassing, fall, drowning,
     * starvation and magic damage are not.
     */
    private static boolean soaks(DamageSource source) {
        // Exclusions are checked first, so an armour-bypassing hit from an entity is still not
        // soaked.
        if (source.is(DamageTypeTags.BYPASSES_ARMOR) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        if (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypeTags.IS_DROWNING)) {
            return false;
        }
        if (source.is(DamageTypes.STARVE) || source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)) {
            return false;
        }
        // An explosion with no entity behind it is still soaked.
        return source.getEntity() != null || source.getDirectEntity() != null
                || source.is(DamageTypeTags.IS_EXPLOSION);
    }

    /**
     * Without keepInventory the worn skin is stripped on death and dropped where the player
     * stood, like any other drop.
     */
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // With keepInventory the skin stays worn, and onClone carries it to the respawned player.
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            return;
        }
        ItemStack stack = WornCorpses.stripForDeath(player);
        if (stack.isEmpty()) {
            return;
        }
        // Spawned just below eye height, as a drop.
        ItemEntity item = new ItemEntity(player.level(), player.getX(), player.getEyeY() - 0.3,
                player.getZ(), stack);
        // 40 ticks is two seconds before anyone can pick it up.
        item.setPickUpDelay(40);
        // Horizontal speed is up to 0.5 in a random direction, plus a small upward push.
        float speed = player.getRandom().nextFloat() * 0.5F;
        float angle = player.getRandom().nextFloat() * Mth.TWO_PI;
        item.setDeltaMovement(-Mth.sin(angle) * speed, 0.2, Mth.cos(angle) * speed);
        event.getDrops().add(item);
    }

    /** Persistent-data keys copied to the new player on a clone that is not a death. */
    private static final List<String> CARRIED_OVER = List.of(
            "binding_rot_lost", "binding_rot_timer",
            "binding_regrowth",
            "binding_parasite_next", "binding_parasite_burst",
            "binding_shed_curse", "binding_shed_put_on", "binding_shed_ticks",
            "binding_power_ready", "binding_power_rest"
    );

    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A clone that is not a death is the new player after leaving the End.
        if (!event.isWasDeath()) {
            // Not a death: copy over the listed keys the new player does not have yet.
            CompoundTag from = event.getOriginal().getPersistentData();
            CompoundTag to = player.getPersistentData();
            for (String key : CARRIED_OVER) {
                // Keys the new player already has win over the old values.
                if (from.contains(key) && !to.contains(key)) {
                    // Copied so the two players never share one tag.
                    to.put(key, from.get(key).copy());
                }
            }
            return;
        }
        // On death, a skin still worn by the old player is put on the new one.
        ItemStack kept = WornCorpses.worn(event.getOriginal());
        if (!kept.isEmpty()) {
            // The new player gets a copy, not the old player's stack.
            player.setData(DisguiseRegistry.WORN_CORPSE, kept.copy());
        }
    }

    /** The worn skin is sent again whenever the wearer logs in, respawns or changes dimension. */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && WornCorpses.isWearing(player)) {
            WornCorpses.sync(player, true);
        }
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && WornCorpses.isWearing(player)) {
            WornCorpses.sync(player, true);
        }
    }

    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && WornCorpses.isWearing(player)) {
            WornCorpses.sync(player, true);
        }
    }

    /** A player who starts tracking a wearer is told what they wear. */
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only players are tracked here; the viewer alone is sent the payload.
        if (event.getTarget() instanceof ServerPlayer about
                && event.getEntity() instanceof ServerPlayer viewer
                && WornCorpses.isWearing(about)) {
            WornCorpses.syncTo(about, viewer);
        }
    }
}
