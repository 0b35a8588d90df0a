// Stand-in for Minecraft's LightningBolt: a bolt that lives a few ticks, burns and hurts what it strikes.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;
    public long seed;
    private int flashes;
    private boolean visualOnly;
    @Nullable
    private ServerPlayer cause;
    private final Set<Entity> hitEntities = new HashSet<>();
    private float damage = 5.0F;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        this.noCulling = true;
        this.seed = random.nextLong();
        this.flashes = random.nextInt(3) + 1;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }

    public boolean isVisualOnly() { return visualOnly; }

    public void setCause(@Nullable ServerPlayer cause) { this.cause = cause; }

    @Nullable
    public ServerPlayer getCause() { return cause; }

    public float getDamage() { return damage; }

    public void setDamage(float damage) { this.damage = damage; }

    public java.util.stream.Stream<Entity> getHitEntities() { return hitEntities.stream().filter(Entity::isAlive); }

    @Override
    public void tick() {
        super.tick();
        // No thunder sound or fire blocks come from this stub, unlike Minecraft.
        life--;
        if (life < 0) {
            if (flashes == 0) {
                discard();
            } else if (life < -random.nextInt(10)) {
                flashes--;
                life = 1;
                seed = random.nextLong();
            }
        }
        if (life >= 0 && level() instanceof ServerLevel && !visualOnly) {
            List<Entity> struck = level().getEntities(this,
                    getBoundingBox().inflate(3.0, 6.0, 3.0), Entity::isAlive);
            for (Entity entity : struck) {
                // Each entity is only ignited and hurt, and only once; Minecraft calls thunderHit,
                // which some entities override, on every listed entity each live tick after a
                // NeoForge struck-by-lightning check.
                if (hitEntities.add(entity)) {
                    entity.igniteForSeconds(8.0F);
                    entity.hurt(damageSources().lightningBolt(), damage);
                }
            }
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        double d = 64.0 * 4;
        return distance < d * d;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
