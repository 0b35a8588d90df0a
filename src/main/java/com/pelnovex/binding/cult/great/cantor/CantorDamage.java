package com.pelnovex.binding.cult.great.cantor;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.cult.CultSounds;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * The ways the Cantor hurts - every one a named {@link DamageType}
 * so a death names the thing that took you, and every blow split
 * into a part that ignores armour and a part that armour and
 * protection reduce.
 */
public final class CantorDamage {
    private CantorDamage() {
    }

    public static final ResourceKey<DamageType> CRUSH = key("cantor_crush");
    public static final ResourceKey<DamageType> LASH = key("cantor_lash");
    public static final ResourceKey<DamageType> ARMS = key("cantor_arms");
    public static final ResourceKey<DamageType> HYMN = key("cantor_hymn");
    public static final ResourceKey<DamageType> THROAT = key("cantor_throat");
    /** Debugging: log every strike's numbers (admin command). */
    public static boolean debug;

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("binding", id));
    }

    public static DamageSource source(
            ServerLevel level, ResourceKey<DamageType> type, @Nullable Entity by) {
        // This throws if the key is not present in the level's damage type registry.
        Holder.Reference<DamageType> holder = level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(type);
        // A null attacker gives a source with no entity behind it.
        return by == null ? new DamageSource(holder) : new DamageSource(holder, by);
    }

    /**
     * Strike, split in two: {@code through} goes straight on,
     * {@code armoured} is first reduced by the target's armour,
     * armour toughness and enchanted protection. Both are then
     * dealt together as one hit of the given type.
     */
    public static boolean deal(LivingEntity target, ResourceKey<DamageType> type,
            float through, float armoured, LivingEntity attacker) {
        // Off the server nothing is dealt, and the method returns false.
        if (target.level() instanceof ServerLevel level) {
            // A negative armoured part counts as zero, and the armour maths is skipped when there
            // is nothing to reduce.
            float armourDealt = Math.max(0.0F, armoured);
            if (armourDealt > 0.0F) {
                // armour and toughness first, then enchanted protection
                var plain = attacker.damageSources().mobAttack(attacker);
                // Vanilla armour maths: 10 damage against 20 armour and 0 toughness gives clamp(20
                // - 10/2, 4, 20) = 15, so 10 * (1 - 15/25) = 4.
                armourDealt = CombatRules.getDamageAfterAbsorb(
                        target, armourDealt, plain, target.getArmorValue(),
                        (float) target.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
                float protection = EnchantmentHelper.getDamageProtection(
                        level, target, plain);
                if (protection > 0.0F) {
                    // Protection is capped at 20. For example, protection 8 turns 4 into 4 * (1 -
                    // 8/25) = 2.72.
                    armourDealt = CombatRules.getDamageAfterMagicAbsorb(armourDealt, protection);
                }
            }
            float before = target.getHealth();
            // Both parts go out as a single hurt call. A second call straight after would land
            // inside the target's invulnerability window.
            boolean hurt = target.hurt(source(level, type, attacker),
                    Math.max(0.0F, through) + armourDealt);
            if (debug) {
                BindingMod.LOGGER.info(
                        "[cantor] {} on {}: {} through + {} armoured -> {} = {} sent;"
                                + " health {} -> {}{}",
                        type.location().getPath(),
                        target.getName().getString(), through, armoured,
                        String.format("%.2f", armourDealt),
                        String.format("%.2f", through + armourDealt),
                        String.format("%.2f", before),
                        String.format("%.2f", target.getHealth()),
                        hurt ? "" : " (not hurt)");
            }
            return hurt;
        }
        return false;
    }

    /**
     * Drives half the air out of a target that can't breathe water.
     */
    public static void gulp(ServerLevel level, LivingEntity target) {
        if (target.canBreatheUnderwater() || MobEffectUtil.hasWaterBreathing(target)) {
            return;
        }
        int air = target.getAirSupply();
        // With the usual maximum of 300, a gulp takes 150 air, never going below 0.
        target.setAirSupply(Math.max(0, air - target.getMaxAirSupply() / 2));
        // The air read before the gulp is tested: below 60 of 300, the target also drowns for 2.
        if (air < target.getMaxAirSupply() / 5) {
            // only hurts when the air was already low
            target.hurt(level.damageSources().drown(), 2.0F);
        }
        level.playSound(null, target.getX(), target.getEyeY(), target.getZ(),
                CultSounds.GULP.get(),
                SoundSource.HOSTILE, 1.0F, 0.9F + level.random.nextFloat() * 0.2F);
        level.sendParticles(ParticleTypes.BUBBLE_POP, target.getX(),
                target.getEyeY() - 0.1, target.getZ(), 10, 0.2, 0.15, 0.2, 0.02);
        level.sendParticles(ParticleTypes.SPLASH, target.getX(),
                target.getEyeY() - 0.2, target.getZ(), 8, 0.2, 0.1, 0.2, 0.1);
    }
}
