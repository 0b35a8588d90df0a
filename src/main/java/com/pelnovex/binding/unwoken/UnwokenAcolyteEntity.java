/*
 * Builds a melee-only Unwoken rank. It sets its attributes, a slower sleepwalking pace and a
 * faster woken pace, and registers one melee goal. Each hit that lands is passed on to
 * UnwokenMagic.needle.
 */
package com.pelnovex.binding.unwoken;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * The Unwoken's acolyte, the most of any procession: a sleepwalker that, woken, closes in and
 * strikes with its needle, and every needle it lands deepens its victim's drowsiness
 * ({@link UnwokenMagic#needle}).
 */
public class UnwokenAcolyteEntity extends UnwokenEntity {

    public UnwokenAcolyteEntity(EntityType<? extends UnwokenAcolyteEntity> type, Level level) {
        super(type, level);
        // Each acolyte killed by a player drops 8 experience.
        this.xpReward = 8;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 26.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected double sleepSpeed() {
        return 0.15;
    }

    @Override
    protected double awakeSpeed() {
        return 0.3;
    }

    @Override
    protected void addFightingGoals() {
        // Priority 3, chasing at 1.1 times its speed. The false flag drops the chase once the
        // target is out of sight.
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.1, false));
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Needle runs only when the hit landed and the target is a LivingEntity. A missed or
        // absorbed strike returns false and adds no drowsiness.
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity victim) {
            UnwokenMagic.needle(this, victim);
        }
        return hit;
    }
}
