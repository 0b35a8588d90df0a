package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.oldone.OldOneDamage;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * The Oldest's damage types, all named "oldest_*", and the split of its
 * damage: the {@link OldestTuning#through} share of the scaled total ignores
 * armour, and the remainder is dealt through armour and protection
 * enchantments as a mob's attack would be.
 */
public final class OldestDamage {
    private OldestDamage() {
    }

    /**
     * Every key lives in the "binding" namespace.
     */
    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(
                Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("binding", id));
    }

    public static final ResourceKey<DamageType> SWELL = key("oldest_swell");
    public static final ResourceKey<DamageType> FLINCH = key("oldest_flinch");
    public static final ResourceKey<DamageType> START = key("oldest_start");
    public static final ResourceKey<DamageType> TURN = key("oldest_turn");
    public static final ResourceKey<DamageType> WOKE = key("oldest_woke");
    public static final ResourceKey<DamageType> REACH = key("oldest_reach");
    public static final ResourceKey<DamageType> STARFALL = key("oldest_starfall");
    public static final ResourceKey<DamageType> SWEEP = key("oldest_sweep");
    public static final ResourceKey<DamageType> GAZE = key("oldest_gaze");
    public static final ResourceKey<DamageType> DEBRIS = key("oldest_debris");
    public static final ResourceKey<DamageType> CHANTER = key("oldest_chanter");

    /** Deal Oldest damage to a victim: {@code totalFromTheOld} is the whole charge, split by {@link #worth}. */
    public static boolean deal(net.minecraft.server.level.ServerLevel level, LivingEntity victim, ResourceKey<DamageType> type, @Nullable Entity by, float totalFromTheOld) {
        // The amount is sized with a plain source in worth, but it is dealt under the Oldest
        // damage type.
        return victim.hurt(OldOneDamage.source(level, type, by), worth(level, victim, by, totalFromTheOld));
    }

    /** The split alone, without dealing: the through share straight, the remainder through armour and enchantments. */
    public static float worth(net.minecraft.server.level.ServerLevel level, LivingEntity victim, @Nullable Entity by, float totalFromTheOld) {
        // Scaling comes first, so the through share is a fraction of the scaled total.
        float whole = totalFromTheOld * OldOneDamage.scale(level);
        // For example, a whole of 20 with through 0.25 gives 5 straight and 15 run through armour.
        float through = whole * OldestTuning.get().through();
        float armoured = whole - through;
        // When through takes everything, the armour calculation is skipped.
        if (armoured > 0) {
            // This source only sizes the reduction: a mob attack when a living attacker exists,
            // otherwise generic.
            DamageSource plain = by instanceof LivingEntity l ? level.damageSources().mobAttack(l) : level.damageSources().generic();
            armoured = CombatRules.getDamageAfterAbsorb(victim, armoured, plain, victim.getArmorValue(),
                    (float) victim.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
            // Protection enchantments apply after armour, to what armour left.
            armoured = CombatRules.getDamageAfterMagicAbsorb(armoured, EnchantmentHelper.getDamageProtection(level, victim, plain));
        }
        return through + armoured;
    }
}
