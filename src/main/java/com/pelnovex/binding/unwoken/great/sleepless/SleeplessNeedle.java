package com.pelnovex.binding.unwoken.great.sleepless;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown needle. It can never be picked up and is not saved with the world.
 */
public class SleeplessNeedle extends AbstractArrow {

    /** Ticks a needle stays stuck in the ground before it goes. */
    private static final int STUCK_FOR = 60;

    public SleeplessNeedle(EntityType<? extends SleeplessNeedle> type, Level level) {
        super(type, level);
    }

    public SleeplessNeedle(Level level, LivingEntity owner, Vec3 at) {
        // The iron nugget is only the arrow's item stack. No weapon is passed.
        super(SleeplessEntities.NEEDLE.get(), at.x, at.y, at.z, level, new ItemStack(Items.IRON_NUGGET), null);
        setOwner(owner);
        this.pickup = Pickup.DISALLOWED;
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.IRON_NUGGET);
    }

    @Override
    protected double getDefaultGravity() {
        // A very low pull, so needles fly almost straight.
        return 0.01;
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        Entity owner = getOwner();
        // Needles pass through one another.
        if (target instanceof SleeplessNeedle) return false;
        // The owner and its allies are never hit.
        if (owner != null && (target == owner || owner.isAlliedTo(target))) return false;
        return super.canHitEntity(target);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        Entity owner = getOwner();
        // On the client, or against a non-living target, the needle just goes.
        if (!(level() instanceof ServerLevel sl) || !(target instanceof LivingEntity living)) {
            discard();
            return;
        }
        // A player-thrown needle is not Sleepless's; it deals a plain hurt and
        // the Sleepless pipe never hears of it.
        final boolean thrownByPlayer = owner instanceof Player;
        // A player's needle deals a flat 4. Sleepless's deals 1.5 through plus 2.5 before armour.
        // mobProjectile needs a living owner, so any other owner becomes null.
        boolean hurt = thrownByPlayer
                ? living.hurt(damageSources().thrown(this, owner), 4.0F)
                : SleeplessHarm.deal(sl, living, SleeplessHarm.THROWN, this, owner,
                        damageSources().mobProjectile(this, owner instanceof LivingEntity l ? l : null), 1.5F, 2.5F);
        if (hurt) {
            // pierce runs only when the hurt landed.
            SleeplessEntity.pierce(living, thrownByPlayer ? 20 : 15, thrownByPlayer ? 0 : 1, owner);
            playSound(SleeplessSounds.NEEDLE_HIT.get(), 1.0F, 1.0F + random.nextFloat() * 0.3F);
        } else {
            // Blocked or otherwise turned away: a spark and a higher ping.
            sl.sendParticles(ParticleTypes.CRIT,
                    getX(), getY(), getZ(), 6, 0.1D, 0.1D, 0.1D, 0.1D);
            playSound(SleeplessSounds.NEEDLE_HIT.get(), 0.8F, 1.6F);
        }
        // Landed or not, the needle is spent.
        discard();
    }

    @Override
    protected SoundEvent getDefaultHitGroundSoundEvent() {
        return SleeplessSounds.NEEDLE_HIT.get();
    }

    @Override
    protected void tickDespawn() {
        // Base discards after 1200 ticks; a stuck needle goes much sooner.
        if (this.inGroundTime > STUCK_FOR) discard();
    }

    @Override
    public void tick() {
        super.tick();
        // A hard cap of 200 ticks, even mid-flight, checked on the server only.
        if (!level().isClientSide && tickCount > 200) discard();
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so no needle survives a reload.
        return false;
    }

    @Override
    public boolean isPickable() {
        // Cannot be targeted or struck by players.
        return false;
    }

    @Override
    protected boolean tryPickup(Player player) {
        return false;
    }
}
