// Stand-in for Minecraft's ThrownPotion: a thrown splash potion that applies its effects around where it lands.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    public ThrownPotion(Level level, LivingEntity shooter) {
        super(EntityType.POTION, shooter, level);
    }

    public ThrownPotion(Level level, double x, double y, double z) {
        super(EntityType.POTION, x, y, z, level);
    }

    @Override
    protected Item getDefaultItem() { return Items.SPLASH_POTION; }

    @Override
    protected double getDefaultGravity() { return 0.05; }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (level().isClientSide()) return;
        // Unlike Minecraft, this stub makes no lingering cloud, gives water no special handling,
        // plays no splash event and gives a directly hit entity no full-strength effects; every
        // target is scaled only by its distance.
        PotionContents contents = getItem().getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(4.0, 2.0, 4.0), LivingEntity::isAffectedByPotions)) {
            double d = distanceToSqr(target);
            if (d >= 16.0) continue;
            double scale = 1.0 - Math.sqrt(d) / 4.0;
            for (MobEffectInstance effect : contents.getAllEffects()) {
                if (effect.getEffect().value().isInstantenous()) {
                    effect.getEffect().value().applyInstantenousEffect(this, getOwner(), target,
                            effect.getAmplifier(), scale);
                } else {
                    int duration = (int) (scale * effect.getDuration() + 0.5);
                    if (duration > 20) {
                        target.addEffect(new MobEffectInstance(effect.getEffect(), duration, effect.getAmplifier(),
                                effect.isAmbient(), effect.isVisible()), getOwner());
                    }
                }
            }
        }
        discard();
    }
}
