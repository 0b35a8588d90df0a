/*
 * Reacts to game events so that the mod's custom status effects change combat, healing, mob
 * targeting and flight, and registers an operator command for reading and editing a player's
 * curses. Each subscribed method reads the effects on the entity involved and then adjusts the
 * event or the entity directly; the handler keeps no fields of its own. The one piece of state
 * carried between ticks is the Ascension flight marker, a boolean in the player's persistent data.
 * The command branches parse their arguments and pass them to three private helpers, which call
 * Curses and Bindings and report back to the command source.
 */
package com.pelnovex.binding.event;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.Curses;
import com.pelnovex.binding.hex.HexTotemBlockEntity;
import com.pelnovex.binding.registry.ModEffects;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class BindingEventHandler {

    /** Marks flight granted by Ascension, so only that flight is taken away again. */
    private static final String FLIGHT_TAG = "binding_ascension_flight";

    /**
     * Glass bones raises the amount at the incoming stage, so a 4-point hit continues as 6 and
     * every later step sees the raised figure.
     */
    @SubscribeEvent
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.hasEffect(ModEffects.GLASS_BONES)) {
            event.setAmount(event.getAmount() * 1.5F);
        }
    }

    /** The undying charm cancels the death once and then shatters. */
    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        DamageSource source = event.getSource();
        // Returning early on the client means the charm is spent and health is reset once, on the
        // server.
        if (entity.level().isClientSide) return;
        // Like a totem, the charm does nothing against damage that bypasses invulnerability.
        if (!entity.hasEffect(ModEffects.UNDYING) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // Removing the effect right after cancelling is what makes the charm single-use, because
        // the next lethal hit finds no UNDYING and the death goes through.
        event.setCanceled(true);
        entity.removeEffect(ModEffects.UNDYING);
        HexTotemBlockEntity.startUndyingCooldown(entity);
        // Half of max health comes back, e.g. 10 of 20 for a player. Regeneration and absorption
        // at amplifier 1 (level II) last 200 ticks, and fire resistance lasts 400.
        entity.setHealth(entity.getMaxHealth() * 0.5F);
        entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1));
        entity.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, 1));
        entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 400, 0));
        entity.level().broadcastEntityEvent(entity, (byte) 35);     // the totem animation + sound
    }

    /** Lifesteal, and storm-touched foes. */
    @SubscribeEvent
    public void onDamageDealt(LivingDamageEvent.Post event) {
        DamageSource source = event.getSource();
        // Both the causing and the direct entity must be the attacker, so a projectile whose owner
        // is the attacker does not qualify; only direct hits trigger lifesteal and storm.
        if (!(source.getEntity() instanceof LivingEntity attacker) || source.getDirectEntity() != attacker) return;
        LivingEntity victim = event.getEntity();
        // Self-inflicted damage is also excluded.
        if (attacker.level().isClientSide || victim == attacker) return;

        if (attacker.hasEffect(ModEffects.LIFESTEAL) && event.getNewDamage() > 0) {
            // Healing uses the damage after reductions: a hit that lands for 10 heals 3.
            attacker.heal(event.getNewDamage() * 0.3F);
        }
        // Each qualifying hit has a 35% chance to call the storm.
        if (attacker.hasEffect(ModEffects.STORMCALLER)
                && attacker.level() instanceof ServerLevel level
                && attacker.getRandom().nextFloat() < 0.35F) {
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                bolt.moveTo(victim.getX(), victim.getY(), victim.getZ());
                // The bolt is visual only, so the bolt itself does no harm; the damage and fire
                // come from the two explicit calls below.
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
            victim.invulnerableTime = 0;       // clear the hit cooldown so the extra damage lands
            // This magic hit fires its own damage events, but its source has no attacking entity,
            // so the check above rejects it and it cannot chain into more lifesteal or bolts.
            victim.hurt(level.damageSources().magic(), 5.0F);
            victim.igniteForSeconds(3.0F);
        }
    }

    /** Withering hex silences all healing. */
    @SubscribeEvent
    public void onHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        // Cancelling here also blocks the lifesteal heal above and regeneration while the hex
        // lasts.
        if (entity.hasEffect(ModEffects.WITHERING_HEX)) event.setCanceled(true);
    }

    /** Wraith veil: mobs can't take a veiled entity as their target. */
    @SubscribeEvent
    public void onChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity target = event.getNewAboutToBeSetTarget();
        if (target != null && target.hasEffect(ModEffects.WRAITH_VEIL)) {
            // Only new targets are blocked here; mobs that already target the player are cleared
            // by the once-a-second sweep in the player tick.
            event.setNewAboutToBeSetTarget(null);
        }
    }

    /**
     * Curse upkeep, Ascension flight, Anchor and Wraith veil. Ascension's flight
     * is tagged rather than assumed, so only flight it granted is taken away.
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Ability changes are made on the server and sent to the client through onUpdateAbilities.
        if (player.level().isClientSide) return;

        // Curses are maintained once a second.
        if (player.tickCount % 20 == 0) {
            // The check runs on ticks 0, 20, 40 and so on of the player's tick count.
            Curses.maintain(player);
        }

        CompoundTag data = player.getPersistentData();
        // Anchored players get no flight from Ascension.
        boolean ascended = player.hasEffect(ModEffects.ASCENSION) && !player.hasEffect(ModEffects.ANCHOR);
        if (ascended) {
            // If the player could already fly, as in creative, no tag is written, so losing
            // Ascension later never removes flight it did not grant.
            if (!player.getAbilities().mayfly) {
                player.getAbilities().mayfly = true;
                data.putBoolean(FLIGHT_TAG, true);
                player.onUpdateAbilities();
            }
        } else if (data.getBoolean(FLIGHT_TAG)) {
            // The tag is removed first, so this branch runs once, on the first tick after
            // Ascension ends or Anchor is applied.
            data.remove(FLIGHT_TAG);
            // Creative and spectator players keep their own flight, but the tag is still cleared.
            if (!player.isCreative() && !player.isSpectator()) {
                boolean wasFlying = player.getAbilities().flying;
                player.getAbilities().mayfly = false;
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
                if (wasFlying) {
                    // Slow Falling for 200 ticks is given only to a player who was flying when
                    // flight was cut, to soften the drop.
                    player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0));
                }
                player.level().playSound(null, player.blockPosition(),
                        SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6F, 1.5F);
            }
        }

        // Anchored players can't glide with an Elytra.
        if (player.hasEffect(ModEffects.ANCHOR) && player.isFallFlying()) {
            player.stopFallFlying();
        }

        // Wraith veil: once a second, nearby mobs targeting the player drop it.
        if (player.hasEffect(ModEffects.WRAITH_VEIL) && player.tickCount % 20 == 0) {
            // The box grows 24 blocks on each side, and the filter keeps only mobs currently
            // targeting this player.
            for (Mob mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(24.0),
                    m -> m.getTarget() == player)) {
                mob.setTarget(null);
            }
        }

    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Requires permission level 2. "list" and "clear" default to the player running the
        // command; "add" needs a player and a curse id, with an optional level of 1 to 3 that
        // defaults to 1.
        event.getDispatcher().register(
                Commands.literal("bindingcurses")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("list")
                                .executes(ctx -> listCurses(ctx.getSource().getPlayerOrException(), ctx.getSource()))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> listCurses(EntityArgument.getPlayer(ctx, "player"), ctx.getSource()))))
                        .then(Commands.literal("clear")
                                .executes(ctx -> clearCurses(ctx.getSource().getPlayerOrException(), ctx.getSource()))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> clearCurses(EntityArgument.getPlayer(ctx, "player"), ctx.getSource()))))
                        .then(Commands.literal("add")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("curse", StringArgumentType.word())
                                                .suggests((ctx, builder) -> {
                                                    // Suggestions list only the ids of bindings marked
                                                    // as curses.
                                                    for (Binding b : Bindings.all()) if (b.curse()) builder.suggest(b.id());
                                                    return builder.buildFuture();
                                                })
                                                .executes(ctx -> addCurse(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "curse"), 1))
                                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 3))
                                                        .executes(ctx -> addCurse(ctx.getSource(),
                                                                EntityArgument.getPlayer(ctx, "player"),
                                                                StringArgumentType.getString(ctx, "curse"),
                                                                IntegerArgumentType.getInteger(ctx, "level"))))))));
    }

    private static int addCurse(CommandSourceStack source, ServerPlayer target, String id, int level) {
        Binding curse = Bindings.byId(id);
        // A missing id and a binding that is not a curse both fail; returning 0 marks the command
        // as failed.
        if (curse == null || !curse.curse()) {
            source.sendFailure(Component.literal("Unknown curse id"));
            return 0;
        }
        Curses.add(target, curse, level);
        // Force the requested level if the curse ended up at a different one.
        if (Curses.level(target, curse) != curse.clampLevel(level)) {
            Curses.setLevel(target, curse, level);
        }
        // The message names the curse at the requested level.
        source.sendSuccess(() -> Component.literal("Cursed " + target.getGameProfile().getName()
                + " with ").append(curse.name(level)), true);
        return 1;
    }

    private static int listCurses(ServerPlayer player, CommandSourceStack source) {
        // Ids with no matching binding are still listed, just without a level.
        List<String> curses = Curses.get(player);
        StringBuilder text = new StringBuilder();
        for (String id : curses) {
            Binding curse = Bindings.byId(id);
            if (text.length() > 0) text.append(", ");
            text.append(id);
            // A numeral is added only for curses with a max level above 1, so a single-level curse
            // appears as its bare id.
            if (curse != null && curse.maxLevel() > 1) {
                text.append(" ").append(Binding.numeral(Curses.level(player, curse)));
            }
        }
        source.sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " curses: "
                + (curses.isEmpty() ? "none" : text)), false);
        // The command result is the number of curses listed, 0 when none.
        return curses.size();
    }

    private static int clearCurses(ServerPlayer player, CommandSourceStack source) {
        // The count returned by liftAll is both the number reported and the command result.
        int count = Curses.liftAll(player);
        source.sendSuccess(() -> Component.literal("Lifted " + count + " curse(s) from "
                + player.getGameProfile().getName()), true);
        return count;
    }

}
