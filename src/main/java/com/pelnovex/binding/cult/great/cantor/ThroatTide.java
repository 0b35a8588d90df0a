package com.pelnovex.binding.cult.great.cantor;

import com.pelnovex.binding.spoils.SpoilsHarm;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * The Sung Tide: a short-lived column of water that rises under its singer,
 * harms foes submerged within its reach, then ebbs and is gone after
 * {@link #LIFE} ticks. It cannot be hit, pushed or picked, and is never saved.
 */
public class ThroatTide extends Entity {
    /** Total life: {@link #RISE} ticks of swelling, the surface held at {@link #SURFACE}
     * while it harms, and a {@link #FALL}-tick ebb. */
    public static final int LIFE = 100;
    /**
     * With LIFE 100, the surface holds at full height from tick 10 through tick 86.
     */
    public static final int RISE = 10;
    public static final int FALL = 14;
    /** Height of the fully risen surface above the anchor. */
    public static final float SURFACE = 2.6F;
    /** Horizontal reach in blocks from the anchor. */
    public static final float REACH = 6.0F;
    public static final float HARM = 2.5F;

    /**
     * Synced entity id of the singer for clients, -1 when none. The server resolves the singer by
     * the UUID field instead.
     */
    private static final EntityDataAccessor<Integer> SINGER =
            SynchedEntityData.defineId(ThroatTide.class, EntityDataSerializers.INT);

    @Nullable
    private UUID singer;

    public ThroatTide(EntityType<? extends ThroatTide> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /** Rise from {@code singer}'s feet. */
    static ThroatTide sung(ServerLevel level, Player singer) {
        ThroatTide tide = new ThroatTide(CantorEntities.THROAT_TIDE.get(), level);
        tide.moveTo(singer.getX(), singer.getY(), singer.getZ(), 0.0F, 0.0F);
        tide.singer = singer.getUUID();
        tide.entityData.set(SINGER, singer.getId());
        return tide;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SINGER, -1);
    }

    /** The current height of the surface, 0 to {@link #SURFACE}: easing in over
     * {@link #RISE} ticks, holding, then easing out over the last {@link #FALL}. */
    public float surface(float partialTick) {
        float t = tickCount + partialTick;
        // At t = 5 up is 0.5, giving 1.3; at t = 93 up is (100 - 93)/14 = 0.5 again. Clamp covers
        // t past LIFE from partialTick.
        float up = t < RISE ? t / RISE : t > LIFE - FALL ? (LIFE - t) / FALL : 1.0F;
        return SURFACE * Mth.clamp(up, 0.0F, 1.0F);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // Discarded on reaching LIFE, before any pulse that tick.
        if (tickCount >= LIFE) {
            discard();
            return;
        }
        if (tickCount % 4 == 0) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = random.nextDouble() * REACH;
            level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, getX() + Math.cos(a) * r,
                    getY() + 0.2, getZ() + Math.sin(a) * r, 2, 0.1, 0.1, 0.1, 0.05);
        }
        // Pulses land on ticks 10, 30, 50, 70 and 90. At 90 the ebbing surface is 2.6 × 10/14 ≈
        // 1.86 above the anchor.
        if (tickCount < RISE || tickCount % 20 != RISE) {
            return;
        }
        // every 20 ticks once risen, harm foes in reach whose eyes are under the surface
        LivingEntity by = singer(level);
        float top = (float) getY() + surface(0.0F);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(position(), position()).inflate(REACH, 3.6F, REACH),
                e -> foe(by, e))) {
            double dx = e.getX() - getX();
            double dz = e.getZ() - getZ();
            // The query box is square, so this trims it to a circle of REACH and keeps only those
            // whose eyes are below the surface and not more than 4 below the anchor.
            if (dx * dx + dz * dz > REACH * REACH || e.getEyeY() >= top
                    || e.getEyeY() < getY() - 4.0) {
                continue;
            }
            // With no singer found in this level, the pulse deals plain drowning damage.
            DamageSource source = by == null ? level.damageSources().drown()
                    : CantorDamage.source(level, CantorDamage.THROAT, by);
            // Slowness II for 30 ticks, applied only when the hit landed.
            if (e.hurt(source, HARM)) {
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1), by);
                level.sendParticles(ParticleTypes.BUBBLE, e.getX(), e.getEyeY(),
                        e.getZ(), 8, 0.2, 0.2, 0.2, 0.05);
            }
        }
    }

    /** Whether {@code e} is a fair target for the tide: {@link SpoilsHarm#fair} must
     * allow it, and it must be an {@link Enemy}, a player, or the singer's last
     * victim or attacker. */
    static boolean foe(@Nullable LivingEntity by, LivingEntity e) {
        // A null singer is passed through to fair as is.
        if (!SpoilsHarm.fair(by, e, null)) {
            return false;
        }
        return e instanceof Enemy || e instanceof Player
                || by != null && (by.getLastHurtMob() == e || by.getLastHurtByMob() == e);
    }

    @Nullable
    private LivingEntity singer(ServerLevel level) {
        return singer != null && level.getEntity(singer) instanceof LivingEntity l ? l : null;
    }

    /** The singer, looked up by its synced entity id. */
    @Nullable
    public Entity singer() {
        int id = entityData.get(SINGER);
        return id < 0 ? null : level().getEntity(id);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /**
     * Never saved, so the save-data methods write and read nothing and the singer UUID need not
     * persist.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
