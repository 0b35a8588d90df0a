package com.pelnovex.binding.deep;

import com.pelnovex.binding.item.MawHideArmorItem;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModParticles;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Effects of the Maw's gear: the fang tools, and the MawHide armour that
 * silences its wearer and keeps Darkness away.
 */
public class MawGear {

    /** Durability a fang tool mends on a kill. */
    private static final int MEND_ON_KILL = 20;

    /** Thorns damage the chestplate returns to a melee attacker. */
    public static final float TEETH = 5f;

    /** Chance that a fang sword hit causes bleeding. */
    private static final float SWORD_BLEED_CHANCE = 0.4f;

    /** The five fang tools plus the cleaver. */
    public static boolean isFangTool(ItemStack stack) {
        return stack.is(ModItems.MAW_FANG_SWORD.get()) || stack.is(ModItems.MAW_FANG_PICKAXE.get())
                || stack.is(ModItems.MAW_FANG_AXE.get()) || stack.is(ModItems.MAW_FANG_SHOVEL.get())
                || stack.is(ModItems.MAW_FANG_HOE.get()) || stack.is(ModItems.MAW_CLEAVER.get());
    }

    /** Cancels game events caused by a MawHide wearer. */
    @SubscribeEvent
    public void onGameEvent(VanillaGameEvent event) {
        // Events without a living cause are never cancelled.
        if (!(event.getCause() instanceof LivingEntity wearer)) return;
        if (MawHideArmorItem.worn(wearer) == 0) return;
        // A full set silences every event; boots alone only silence movement.
        if (MawHideArmorItem.fullSet(wearer)
                || (MawHideArmorItem.wearing(wearer, ArmorItem.Type.BOOTS) && isMovement(event.getVanillaEvent()))) {
            // Cancelled game events never reach their listeners, so those events detect nothing.
            event.setCanceled(true);
        }
    }

    /** Game events caused by moving around. */
    private static boolean isMovement(Holder<GameEvent> event) {
        return event.is(GameEvent.STEP.key())
                || event.is(GameEvent.HIT_GROUND.key())
                || event.is(GameEvent.SWIM.key())
                || event.is(GameEvent.SPLASH.key())
                || event.is(GameEvent.FLAP.key());
    }

    /** The helmet prevents Darkness from being applied. */
    @SubscribeEvent
    public void onEffect(MobEffectEvent.Applicable event) {
        // Any effect other than Darkness is left alone.
        if (event.getEffectInstance().getEffect().value() != MobEffects.DARKNESS.value()) return;
        if (MawHideArmorItem.wearing(event.getEntity(), ArmorItem.Type.HELMET)) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /** Removes Darkness that is already active while the helmet is worn, every 10 ticks. */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Server side only, every 10 ticks. Darkness that was active before the helmet went on can
        // last up to 10 more ticks.
        if (player.level().isClientSide || player.tickCount % 10 != 0) return;
        if (player.hasEffect(MobEffects.DARKNESS) && MawHideArmorItem.wearing(player, ArmorItem.Type.HELMET)) {
            player.removeEffect(MobEffects.DARKNESS);
        }
    }

    /* ----------------------------------------------------------------- */
    /* Thorns on the chestplate, a bleed on the fang sword.              */
    /* ----------------------------------------------------------------- */

    /**
     * Direct melee hits that dealt damage only: the chestplate returns thorns
     * damage and the fang sword may cause bleeding.
     */
    @SubscribeEvent
    public void onDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level)) return;
        // Hits fully absorbed by armour or reductions trigger neither thorns nor bleeding.
        if (event.getNewDamage() <= 0) return;
        DamageSource source = event.getSource();
        if (!(source.getEntity() instanceof LivingEntity attacker)) return;
        // The direct entity must be the attacker itself. This excludes projectiles and
        // self-inflicted damage.
        if (source.getDirectEntity() != attacker || attacker == victim) return;

        // Only ordinary player and mob attacks, so thorns damage never triggers more thorns.
        if (!(source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO))) return;

        // An attacker already killed by the hit is not hurt again.
        if (MawHideArmorItem.wearing(victim, ArmorItem.Type.CHESTPLATE) && attacker.isAlive()) {
            // 5 damage, that is two and a half hearts, independent of the damage taken.
            attacker.hurt(victim.damageSources().thorns(victim), TEETH);
        }
        if (attacker.getMainHandItem().is(ModItems.MAW_FANG_SWORD.get())
                && level.random.nextFloat() < SWORD_BLEED_CHANCE) {
            // 60 ticks is three seconds of Bleeding at level I.
            victim.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 60, 0), attacker);
            level.sendParticles(ModParticles.BLOOD.get(), victim.getX(), victim.getY(0.6),
                    victim.getZ(), 14, 0.2, 0.2, 0.2, 0.2);
        }
    }

    /**
     * A fang tool mends when its holder kills; the fang sword also heals and
     * feeds its wielder.
     */
    @SubscribeEvent
    public void onKill(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;
        // getEntity is the responsible entity, so a player's indirect kill also counts. Self-kills
        // are excluded.
        if (!(event.getSource().getEntity() instanceof Player player) || player == dead) return;

        ItemStack held = player.getMainHandItem();
        // Only the main hand is checked. A fang tool in the offhand never mends.
        if (!isFangTool(held)) return;

        if (held.isDamaged()) {
            // Clamped at 0. For example, damage 12 becomes 0 and damage 50 becomes 30.
            held.setDamageValue(Math.max(0, held.getDamageValue() - MEND_ON_KILL));
            // With a count of 0 the offsets act as a direction, so the single mote flies from the
            // body toward the player.
            level.sendParticles(ModParticles.RITUAL_MOTE.get(), dead.getX(), dead.getY(0.5),
                    dead.getZ(), 0, player.getX() - dead.getX(),
                    player.getY(0.6) - dead.getY(0.5), player.getZ() - dead.getZ(), 1.0);
        }
        // The sword heals one heart and gives one food point on every kill, even when it needed no
        // mending.
        if (held.is(ModItems.MAW_FANG_SWORD.get())) {
            player.heal(2f);
            player.getFoodData().eat(1, 0.2f);
        }
    }
}
