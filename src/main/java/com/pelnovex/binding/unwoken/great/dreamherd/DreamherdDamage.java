package com.pelnovex.binding.unwoken.great.dreamherd;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.oldone.OldOneDamage;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * The Dreamherd's three damage types, and how its blows are dealt.
 */
public final class DreamherdDamage {
    private DreamherdDamage() {}

    /** The blow. */
    public static final ResourceKey<DamageType> BLOW =
            key("dreamherd_blow");

    /** The sweep. */
    public static final ResourceKey<DamageType> SWEEP =
            key("dreamherd_sweep");

    /** The hook. */
    public static final ResourceKey<DamageType> HOOK =
            key("dreamherd_hook");

    /**
     * The key uses the binding namespace and names a damage type that the data must define.
     */
    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("binding", id));
    }

    /** Dev: log every blow — amounts, armour, health — in latest.log. */
    public static boolean debug = false;

    /**
     * Deal a Dreamherd blow: {@code through} goes straight in, {@code armoured}
     * is first reduced by the target's armour and protection the way a mob's
     * hit would be.
     */
    public static boolean deal(LivingEntity target,
                               ResourceKey<DamageType> type, float through, float armoured,
                               LivingEntity attacker) {
        // On the client nothing is dealt, and the method reports not hurt.
        if (!(target.level() instanceof ServerLevel level)) return false;

        // the armoured part through the target's armour and protection, just as a mob's hit would pass
        float a = Math.max(0.0F, armoured);
        if (a > 0.0F) {
            // The plain mob attack is used only to work out armour and protection. The blow itself
            // is dealt with the given type.
            DamageSource plain = attacker.damageSources().mobAttack(attacker);
            a = CombatRules.getDamageAfterAbsorb(target, a, plain, target.getArmorValue(),
                    (float) target.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
            float protection = EnchantmentHelper.getDamageProtection(level, target, plain);
            if (protection > 0.0F) a = CombatRules.getDamageAfterMagicAbsorb(a, protection);
        }
        // Health is read before the hit so the log can show what was actually lost.
        float before = target.getHealth();
        boolean hurt = target.hurt(OldOneDamage.source(level, type, attacker),
                Math.max(0.0F, through) + a);
        if (debug) BindingMod.LOGGER.info(
                "[dreamherd] {} on {}: {} through + {} armoured -> {} = {} sent; health {} -> {}{}",
                type.location().getPath(), target.getName().getString(), through, armoured,
                String.format("%.2f", a), String.format("%.2f", through + a),
                String.format("%.2f", before), String.format("%.2f", target.getHealth()),
                hurt ? "" : " (not hurt)");
        // This is true only when hurt() took the blow.
        return hurt;
    }
}
