package com.pelnovex.binding.cult.great.cantor;

import com.pelnovex.binding.cult.AcolyteEntity;
import com.pelnovex.binding.cult.CultEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;

/**
 * The Drowned choir around the Cantor.
 *
 * <p>Each chorister is a plain {@link AcolyteEntity} marked in its persistent
 * data. This class owns its lifecycle: born rising from below with AI, gravity
 * and physics locked while it climbs, and sunk with a splash rather than killed
 * once its Cantor is gone. Choristers drop no loot and no experience.
 */
public final class Choristers {
    /** Chorister marker, also the owner link: value is the summoning Cantor's UUID. */
    static final String TAG = "binding_cantor_chorister";
    /** While present, the y level this one climbs to. */
    static final String RISING = "binding_cantor_rising";
    /**
     * Chanting range in blocks; compared squared, so 20 means a squared distance of 400.
     */
    static final double SINGS_WITHIN = 20.0;
    /** Ticks a chorister may go without a loaded Cantor before it sinks. */
    private static final int ORPHAN_LOST = 100;
    /** Shorter grace when its Cantor is still present but dead. */
    private static final int ORPHAN_DEAD = 20;

    private Choristers() {}

    /** Choristers tracked for the server-tick orphan poll, held weakly. */
    private static final Set<AcolyteEntity> KNOWN = Collections.newSetFromMap(new WeakHashMap<>());

    /** Whether {@code entity} is a member of a Cantor's choir. */
    public static boolean is(Entity entity) {
        // Tests only that the key exists, so a chorister whose tag is not a UUID still drops
        // nothing; cantorOf gives null for it, and the orphan poll sinks it as lost.
        return entity instanceof AcolyteEntity && entity.getPersistentData().contains(TAG);
    }

    /** The Cantor a chorister answers to, or null for a corrupt/unlinked tag. */
    @Nullable
    static UUID cantorOf(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.hasUUID(TAG) ? data.getUUID(TAG) : null;
    }

    /** All living choristers of the given Cantor within 40 blocks across and 16 up or down. */
    static List<AcolyteEntity> of(ServerLevel level, CantorEntity cantor) {
        UUID id = cantor.getUUID();
        // inflate adds 40 on each horizontal side and 16 up and down to the Cantor's own box.
        return level.getEntitiesOfClass(AcolyteEntity.class,
                cantor.getBoundingBox().inflate(40, 16, 40),
                a -> a.isAlive() && id.equals(cantorOf(a)));
    }

    /** How many of the given choristers are chanting, surfaced and within
     * {@link #SINGS_WITHIN} of the Cantor right now. */
    static int singing(List<AcolyteEntity> choir, CantorEntity cantor) {
        int n = 0;
        for (AcolyteEntity a : choir) {
            if (a.isChanting() && !rising(a) && a.distanceToSqr(cantor) <= SINGS_WITHIN * SINGS_WITHIN) {
                n++;
            }
        }
        return n;
    }

    /** Whether the chorister is still climbing out of the water. */
    static boolean rising(Entity entity) {
        return entity.getPersistentData().contains(RISING);
    }

    /**
     * Summon a chorister rising from below {@code at}, singing for the
     * Cantor. Returns it, or null if it could not be created or added.
     *
     * <p>AI, gravity and physics are all locked before it enters the world so
     * it only moves by {@link #climb} until it surfaces.
     */
    @Nullable
    static AcolyteEntity call(ServerLevel level, CantorEntity cantor, Vec3 at,
            @Nullable LivingEntity prey) {
        AcolyteEntity a = CultEntities.DROWNED_ACOLYTE.get().create(level);
        if (a == null) {
            return null;
        }
        // Yaw from atan2(-dx, dz) faces the target. The default adds 180 to turn away from the
        // Cantor, and prey overrides it.
        float yaw = (float) Math.toDegrees(Math.atan2(-(cantor.getX() - at.x),
                cantor.getZ() - at.z)) + 180.0F;
        if (prey != null) {
            yaw = (float) Math.toDegrees(Math.atan2(-(prey.getX() - at.x),
                    prey.getZ() - at.z));
        }
        // Starts with the top of its box 0.2 below at.y, the same distance climb covers in 22
        // steps.
        a.moveTo(at.x, at.y - a.getBbHeight() - 0.2, at.z, yaw, 0.0F);
        a.setYHeadRot(yaw);
        a.setYBodyRot(yaw);

        EventHooks.finalizeMobSpawn(a, level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.MOB_SUMMONED, null);
        CompoundTag data = a.getPersistentData();
        data.putUUID(TAG, cantor.getUUID());
        // Stores the climb target height; its presence is what marks the chorister as rising.
        data.putDouble(RISING, at.y);
        a.setNoAi(true);
        a.setNoGravity(true);
        a.noPhysics = true;
        // Keeps it from despawning, so sinking is the way a chorister leaves.
        a.setPersistenceRequired();
        if (prey != null) {
            a.setTarget(prey);
        }
        // On failure it was never tracked, since KNOWN is filled only after a successful add.
        if (!level.addFreshEntity(a)) {
            return null;
        }
        KNOWN.add(a);
        level.playSound(null, at.x, at.y, at.z, CantorSounds.RISE.get(), SoundSource.HOSTILE,
                1.4F, 0.85F + level.random.nextFloat() * 0.3F);
        return a;
    }

    /**
     * Raise every still-climbing chorister one step, shedding particles of the
     * block it rises through, and surface those that reach their height.
     */
    static void climb(ServerLevel level, List<AcolyteEntity> choir, @Nullable LivingEntity prey) {
        for (AcolyteEntity a : choir) {
            CompoundTag data = a.getPersistentData();
            if (!data.contains(RISING)) {
                continue;
            }
            double top = data.getDouble(RISING);
            // the full rise takes 22 steps
            double step = (a.getBbHeight() + 0.2) / 22.0;
            // Clamped so the last step stops exactly at the target height.
            double y = Math.min(top, a.getY() + step);
            a.setPos(a.getX(), y, a.getZ());
            // Clears motion so none carries over once physics and gravity return.
            a.setDeltaMovement(Vec3.ZERO);

            // Samples the block just under the surface point for the debris particles.
            BlockState ground = level.getBlockState(BlockPos.containing(a.getX(), top - 0.3, a.getZ()));
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        a.getX(), top + 0.1, a.getZ(), 6, 0.35, 0.05, 0.35, 0.12);
            }
            level.sendParticles(ParticleTypes.BUBBLE_POP, a.getX(), top + 0.15, a.getZ(),
                    2, 0.3, 0.05, 0.3, 0.02);

            // Tolerance absorbs floating-point drift; out then snaps it exactly to the target.
            if (y >= top - 0.001) {
                out(a);
                if (prey != null && prey.isAlive()) {
                    a.setTarget(prey);
                }
                level.sendParticles(ParticleTypes.SPLASH, a.getX(), top + 0.2, a.getZ(),
                        20, 0.4, 0.1, 0.4, 0.2);
            }
        }
    }

    /** Surface a chorister: snap it to its target height, drop the rising marker
     * and give back its physics, gravity and AI. */
    private static void out(AcolyteEntity a) {
        CompoundTag data = a.getPersistentData();
        if (data.contains(RISING)) {
            a.setPos(a.getX(), data.getDouble(RISING), a.getZ());
            data.remove(RISING);
        }
        a.noPhysics = false;
        a.setNoGravity(false);
        a.setNoAi(false);
    }

    /**
     * Start every surfaced, idle, unhurt chorister within range chanting for
     * {@code ticks}, facing a point high on the Cantor.
     */
    static void sing(List<AcolyteEntity> choir, CantorEntity cantor, int ticks) {
        Vec3 focus = cantor.position().add(0.0, cantor.getBbHeight() * 0.8, 0.0);
        for (AcolyteEntity a : choir) {
            if (rising(a) || a.isChanting() || a.hurtTime > 0) {
                continue;
            }
            // one struck by a mob within the last 30 ticks keeps fighting instead
            if (a.tickCount - a.getLastHurtByMobTimestamp() < 30 && a.getLastHurtByMob() != null) {
                continue;
            }
            if (a.distanceToSqr(cantor) > SINGS_WITHIN * SINGS_WITHIN) {
                continue;
            }
            // Stops pathing so it does not walk while chanting.
            a.getNavigation().stop();
            a.chant(ticks, focus);
        }
    }

    /** End the song for the whole given choir. */
    static void hush(List<AcolyteEntity> choir) {
        for (AcolyteEntity a : choir) {
            a.stopChanting();
        }
    }

    /** The chorister sinks and is discarded — no death, no loot, no XP. Just
     * a splash and bubbles. */
    static void sink(ServerLevel level, AcolyteEntity a) {
        level.sendParticles(ParticleTypes.SPLASH, a.getX(), a.getY() + 0.2, a.getZ(),
                24, 0.4, 0.2, 0.4, 0.2);
        level.sendParticles(ParticleTypes.BUBBLE_POP, a.getX(), a.getY() + 0.3, a.getZ(),
                12, 0.3, 0.3, 0.3, 0.02);
        level.playSound(null, a.getX(), a.getY(), a.getZ(), CantorSounds.EBB.get(),
                SoundSource.HOSTILE, 0.8F, 1.3F);
        // Untracked before discard. Discard is not a death, so no drop or experience events fire.
        KNOWN.remove(a);
        a.discard();
    }

    /** Sink every chorister still answering to this Cantor. */
    static void sinkAll(ServerLevel level, CantorEntity cantor) {
        for (AcolyteEntity a : of(level, cantor)) {
            sink(level, a);
        }
    }

    /** Joining world: track the chorister, and if it was loaded from disk while
     * still rising, surface it at once. */
    static void onJoin(EntityJoinLevelEvent event) {
        // KNOWN is filled only on the server side.
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof AcolyteEntity a)
                || !is(a)) {
            return;
        }
        KNOWN.add(a);
        // A fresh call also passes here while rising, but is not loaded from disk, so only a
        // reloaded mid-climb chorister is snapped up and unlocked.
        if (rising(a) && event.loadedFromDisk()) {
            out(a);
        }
    }

    static void onDrops(LivingDropsEvent event) {
        if (is(event.getEntity())) {
            // Cancels every drop of a chorister, equipment included.
            event.setCanceled(true);
        }
    }

    static void onExperience(LivingExperienceDropEvent event) {
        if (is(event.getEntity())) {
            event.setDroppedExperience(0);
        }
    }

    /**
     * Once a second, sink choristers whose Cantor is gone: after
     * {@link #ORPHAN_DEAD} ticks if the Cantor is present but dead, after
     * {@link #ORPHAN_LOST} if it cannot be found. Only choristers in
     * entity-ticking positions are counted; removed or dead ones are dropped
     * from tracking.
     */
    static void tickOrphans(MinecraftServer server) {
        // Polls every 20 server ticks; the counter below adds 20 per poll to match.
        if (server.getTickCount() % 20 != 0 || KNOWN.isEmpty()) {
            return;
        }
        // Iterates a copy because sink and the removal below both change KNOWN during the loop.
        for (AcolyteEntity a : new ArrayList<>(KNOWN)) {
            if (a.isRemoved() || !a.isAlive()) {
                KNOWN.remove(a);
                continue;
            }
            // Choristers in non-ticking chunks are skipped and their counter is frozen, so only
            // ticking time counts toward sinking.
            if (!(a.level() instanceof ServerLevel level)
                    || !level.isPositionEntityTicking(a.blockPosition())) {
                continue;
            }
            UUID id = cantorOf(a);
            // getEntity looks only in this chorister's level, so a Cantor in another level counts
            // as lost.
            Entity cantor = id == null ? null : level.getEntity(id);
            CompoundTag data = a.getPersistentData();
            if (cantor instanceof CantorEntity c && c.isAlive()) {
                // A living Cantor resets the count, so grace restarts from zero if it later goes
                // missing.
                data.remove("binding_cantor_orphan");
                continue;
            }
            // getInt gives 0 when absent and each poll is 20 ticks apart, so the count is in
            // ticks. With a dead Cantor the first poll reaches 20 and sinks at once; with a
            // missing one it takes five polls to reach 100.
            int lost = data.getInt("binding_cantor_orphan") + 20;
            data.putInt("binding_cantor_orphan", lost);
            // Reaching here with a CantorEntity means it was found but is not alive.
            boolean dead = cantor instanceof CantorEntity;
            if (lost >= (dead ? ORPHAN_DEAD : ORPHAN_LOST)) {
                sink(level, a);
            }
        }
    }

    /** Drop the tracker without discarding anything. */
    static void clear() {
        // Choristers keep their persistent tag, so onJoin tracks them again when they next join a
        // level.
        KNOWN.clear();
    }

    /** Whether a drowned acolyte's spawn box at {@code at} is free of collisions. */
    static boolean roomAt(ServerLevel level, Vec3 at) {
        AABB box = CultEntities.DROWNED_ACOLYTE.get().getSpawnAABB(at.x, at.y, at.z);
        return level.noCollision(box);
    }
}
