// Stand-in for Minecraft's CombatRules: how armour, toughness and protection lower damage.
package net.minecraft.world.damagesource;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
    public static final float MAX_ARMOR = 20.0F;
    public static final float ARMOR_PROTECTION_DIVIDER = 25.0F;
    public static final float BASE_ARMOR_TOUGHNESS = 2.0F;
    public static final float MIN_ARMOR_RATIO = 0.2F;

    private CombatRules() {
    }

    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor,
                                             float toughness) {
        // Entity and source go unused here; Minecraft lets the source's weapon enchantments adjust
        // the armour ratio.
        float toughnessFactor = BASE_ARMOR_TOUGHNESS + toughness / 4.0F;
        float effective = Mth.clamp(armor - damage / toughnessFactor, armor * MIN_ARMOR_RATIO, MAX_ARMOR);
        float ratio = effective / ARMOR_PROTECTION_DIVIDER;
        return damage * (1.0F - ratio);
    }

    public static float getDamageAfterMagicAbsorb(float damage, float protection) {
        float p = Mth.clamp(protection, 0.0F, 20.0F);
        return damage * (1.0F - p / 25.0F);
    }
}
