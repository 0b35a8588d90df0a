package com.pelnovex.binding.unwoken.great.sleepless;

import com.pelnovex.binding.oldone.OldOneDamage;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;

/**
 * Sleepless's damage pipe, shared by every attack so the formula lives in one place.
 */
public final class SleeplessHarm {

    private SleeplessHarm() {}

    /** Sleepless's own damage types. */
    public static final ResourceKey<DamageType> NEEDLE = key("sleepless_needle");
    public static final ResourceKey<DamageType> PIN = key("sleepless_pin");
    public static final ResourceKey<DamageType> THROWN = key("sleepless_thrown");
    public static final ResourceKey<DamageType> NEEDLED = key("needled");

    /**
     * Every id sits in the "binding" namespace. source() throws if no damage type with that id is
     * registered.
     */
    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", id));
    }

    /** Whether a raised shield facing {@code from} stops the blow; the shield takes wear if it does. */
    static boolean shieldStops(ServerLevel level, LivingEntity target, Vec3 from) {
        if (!(target instanceof Player player) || !player.isBlocking()) return false;
        // Pitch is held at 0, so only the head's horizontal facing counts, not where the player
        // looks up or down.
        Vec3 facing = player.calculateViewVector(0, player.getYHeadRot());
        Vec3 toward = from.vectorTo(player.position());
        // Height is dropped so only the horizontal angle matters. A blow from straight above
        // flattens to zero, its dot is 0, and the shield does not stop it.
        toward = new Vec3(toward.x, 0, toward.z).normalize();
        // toward runs from the source to the player, so a shield facing the source gives a
        // negative dot. A source beside or behind the player (90° or more off) is not stopped.
        if (toward.dot(facing) >= 0) return false;
        if (!player.getUseItem().isEmpty()) {
            // The shield takes 2 points of wear per stopped blow.
            player.getUseItem().hurtAndBreak(2, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SHIELD_BLOCK,
                SoundSource.PLAYERS, 1.0F, 0.8F + level.random.nextFloat() * 0.3F);
        return true;
    }

    /**
     * Deal a blow to {@code target}: {@code through} passes untouched, {@code armoured} is cut by
     * armour and protection enchantments, and the sum is scaled by {@link OldOneDamage#scale}.
     * A raised shield facing the attacker stops the blow, except for pins.
     */
    public static boolean deal(ServerLevel level, LivingEntity target, ResourceKey<DamageType> type,
                               @Nullable Entity direct, @Nullable Entity attacker, DamageSource plain,
                               float through, float armoured) {
        // A pin can never be shielded.
        if (type != PIN) {
            // A projectile is judged by its own position, not its thrower's. With neither entity
            // given, no shield check happens.
            Entity from = direct != null ? direct : attacker;
            if (from != null && shieldStops(level, target, from.position())) return false;
        }
        // Only the armoured part is cut, and it is cut against plain rather than the Sleepless
        // source. through skips armour and protection entirely.
        float cut = CombatRules.getDamageAfterAbsorb(target, armoured, plain,
                target.getArmorValue(), (float) target.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        float protection = EnchantmentHelper.getDamageProtection(level, target, plain);
        if (protection > 0) cut = CombatRules.getDamageAfterMagicAbsorb(cut, protection);
        // With through 1.5, armoured 2.5 cut to 2.0 and a scale of 1.0, the total is 3.5.
        float total = (through + cut) * OldOneDamage.scale(level);
        // The target sees the Sleepless source, not plain. The result is whatever hurt() returns,
        // so a refused hit gives false.
        return target.hurt(source(level, type, direct, attacker), total);
    }

    /**
     * Builds a source of the given type. Throws if the type is not in the level's damage type
     * registry.
     */
    public static DamageSource source(ServerLevel level, ResourceKey<DamageType> type,
                                      @Nullable Entity direct, @Nullable Entity attacker) {
        Holder.Reference<DamageType> holder = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(type);
        return new DamageSource(holder, direct, attacker);
    }
}
