package com.pelnovex.binding.blood;

import com.pelnovex.binding.item.IchoriteArmorItem;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModItems;
import com.pelnovex.binding.registry.ModParticles;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The event-driven effects of the Ichorite kit.
 *
 * <ul>
 *   <li><b>Wounded speed.</b> While the wielder is below full health every Ichorite digger digs faster,
 *       ramping to 2.5× at zero health.</li>
 *   <li><b>The blades.</b> Melee hits make the victim bleed and heal the wielder; fully charged hits on
 *       players may sever a limb.</li>
 *   <li><b>The armour.</b> Each worn piece adds a little lifesteal and makes melee attackers bleed. The
 *       chestplate lets through 80% of damage witches resist, and the boots halve fall damage.</li>
 *   <li><b>Night Vision</b> while the helmet is worn or an {@linkplain Organs eldritch eye} lets the
 *       player see in the dark.</li>
 * </ul>
 */
public class IchoriteGear {

    /** Fraction of dealt melee damage an Ichorite blade heals its wielder. */
    private static final float BLADE_LIFESTEAL = 0.15f;

    /** Per worn piece: four pieces heal 0.02 of the melee damage dealt. */
    public static final float WARD_LIFESTEAL = 0.005f;

    /** Ticks of bleeding a melee attacker takes per Ichorite piece the victim wears. */
    public static final int WARD_BLEED = 20;

    /** The fraction of witch-resisted damage that reaches the wearer of an Ichorite chestplate. */
    public static final float MAGIC_KEPT = 0.8f;

    /** The fraction of fall damage an Ichorite boot still passes through. */
    public static final float FALL_KEPT = 0.5f;

    public static boolean isBlade(ItemStack stack) {
        return stack.is(ModItems.ICHORITE_SWORD.get()) || stack.is(ModItems.ICHORITE_AXE.get());
    }

    public static boolean isDigger(ItemStack stack) {
        return stack.is(ModItems.ICHORITE_PICKAXE.get())
                || stack.is(ModItems.ICHORITE_AXE.get())
                || stack.is(ModItems.ICHORITE_SHOVEL.get())
                || stack.is(ModItems.ICHORITE_HOE.get());
    }

    /** Chance that a fully charged blade hit on a player severs a limb through {@link Severing}. */
    private static final float SEVER_CHANCE = 0.12f;

    /** The same chance when the hit was a critical. */
    private static final float SEVER_CHANCE_CRIT = 0.25f;

    /** Multiplier on the sever chance when the hit is dealt with the axe. */
    private static final float AXE_SEVER_BONUS = 1.4f;

    /** Charge, critical flag and game time of a player's latest swing, tracked server-side. */
    private record Swing(float charge, boolean crit, long time) {}

    /**
     * Weak keys let a player's entry drop once nothing else references that player. Only
     * server-side handlers write here, and each registered instance keeps its own map.
     */
    private final Map<Player, Swing> swings = new WeakHashMap<>();

    // ---------------------------------------------------------------- the keen bit

    @SubscribeEvent
    public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        if (!isDigger(player.getMainHandItem())) return;

        // At 10 of 20 health, missing is 0.5 and speed becomes ×1.75. At 0 health it is ×2.5. Only
        // the main-hand item counts.
        float missing = 1f - player.getHealth() / player.getMaxHealth();
        if (missing > 0f) {
            event.setNewSpeed(event.getNewSpeed() * (1f + 1.5f * missing));
        }
    }

    // ---------------------------------------------------------------- the blade

    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (!player.level().isClientSide) {
            // Charge is captured when the attack starts. crit stays false until onCritical updates
            // it.
            swings.put(player, new Swing(player.getAttackStrengthScale(0.5f), false, player.level().getGameTime()));
        }
    }

    /** Records whether the swing ended up critical, after other handlers have decided. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onCritical(CriticalHitEvent event) {
        // This only rewrites a swing already recorded by onAttack; without one there is nothing to
        // mark.
        if (event.getEntity().level().isClientSide) return;

        Swing swing = swings.get(event.getEntity());
        if (swing != null) {
            swings.put(event.getEntity(), new Swing(swing.charge(), event.isCriticalHit(), swing.time()));
        }
    }

    @SubscribeEvent
    public void onDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level)) return;

        DamageSource source = event.getSource();
        float dealt = event.getNewDamage();
        // getNewDamage is the amount after reductions, so a fully absorbed hit neither heals nor
        // bleeds.
        if (dealt <= 0f || !(source.getEntity() instanceof LivingEntity attacker)) return;
        // Only direct melee hits count.
        if (source.getDirectEntity() != attacker) return;
        if (!(source.is(DamageTypes.PLAYER_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO))) return;

        // ---- the Ichor Blade: the victim bleeds and the wielder heals part of the hit
        float mend = 0f;

        // Only the main hand counts. Bleeding lasts 100 ticks, or 5 seconds.
        if (isBlade(attacker.getMainHandItem())) {
            victim.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 100, 0), attacker);
            // A 10-damage blade hit from an attacker wearing four Ichorite pieces heals 1.5 + 0.2
            // = 1.7.
            mend += dealt * BLADE_LIFESTEAL;
        }

        // ---- Ichorite armour worn by the attacker adds its own lifesteal
        mend += dealt * WARD_LIFESTEAL * IchoriteArmorItem.worn(attacker);

        // An attacker already at full health gets no heal and no motes.
        if (mend > 0f && attacker.getHealth() < attacker.getMaxHealth()) {
            attacker.heal(mend);
            // Motes sent from the attacker towards the victim; with a count of 0 the offsets are a direction.
            for (int motes = 0; motes < 3; motes++) {
                level.sendParticles(
                        ModParticles.RITUAL_MOTE.get(),
                        attacker.getX(),
                        attacker.getY() + attacker.getBbHeight() * 0.6,
                        attacker.getZ(),
                        0,
                        victim.getX() - attacker.getX() + (level.random.nextDouble() - 0.5) * 0.4,
                        victim.getY(0.6) - attacker.getY(0.6),
                        victim.getZ() - attacker.getZ() + (level.random.nextDouble() - 0.5) * 0.4,
                        1.0);
            }
        }

        // ---- the cleaver's cruelty: charged cuts sever
        //
        // Only a swing from this same tick charged to at least 90% can sever; a critical hit and the axe
        // raise the chance.
        if (victim instanceof ServerPlayer target
                && attacker instanceof Player cutter
                && cutter != target
                && target.isAlive()
                && isBlade(cutter.getMainHandItem())) {
            // Removing the swing here means it can roll for a sever at most once.
            Swing swing = swings.remove(cutter);
            if (swing != null && swing.time() == level.getGameTime() && swing.charge() >= 0.9f) {
                // A charged non-critical axe hit has 0.12 × 1.4 = 0.168; a critical axe hit has
                // 0.35.
                float chance = swing.crit() ? SEVER_CHANCE_CRIT : SEVER_CHANCE;
                if (cutter.getMainHandItem().is(ModItems.ICHORITE_AXE.get())) {
                    chance *= AXE_SEVER_BONUS;
                }
                if (level.random.nextFloat() < chance) {
                    Severing.severRandom(target, cutter);
                }
            }
        }

        // ---- bleeding in return, scaled by the Ichorite pieces the victim wears
        int ward = IchoriteArmorItem.worn(victim);
        // Four pieces give the attacker 80 ticks, or 4 seconds, of Bleeding, at 20 per piece as in
        // WARD_BLEED. An entity that hurts itself gets none.
        if (ward > 0 && attacker != victim) {
            attacker.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 20 * ward, 0), victim);
        }
    }

    // ---------------------------------------------------------------- the wards

    /** The chestplate lets through 80% of the damage types witches resist. */
    @SubscribeEvent
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getSource().is(DamageTypeTags.WITCH_RESISTANT_TO)
                && IchoriteArmorItem.wearing(event.getEntity(), ArmorItem.Type.CHESTPLATE)) {
            // Scaling the current amount stacks multiplicatively with other handlers.
            event.setAmount(event.getAmount() * MAGIC_KEPT);
        }
    }

    /** Ichorite boots halve fall damage. */
    @SubscribeEvent
    public void onFall(LivingFallEvent event) {
        if (IchoriteArmorItem.wearing(event.getEntity(), ArmorItem.Type.BOOTS)) {
            // Multiplying rather than setting lets this stack with other fall reductions.
            event.setDamageMultiplier(event.getDamageMultiplier() * FALL_KEPT);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Runs only on the server, every 10 ticks.
        if (player.level().isClientSide || player.tickCount % 10 != 0) return;

        MobEffectInstance sight = player.getEffect(MobEffects.NIGHT_VISION);

        // The helmet or an eldritch eye keeps a hidden Night Vision topped up.
        if (IchoriteArmorItem.wearing(player, ArmorItem.Type.HELMET) || EldritchOrgans.seesInTheDark(player)) {
            // Topping up below 240 ticks keeps the effect above 200 ticks, the point where vanilla
            // Night Vision starts to flicker.
            if (sight == null || sight.getDuration() < 240) {
                // Ambient, with no particles and no icon. These flags are what the removal check
                // below looks for.
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 300, 0, true, false, false));
            }
            return;
        }

        // Otherwise remove only an effect that looks like the one granted above; other Night Vision stays.
        if (sight != null && sight.isAmbient() && !sight.showIcon() && sight.getDuration() <= 300) {
            // A potion or beacon effect shows its icon and so survives. A hidden ambient effect of
            // up to 300 ticks from another source would be removed too.
            player.removeEffect(MobEffects.NIGHT_VISION);
        }
    }
}
