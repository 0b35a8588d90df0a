package com.pelnovex.binding.cult.great.vigil;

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
 * The Vigil's harm. Vanilla armour and protection absorb the armoured part of a blow; the old
 * one's damage scale applies to the whole. A raised shield stops a blow from in front.
 */
public final class VigilHarm {
    private VigilHarm() {}

    public static final ResourceKey<DamageType> GLOBE = key("vigil_globe");
    public static final ResourceKey<DamageType> FALL = key("vigil_fall");
    public static final ResourceKey<DamageType> HOUR = key("vigil_hour");
    public static final ResourceKey<DamageType> GAZE = key("vigil_gaze");
    public static final ResourceKey<DamageType> GATE = key("vigil_gate");

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("binding", id));
    }

    /** Vanilla absorption of the armoured part, then the old one's scale, then the hurt. */
    public static boolean deal(ServerLevel level, LivingEntity target, ResourceKey<DamageType> type,
                               @Nullable Entity direct, @Nullable Entity attacker,
                               DamageSource plain, float through, float armoured) {
        return target.hurt(source(level, type, direct, attacker),
                amount(level, target, plain, through, armoured));
    }

    /** The absorbed-and-scaled amount a {@link #deal} will hurt for. */
    public static float amount(ServerLevel level, LivingEntity target, DamageSource plain,
                               float through, float armoured) {
        float amount = CombatRules.getDamageAfterAbsorb(target, armoured, plain,
                target.getArmorValue(), (float) target.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        float ench = EnchantmentHelper.getDamageProtection(level, target, plain);
        if (ench > 0.0F) amount = CombatRules.getDamageAfterMagicAbsorb(amount, ench);
        return (through + amount) * OldOneDamage.scale(level);
    }

    /** Unabsorbed; only the old one's scale applies. */
    public static boolean through(ServerLevel level, LivingEntity target, ResourceKey<DamageType> type,
                                  @Nullable Entity direct, @Nullable Entity attacker, float amount) {
        return target.hurt(source(level, type, direct, attacker), amount * OldOneDamage.scale(level));
    }

    public static DamageSource source(ServerLevel level, ResourceKey<DamageType> type,
                                      @Nullable Entity direct, @Nullable Entity attacker) {
        Holder.Reference<DamageType> holder = level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(type);
        return new DamageSource(holder, direct, attacker);
    }

    /**
     * A blocking player facing the blow stops it: the shield in use takes 2 damage and the block
     * sound plays. Returns false when the blow goes through.
     */
    public static boolean shieldStops(ServerLevel level, LivingEntity target, Vec3 from) {
        if (!(target instanceof Player player) || !player.isBlocking()) return false;
        Vec3 look = player.calculateViewVector(0.0F, player.getYHeadRot());
        Vec3 to = from.vectorTo(player.position());
        to = new Vec3(to.x, 0.0, to.z).normalize();
        if (to.dot(look) >= 0.0) return false;
        if (!player.getUseItem().isEmpty()) {
            player.getUseItem().hurtAndBreak(2, player,
                    LivingEntity.getSlotForHand(player.getUsedItemHand()));
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS,
                1.0F, 0.8F + level.random.nextFloat() * 0.3F);
        return true;
    }
}
