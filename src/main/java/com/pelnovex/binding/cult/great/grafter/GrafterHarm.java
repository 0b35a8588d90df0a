package com.pelnovex.binding.cult.great.grafter;

import com.pelnovex.binding.oldone.OldOneDamage;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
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
 * How the Grafter's attacks are dealt: the damage types of its four attacks, and the rule that turns a hit into the amount dealt.
 */
public final class GrafterHarm {
    private GrafterHarm() {
    }

    public static final ResourceKey<DamageType> FLENSE = key("grafter_flense");
    public static final ResourceKey<DamageType> SAW = key("grafter_saw");
    public static final ResourceKey<DamageType> BLOW = key("grafter_blow");
    public static final ResourceKey<DamageType> STITCH = key("grafter_stitch");

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", id));
    }

    /**
     * The {@code through} part ignores armour; the {@code armoured} part is reduced by armour, toughness and protection as {@code plain}
     * would be. The sum is scaled by {@link OldOneDamage#scale} and dealt as {@code type}.
     */
    public static boolean deal(ServerLevel level, LivingEntity target, ResourceKey<DamageType> type, @Nullable Entity direct,
            @Nullable Entity attacker, DamageSource plain, float through, float armoured) {
        // The armoured part is reduced against plain, so plain's armour-bypass rules decide the
        // reduction. The damage is still dealt under type.
        float cut = CombatRules.getDamageAfterAbsorb(target, armoured, plain, target.getArmorValue(),
                (float) target.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        float protection = EnchantmentHelper.getDamageProtection(level, target, plain);
        if (protection > 0.0F) {
            cut = CombatRules.getDamageAfterMagicAbsorb(cut, protection);
        }
        // The scale applies after all reductions. For example, through 4 plus armoured 6 cut to 3,
        // at scale 1.5, deals 10.5.
        float total = (through + cut) * OldOneDamage.scale(level);
        // This returns whether hurt accepted the damage.
        return target.hurt(source(level, type, direct, attacker), total);
    }

    /** A damage source of the given type. */
    public static DamageSource source(ServerLevel level, ResourceKey<DamageType> type, @Nullable Entity direct, @Nullable Entity attacker) {
        // This throws if the damage type is not in the registry.
        Holder.Reference<DamageType> holder = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(type);
        return new DamageSource(holder, direct, attacker);
    }
}
