/*
 * Runs a wall-mounted sac that ripens on a timer and then releases broodlings. swell scans a ring
 * around a player for air cells backed by a qualifying wall. It stores the chosen sac's birth
 * tick, ripen length and facing in synced data, then spawns it. Each server tick compares ripeness
 * with the 60% warning and the burst point. A sac can instead be drained through hurt or removed
 * by dryUp, and both end it without broodlings. The birth stamp is saved as an elapsed age, so the
 * timer survives a reload.
 */
package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.registry.ModParticles;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A pulsing egg-sac clipped to the womb's wall. It swells on the wall for
 * {@code ripen} ticks, gives a warning sound at 60%, then bursts, spitting
 * three {@link BroodlingEntity}s into the chamber. Players can cut it open
 * first ({@value #HEALTH} damage).
 *
 * <p>Sits on the wall without touching the world: {@link #out()} is the
 * facing away from the wall it is seated on.
 */
public class BirthSacEntity extends Entity {
    public static final float HEALTH = 20.0F;
    private static final EntityDataAccessor<Long> DATA_BORN =
            SynchedEntityData.defineId(BirthSacEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> DATA_RIPEN =
            SynchedEntityData.defineId(BirthSacEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Direction> DATA_OUT =
            SynchedEntityData.defineId(BirthSacEntity.class, EntityDataSerializers.DIRECTION);
    private static final EntityDataAccessor<Long> DATA_STRUCK_AT =
            SynchedEntityData.defineId(BirthSacEntity.class, EntityDataSerializers.LONG);

    /**
     * Copied from the Mother in swell and handed to each broodling at burst; -1 until set.
     */
    private int arenaIndex = -1;
    /**
     * Server-side and not synced. Only player-caused damage in hurt lowers it.
     */
    private float health = HEALTH;
    /**
     * Set once the 60% warning has played. It is saved, so the warning plays only once per sac,
     * even across a reload.
     */
    private boolean warned;

    public BirthSacEntity(EntityType<? extends BirthSacEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_BORN, 0L);
        // Default of 240 ticks; swell overwrites it.
        builder.define(DATA_RIPEN, 12 * 20);
        builder.define(DATA_OUT, Direction.UP);
        // Starts at -100, so struckAge reads a large age until the first hit.
        builder.define(DATA_STRUCK_AT, -100L);
    }

    public int arenaIndex() {
        return arenaIndex;
    }

    /** 0..1 — how close to bursting. */
    public float ripeness(float partialTick) {
        // Elapsed ticks over the ripen length. For example, 144 of 240 ticks gives 0.6, the
        // warning point. The clamp holds it at 1 once overdue.
        return Mth.clamp((this.level().getGameTime() - this.entityData.get(DATA_BORN) - 1 + partialTick)
                / this.entityData.get(DATA_RIPEN), 0.0F, 1.0F);
    }

    /** The direction the sac faces, away from the wall it is seated on. */
    public Direction out() {
        return this.entityData.get(DATA_OUT);
    }

    /** Ticks since it was last struck, plus a partial tick. */
    public float struckAge(float partialTick) {
        return this.level().getGameTime() - this.entityData.get(DATA_STRUCK_AT) - 1 + partialTick;
    }

    /**
     * Pins a fresh sac on a wall near {@code near}: a random template spot
     * ({@link WombTemplate#sacSpot}) that's air with her block on one side and
     * air on the other, and not within 2.5 blocks of another sac. {@code null}
     * when no template is ready or no free spot turns up in the tries.
     */
    @Nullable
    static BirthSacEntity swell(ServerLevel level, MotherEntity mother, ServerPlayer near,
                                int ripen) {
        WombArenas.Arena arena = mother.arena();
        WombTemplate template = WombTemplate.ready();
        // Without a ready template no spot can be checked, so nothing spawns.
        if (template == null) {
            return null;
        }
        BlockPos c = mother.centreBlock();
        BlockPos feet = near.blockPosition();
        List<BlockPos> spots = new ArrayList<>();
        List<Direction> outs = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scans a 15x15 square around the player's feet but keeps only columns whose flat distance
        // is 2.5 to 7. For example, (3,0) at 3.0 stays, while (2,1) at 2.24 and (5,5) at 7.07 are
        // skipped. Each column is tried from one block below the feet to three above.
        for (int dx = -7; dx <= 7; dx++) {
            for (int dz = -7; dz <= 7; dz++) {
                double flat = Math.sqrt(dx * dx + dz * dz);
                if (flat < 2.5 || flat > 7.0) {
                    continue;
                }
                for (int dy = -1; dy <= 3; dy++) {
                    cursor.set(feet.getX() + dx, feet.getY() + dy, feet.getZ() + dz);
                    if (!level.getBlockState(cursor).isAir()) {
                        continue;
                    }
                    // Takes the first face, in Direction order, whose neighbour passes
                    // Absorption.hersAt and whose opposite neighbour is air. The break means only
                    // that face goes to the template, whatever its answer.
                    for (Direction face : Direction.values()) {
                        BlockPos wall = cursor.relative(face);
                        if (!Absorption.hersAt(level, arena, wall)
                                || !level.getBlockState(cursor.relative(face.getOpposite())).isAir()) {
                            continue;
                        }
                        // Template coordinates are relative to the Mother's centre block, with the
                        // wall face given by its ordinal.
                        if (template.sacSpot(cursor.getX() - c.getX(), cursor.getY() - c.getY(),
                                cursor.getZ() - c.getZ(), face.ordinal())) {
                            spots.add(cursor.immutable());
                            // The sac faces away from the wall, so its facing is the opposite of
                            // the wall face.
                            outs.add(face.getOpposite());
                        }
                        break;
                    }
                }
            }
        }
        // Existing sacs within 12 blocks of the player are fetched once, for the crowding check.
        List<BirthSacEntity> others = level.getEntitiesOfClass(BirthSacEntity.class,
                near.getBoundingBox().inflate(12.0));
        // Makes up to 24 random picks, and repeats are possible. A pick within 2.5 blocks of any
        // existing sac is rejected. null comes back if every try fails or no spot was found.
        for (int tries = 0; tries < 24 && !spots.isEmpty(); tries++) {
            int i = level.random.nextInt(spots.size());
            BlockPos spot = spots.get(i);
            Direction out = outs.get(i);
            // The cell centre is pushed 0.22 back toward the wall, so the sac sits against it.
            Vec3 at = Vec3.atCenterOf(spot).add(-out.getStepX() * 0.22,
                    -out.getStepY() * 0.22, -out.getStepZ() * 0.22);
            boolean crowded = false;
            for (BirthSacEntity o : others) {
                if (o.position().distanceTo(at) < 2.5) {
                    crowded = true;
                }
            }
            if (crowded) {
                continue;
            }
            BirthSacEntity sac = new BirthSacEntity(MotherEntities.BIRTH_SAC.get(), level);
            sac.arenaIndex = mother.arenaIndex();
            sac.entityData.set(DATA_BORN, level.getGameTime());
            sac.entityData.set(DATA_RIPEN, ripen);
            sac.entityData.set(DATA_OUT, out);
            // moveTo takes the box bottom, so half the height is subtracted to centre the sac on
            // [at].
            sac.moveTo(at.x, at.y - sac.getBbHeight() * 0.5, at.z, 0.0F, 0.0F);
            level.addFreshEntity(sac);
            level.playSound(null, at.x, at.y, at.z, MotherSounds.SAC_SWELL.get(),
                    SoundSource.HOSTILE, 1.6F, 0.9F + level.random.nextFloat() * 0.2F);
            level.sendParticles(ModParticles.BLOOD.get(), at.x, at.y, at.z,
                    10, 0.3, 0.3, 0.3, 0.1);
            return sac;
        }
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        float ripe = ripeness(1.0F);
        if (ripe >= 0.6F && !warned) {
            warned = true;
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    MotherSounds.SAC_SWELL.get(), SoundSource.HOSTILE, 1.8F, 0.7F);
        }
        // burst discards the sac, so this fires only once.
        if (ripe >= 1.0F) {
            burst(level);
        }
    }

    private void burst(ServerLevel level) {
        Vec3 c = position().add(0.0, this.getBbHeight() * 0.5, 0.0);
        level.playSound(null, c.x, c.y, c.z, MotherSounds.SAC_BURST.get(),
                SoundSource.HOSTILE, 2.2F, 1.0F);
        gush(level, c, 30);
        // Three brood, scattered off the wall in its facing.
        Direction out = out();
        for (int i = 0; i < 3; i++) {
            // Each broodling spawns 0.6 out from the wall, with up to ±0.3 of jitter on x and z.
            // The height term gives 0.2 above centre for an upward-facing sac and 0.2 below for
            // any other facing, since a negative Y step clamps to 0.
            Vec3 at = c.add(out.getStepX() * 0.6 + (random.nextDouble() - 0.5) * 0.6,
                    Math.max(0.0, out.getStepY()) * 0.4 - 0.2,
                    out.getStepZ() * 0.6 + (random.nextDouble() - 0.5) * 0.6);
            // The vector handed to born is the facing's x and z steps plus 0.4 up.
            BroodlingEntity.born(level, arenaIndex, at,
                    new Vec3(out.getStepX(), 0.4, out.getStepZ()));
        }
        this.discard();
    }

    private static void gush(ServerLevel level, Vec3 c, int count) {
        level.sendParticles(ModParticles.BLOOD.get(), c.x, c.y, c.z,
                count, 0.4, 0.4, 0.4, 0.3);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.86F, 0.72F, 0.62F), 1.2F),
                c.x, c.y, c.z, count / 2, 0.5, 0.4, 0.5, 0.05);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Client calls, already-removed sacs and sources it is invulnerable to are refused.
        if (level().isClientSide || this.isRemoved() || this.isInvulnerableTo(source)) {
            return false;
        }
        Entity by = source.getEntity();
        // Only damage whose responsible entity is a player counts. A player's arrow counts because
        // getEntity returns its shooter, while mob hits and environmental damage do nothing.
        if (!(by instanceof Player)) {
            return false;
        }
        health -= amount;
        // Synced, so struckAge restarts on the client with each hit.
        this.entityData.set(DATA_STRUCK_AT, this.level().getGameTime());
        // At zero health the sac gushes and is discarded without burst, so no broodlings appear.
        // For example, two 10-point hits remove a fresh sac.
        if (health <= 0.0F && this.level() instanceof ServerLevel level) {
            Vec3 c = position().add(0.0, this.getBbHeight() * 0.5, 0.0);
            level.playSound(null, c.x, c.y, c.z, MotherSounds.SAC_CUT.get(),
                    SoundSource.HOSTILE, 1.8F, 0.9F + random.nextFloat() * 0.2F);
            gush(level, c, 24);
            this.discard();
        }
        // Any counted hit returns true, even when the sac survives.
        return true;
    }

    /** Withers the sac away without bursting it. */
    public void dryUp() {
        if (this.level() instanceof ServerLevel level) {
            gush(level, position().add(0.0, 0.6, 0.0), 6);
        }
        this.discard();
    }

    @Override
    public boolean isPickable() {
        // Pickable while alive, so the crosshair can target it and melee attacks reach hurt.
        return !this.isRemoved();
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public @Nullable ItemStack getPickResult() {
        // Middle-click pick yields nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        arenaIndex = tag.getInt("Arena");
        health = tag.contains("Health") ? tag.getFloat("Health") : HEALTH;
        // Floored at 20 ticks, so a missing or zero tag cannot make ripeness divide by zero.
        this.entityData.set(DATA_RIPEN, Math.max(20, tag.getInt("Ripen")));
        // Age is stored as elapsed ticks, so the birth stamp is rebuilt against the current game
        // time and ripening progress carries over.
        this.entityData.set(DATA_BORN, this.level().getGameTime() - tag.getInt("Age"));
        this.entityData.set(DATA_OUT, Direction.from3DDataValue(tag.getInt("Out")));
        warned = tag.getBoolean("Warned");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Arena", arenaIndex);
        tag.putFloat("Health", health);
        tag.putInt("Ripen", this.entityData.get(DATA_RIPEN));
        tag.putInt("Age", (int) (this.level().getGameTime() - this.entityData.get(DATA_BORN)));
        tag.putInt("Out", out().get3DDataValue());
        tag.putBoolean("Warned", warned);
    }
}
