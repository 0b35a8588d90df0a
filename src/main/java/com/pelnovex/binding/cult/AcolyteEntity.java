package com.pelnovex.binding.cult;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * The rank and file of a cult. An acolyte chants when called to a rite and otherwise closes in and
 * strikes with its hands, each blow laying its cult's {@link CultMagic#mark mark}. One class serves
 * all three cults; the cult is bound by its entity type's factory in {@link CultEntities}.
 */
public class AcolyteEntity extends CultistEntity {

    public AcolyteEntity(EntityType<? extends AcolyteEntity> type, Level level, Cult cult) {
        super(type, level, cult);
        this.xpReward = 6;
    }

    /** Acolyte stats: weaker and quicker than a priest. */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 22.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void addFightingGoals() {
        // Closes in on its target and strikes, at a slightly hurried pace.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.1, false));
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity victim) {
            CultMagic.mark(this, victim);
        }
        return hit;
    }
}
