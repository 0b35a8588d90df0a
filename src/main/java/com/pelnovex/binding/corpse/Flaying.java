/*
 * Records kills made with the Flaying Knife and turns each into at most one corpse item. onDeath
 * stores a Kill in the shared KILLS map. During loot generation FlayedLootModifier calls
 * corpseFor, which hands out the corpse only on the death tick and marks the Kill taken. onDrops
 * then removes the entry, drops the corpse itself if nothing took it, and plays the flaying
 * effects. Because death, loot and drops happen in that order, the taken flag keeps a kill from
 * yielding two corpses.
 */
package com.pelnovex.binding.corpse;

import com.mojang.serialization.MapCodec;
import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.backofsky.kin.SkyKinEntity;
import com.pelnovex.binding.registry.ModParticles;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The Flaying Knife. A kill made with the knife is recorded at LivingDeathEvent, and the corpse
 * stack is then delivered through one of two paths:
 *
 * 1. The loot modifier (FlayedLootModifier), which puts the corpse into the kill's loot.
 * 2. If the modifier never ran, a plain item drop at LivingDropsEvent.
 */
public final class Flaying {

    /**
     * The codec registry under the "binding" namespace; FLAYED below is the entry
     * FlayedLootModifier.codec() returns.
     */
    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "binding");

    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<FlayedLootModifier>> FLAYED =
            LOOT_MODIFIERS.register("flayed", () -> FlayedLootModifier.CODEC);

    /**
     * One pending knife kill: the game tick of death, the corpse snapshot, the credited player,
     * and whether either path has already handed out the corpse.
     */
    private static final class Kill {
        final long tick;
        final CorpseData corpse;
        final ServerPlayer killer;
        boolean taken;

        Kill(long tick, CorpseData corpse, ServerPlayer killer) {
            this.tick = tick;
            this.corpse = corpse;
            this.killer = killer;
        }
    }

    /** Knife kills waiting for their loot, keyed by the dead entity. */
    private static final Map<LivingEntity, Kill> KILLS = new WeakHashMap<>();

    /**
     * LOWEST priority means other handlers run first, and a death they cancel never reaches this
     * handler, so it is not recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level) || dead instanceof Player) {
            return;
        }
        // Sky-kin that belong to a fight leave no corpse.
        if (dead instanceof SkyKinEntity sky && sky.fightId() != null) {
            return;
        }
        ServerPlayer killer = knifeWielder(event.getSource());
        if (killer == null || !CorpseKinds.hasCorpse(dead.getType())
                || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) {
            return;
        }
        // A second death of the same entity object replaces the earlier Kill, and the new Kill
        // starts with taken false.
        KILLS.put(dead, new Kill(level.getGameTime(), CorpseData.of(dead), killer));
    }

    @Nullable
    private static ServerPlayer knifeWielder(DamageSource source) {
        // Only a direct melee hit counts: the damage must be a player attack, and the direct
        // entity must be the player, so projectiles and indirect damage are excluded.
        if (!source.is(DamageTypes.PLAYER_ATTACK) || !(source.getEntity() instanceof ServerPlayer player)
                || source.getDirectEntity() != player) {
            return null;
        }
        // The main hand is checked when the victim dies, not when the blow was aimed.
        return player.getMainHandItem().is(CorpseItems.FLAYING_KNIFE.get()) ? player : null;
    }

    /** Loot-modifier path: inject the corpse into the killing blow's loot, once. */
    @Nullable
    static ItemStack corpseFor(LootContext context) {
        // Only entity-kill loot carries a damage source, so other loot tables that mention the
        // entity are ignored.
        if (!context.hasParam(LootContextParams.DAMAGE_SOURCE)
                || !(context.getParamOrNull(LootContextParams.THIS_ENTITY) instanceof LivingEntity victim)) {
            return null;
        }
        Kill kill = KILLS.get(victim);
        // The tick match ties the corpse to loot rolled on the death tick, and taken limits a kill
        // to one corpse even if loot is rolled twice.
        if (kill == null || kill.taken || kill.tick != context.getLevel().getGameTime()) {
            return null;
        }
        kill.taken = true;
        return CorpseItems.corpse(kill.corpse);
    }

    /**
     * Static, so the missing-modifier warning is logged at most once while the game runs.
     */
    private static boolean warned;

    /** Fallback path: if the modifier never fired, drop the corpse beside the loot. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onDrops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        // Removing the entry here, whatever happens next, keeps each Kill alive only from death
        // until drops.
        Kill kill = KILLS.remove(dead);
        if (kill == null || !(dead.level() instanceof ServerLevel level)) {
            return;
        }
        // Baby animals get no fallback corpse.
        if (!kill.taken && (dead instanceof Monster || !dead.isBaby())) {
            // Warn once that the loot modifier didn't run.
            if (!warned && !dead.isBaby()) {
                warned = true;
                BindingMod.LOGGER.warn("The Flaying Knife's loot modifier (binding:flayed) didn't run - is it missing from "
                        + "data/neoforge/loot_modifiers/global_loot_modifiers.json? Corpses will drop beside the loot.");
            }
            // Fallback drop for a Kill nobody took: monsters always get it, other mobs only when
            // not babies, so a baby animal killed without the modifier gets nothing.
            dead.spawnAtLocation(CorpseItems.corpse(kill.corpse));
            kill.taken = true;
        }
        // Sound, blood and the advancement happen only when a corpse was actually delivered by
        // either path.
        if (!kill.taken) {
            return;
        }
        double y = dead.getY(0.5);
        // Pitch varies randomly between 0.9 and 1.1.
        level.playSound(null, dead.getX(), y, dead.getZ(), CorpseSounds.FLAY.get(), SoundSource.PLAYERS,
                1.0F, 0.9F + level.random.nextFloat() * 0.2F);
        // Blood scales with hitbox area: a 0.6 by 1.95 mob gives 8 + (int)7.02 = 15 particles,
        // while a 1.4 by 2.7 mob reaches 30 and is capped at 24.
        int blood = Math.min(24, 8 + (int) (dead.getBbWidth() * dead.getBbHeight() * 6.0F));
        level.sendParticles(ModParticles.BLOOD.get(), dead.getX(), y, dead.getZ(), blood,
                dead.getBbWidth() * 0.35, dead.getBbHeight() * 0.25, dead.getBbWidth() * 0.35, 0.15);
        ModTriggers.fire(kill.killer, "fresh_kill");
    }
}
