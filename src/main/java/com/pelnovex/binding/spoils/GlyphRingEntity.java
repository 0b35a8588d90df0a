package com.pelnovex.binding.spoils;

import com.pelnovex.binding.registry.ModParticles;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.entity.PartEntity;

import org.joml.Vector3f;

/**
 * A gold glyph ring on the ground.
 * <ul>
 *   <li>{@link #ECHO} — placed under a struck target; after {@link #ECHO_TICKS} it strikes every
 *       fair target inside the circle once.</li>
 *   <li>{@link #HOLD} — follows a held entity for the given ticks. No damage.</li>
 * </ul>
 */
public class GlyphRingEntity extends Entity {

    /**
     * Values of the synced KIND. Only ECHO strikes on expiry and only HOLD follows an entity; any
     * other value just expires.
     */
    public static final int ECHO = 0;
    public static final int HOLD = 1;

    /** Ticks between the ring appearing and the strike landing. */
    public static final int ECHO_TICKS = 10;

    /**
     * Synced so clients can draw the rim, its progress and a held ring's position.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(GlyphRingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(GlyphRingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(GlyphRingEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> HELD =
            SynchedEntityData.defineId(GlyphRingEntity.class, EntityDataSerializers.INT);

    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(1.0f, 0.78f, 0.30f), 0.8f);

    /**
     * The strike fields below are server-side only and never synced.
     */
    private float damage;
    /** Height of the strike column, taken from the target's size. */
    private float height = 2.4f;
    @Nullable
    private UUID owner;
    /** The struck target's id and the id of the part that was hit (-1 = none). */
    private int struck = -1;
    private int part = -1;

    public GlyphRingEntity(EntityType<? extends GlyphRingEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /** Arm an Echo ring under {@code struck}; it will strike for {@code damage}. */
    public static GlyphRingEntity echo(ServerLevel level, LivingEntity owner, LivingEntity struck, float damage) {
        return echo(level, owner, struck, null, damage);
    }

    /**
     * Arm an Echo ring under the hit {@code part} of {@code struck}, or under {@code struck} itself
     * when no part is given.
     */
    public static GlyphRingEntity echo(ServerLevel level, LivingEntity owner, LivingEntity struck,
                                       @Nullable PartEntity<?> part, float damage) {
        // Rings under a hit part are sized and placed from the part, not from the whole entity.
        net.minecraft.world.entity.Entity at = part != null ? part : struck;
        GlyphRingEntity ring = new GlyphRingEntity(SpoilsEntities.GLYPH_RING.get(), level);
        ring.setPos(at.getX(), at.getY(), at.getZ());
        ring.entityData.set(KIND, ECHO);
        ring.entityData.set(LIFE, ECHO_TICKS);
        // Rim sits 0.65 outside the hitbox, with a minimum of 1. Width 0.6 gives 0.95, clamped to
        // 1.0; width 1.4 gives 1.35.
        ring.entityData.set(RADIUS, Math.max(1.0f, at.getBbWidth() * 0.5f + 0.65f));
        ring.damage = damage;
        // A 1.8-tall target gives a 2.4 column, the same as the default.
        ring.height = at.getBbHeight() + 0.6f;
        ring.owner = owner.getUUID();
        ring.struck = struck.getId();
        // -1 makes strike skip the part branch.
        ring.part = part != null ? part.getId() : -1;
        level.addFreshEntity(ring);
        level.playSound(null, ring.getX(), ring.getY(), ring.getZ(), SpoilsSounds.ECHO_MARK.get(),
                SoundSource.PLAYERS, 0.8f, 0.95f + level.random.nextFloat() * 0.1f);
        return ring;
    }

    /** Arm a Hold ring that follows {@code held} for {@code ticks}. */
    public static GlyphRingEntity hold(ServerLevel level, LivingEntity held, int ticks) {
        GlyphRingEntity ring = new GlyphRingEntity(SpoilsEntities.GLYPH_RING.get(), level);
        ring.setPos(held.getX(), held.getY(), held.getZ());
        ring.entityData.set(KIND, HOLD);
        ring.entityData.set(LIFE, ticks);
        // Width 0.6 gives 0.75, raised to the 0.8 minimum.
        ring.entityData.set(RADIUS, Math.max(0.8f, held.getBbWidth() * 0.5f + 0.45f));
        ring.entityData.set(HELD, held.getId());
        level.addFreshEntity(ring);
        return ring;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, ECHO);
        // Defaults describe an Echo ring; both factories overwrite them before spawning.
        builder.define(LIFE, ECHO_TICKS);
        builder.define(RADIUS, 1.0f);
        // -1 means nothing is held, so held() returns null.
        builder.define(HELD, -1);
    }

    public int kind() {
        return entityData.get(KIND);
    }

    public int life() {
        return entityData.get(LIFE);
    }

    public float radius() {
        return entityData.get(RADIUS);
    }

    @Nullable
    public net.minecraft.world.entity.Entity held() {
        int id = entityData.get(HELD);
        // Looks up a network id, which is only meaningful within this level.
        return id < 0 ? null : level().getEntity(id);
    }

    /** 0 → 1 over the ring's life. */
    public float progress(float partialTick) {
        // The max(1, …) guards against a zero life. With tickCount 5, partialTick 0.5 and life 10,
        // this gives 0.55.
        return Mth.clamp((tickCount + partialTick) / Math.max(1, life()), 0.0f, 1.0f);
    }

    @Override
    public void tick() {
        super.tick();
        if (kind() == HOLD) {
            // Runs on both sides so the client copy follows too, but only the server discards.
            net.minecraft.world.entity.Entity held = held();
            if (held != null) {
                // Follow the held entity.
                setPos(held.getX(), held.getY(), held.getZ());
            } else if (!level().isClientSide) {
                discard(); // The held entity is gone.
            }
        }
        // Clients return here, so the strike and the discard run only on the server.
        if (level().isClientSide) {
            // Gold motes around the rim.
            if (random.nextInt(kind() == ECHO ? 2 : 4) == 0) {
                float a = random.nextFloat() * Mth.TWO_PI;
                float r = radius();
                level().addParticle(GOLD, getX() + Mth.cos(a) * r, getY() + 0.1
                                + (kind() == HOLD ? random.nextFloat() * 1.5 : 0.0), getZ() + Mth.sin(a) * r,
                        0.0, 0.02, 0.0);
            }
            return;
        }
        // An Echo strikes on its tenth tick. The life value is read from synced data.
        if (tickCount >= life()) {
            if (kind() == ECHO) {
                strike((ServerLevel) level());
            }
            discard();
        }
    }

    private void strike(ServerLevel level) {
        // If the owner is gone or unloaded, the hit is dealt with no attacker.
        net.minecraft.world.entity.Entity who = owner == null ? null : level.getEntity(owner);
        LivingEntity by = who instanceof LivingEntity living ? living : null;
        float reach = radius();
        // A square box reaching 0.5 below the ring. The circle test below trims its corners.
        AABB column = new AABB(getX() - reach, getY() - 0.5, getZ() - reach,
                getX() + reach, getY() + height, getZ() + reach);
        // The first struck entity is passed to SpoilsHarm.fair for every candidate.
        net.minecraft.world.entity.Entity first = level.getEntity(struck);
        int hits = 0;
        // getEntityOrPart resolves part ids, which getEntity does not.
        net.minecraft.world.entity.Entity onPart = part >= 0 ? level.getEntityOrPart(part) : null;
        net.minecraft.world.entity.Entity greatOne = onPart instanceof PartEntity<?> pe ? pe.getParent() : null;
        // A hit part of a multipart entity is struck directly; its parent is skipped in the sweep below.
        if (greatOne != null && greatOne.isAlive() && onPart.getBoundingBox().intersects(column)) {
            // The timer saved and restored is the parent's, so the echo leaves later hits on the
            // parent unaffected.
            int grace = greatOne.invulnerableTime;
            if (onPart.hurt(SpoilsDamage.source(level, SpoilsDamage.ECHO, this, by), damage)) {
                hits++;
            }
            greatOne.invulnerableTime = grace;
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, onPart.getX(), onPart.getY(0.55), onPart.getZ(),
                    1, 0.0, 0.0, 0.0, 0.0);
        }
        // Excludes the parent so it is not hit a second time through the sweep. If there is no
        // parent, nothing is excluded.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, column,
                e -> e != greatOne && SpoilsHarm.fair(by, e, first))) {
            // Any part of the hitbox footprint within the circle (horizontally), not just the center point.
            AABB box = target.getBoundingBox();
            // Distance from the centre to the box on each axis, 0 when the centre is inside. With
            // minX 3.2 and centre 2.0, dx is 1.2. With reach 1 and dz 0, 1.44 > 1, so the target
            // is skipped.
            double dx = Math.max(Math.max(box.minX - getX(), getX() - box.maxX), 0.0);
            double dz = Math.max(Math.max(box.minZ - getZ(), getZ() - box.maxZ), 0.0);
            if (dx * dx + dz * dz > reach * reach) {
                continue;
            }
            // The echo leaves the target's invulnerability timer as it found it.
            int grace = target.invulnerableTime;
            // If the target is already invulnerable, hurt can return false, and that hit is not
            // counted.
            if (target.hurt(SpoilsDamage.source(level, SpoilsDamage.ECHO, this, by), damage)) {
                hits++;
            }
            target.invulnerableTime = grace;
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY(0.55), target.getZ(),
                    1, 0.0, 0.0, 0.0, 0.0);
        }
        // The strike wave over the whole circle.
        level.sendParticles(GOLD, getX(), getY() + 0.1, getZ(), 18, reach * 0.6, 0.05, reach * 0.6, 0.0);
        level.sendParticles(ModParticles.RITUAL_MOTE.get(), getX(), getY() + 0.8, getZ(), 6,
                reach * 0.4, 0.4, reach * 0.4, 0.02);
        // A quieter strike when nothing was hit.
        level.playSound(null, getX(), getY(), getZ(), SpoilsSounds.ECHO_STRIKE.get(), SoundSource.PLAYERS,
                hits > 0 ? 1.0f : 0.55f, 0.9f + random.nextFloat() * 0.2f);
    }

    @Override
    public boolean isPickable() {
        // Clicks and attacks pass through the ring.
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Rendered within 64 blocks.
        return distance < 64.0 * 64.0;
    }

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        // Widened by the radius so the rim still renders when the entity's own box is off screen.
        return getBoundingBox().inflate(radius(), 2.5, radius());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
