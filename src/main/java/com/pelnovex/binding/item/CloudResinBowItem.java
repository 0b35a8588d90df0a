package com.pelnovex.binding.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * The cloud resin bow: light as the clouds it is made from. Its arrows hit a little harder than a
 * plain bow's (a 1.25 multiplier, as the sigilite bow) and leave its string faster.
 */
public class CloudResinBowItem extends ModBowItem {

    public CloudResinBowItem(Properties properties) {
        super(properties, 1.25);
    }

    /** The arrow sets off with a fifth more speed than its draw gave it. */
    @Override
    protected void shootProjectile(LivingEntity shooter, Projectile projectile, int index, float velocity, float inaccuracy, float angle, LivingEntity target) {
        super.shootProjectile(shooter, projectile, index, velocity, inaccuracy, angle, target);
        projectile.setDeltaMovement(projectile.getDeltaMovement().scale(1.2));
    }
}
