package com.pelnovex.binding.spoils;

import com.pelnovex.binding.backofsky.kin.EmberLightBlock;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Starcaller's full-charge shot: a slow burning drift of star-fire that burns through the living things in
 * its line, leaves {@link CalledStarEntity called stars} burning where it passes, and at last strikes the ground
 * in a crater blast that lights, burns and throws back everything near it.
 */
public class StarcallerCometEntity extends Projectile {
    /** Flight speed, as a share of the bow's draw velocity. */
    public static final float SPEED = 0.8F;
    /** Gravity in blocks/tick², a whisper of drop over a long shot. */
    public static final double GRAVITY = 0.02D;
    /** How many living things the comet may burn through before its fire is spent. */
    public static final int PIERCE = 8;
    /** What each body takes as the flame runs through it. */
    public static final float PASS = 18F;
    /** How long the flame lingers on each body it leaves burning, in ticks. */
    public static final int PASS_BURN = 100;
    /** Blocks of flight between the stars the comet drops behind itself. */
    public static final double TRAIL_EVERY = 3D;
    /** Distance from the shooter within which no trail star is dropped. */
    public static final double TRAIL_CLEAR = 6D;
    /** Hard cap on the trail stars one shot may strew. */
    public static final int TRAIL_MOST = 16;
    /** Damage of each trail star. */
    public static final float TRAIL_DAMAGE = 6F;
    /** Radius of each trail star. */
    public static final double TRAIL_RADIUS = 1.75D;
    /** Burn time given to each trail star, in ticks. */
    public static final int TRAIL_BURN = 60;
    /** What the blaze does at the foot of the crater, at the epicentre. */
    public static final float CRATER_DAMAGE = 26F;
    /** What still reaches the edge of the crater. */
    public static final float CRATER_EDGE = 10F;
    /** The crater's reach, in blocks. */
    public static final double CRATER_RADIUS = 6D;
    /** How long the crater's blaze lingers on the bodies it catches. */
    public static final int CRATER_BURN = 120;
    /** Value given to the ember light left at the crater. */
    public static final int LIGHT = 160;
    /** Ticks of flight after which the comet strikes wherever it is. */
    public static final int LIFE = 80;
    /** Ticks over which the comet cools once it has struck. */
    public static final int GLOW = 40;
    /** Reach of the screen shake at the strike, in blocks. */
    public static final double SHAKE = 24D;

    private static final DustParticleOptions STARFIRE =
            new DustParticleOptions(new Vector3f(1F, 0.92F, 0.7F), 1.4F);
    private static final DustParticleOptions HAZE =
            new DustParticleOptions(new Vector3f(0.55F, 0.4F, 0.95F), 1.8F);

    private static final EntityDataAccessor<Integer> STRUCK =
            SynchedEntityData.defineId(StarcallerCometEntity.class, EntityDataSerializers.INT);

    /**
     * Holds the ids of bodies already hurt by the pass. Its size is also what counts against
     * PIERCE.
     */
    private final IntSet burned = new IntOpenHashSet();
    /**
     * Blocks flown since the last trail star was dropped, or since the last drop was allowed.
     */
    private double sinceStar;
    /**
     * Trail stars actually called so far, capped at TRAIL_MOST.
     */
    private int trailed;

    public StarcallerCometEntity(EntityType<? extends StarcallerCometEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /** Let the comet loose from the shooter's eyes. */
    public static StarcallerCometEntity loose(Level level, LivingEntity shooter) {
        StarcallerCometEntity comet = new StarcallerCometEntity(FirstdarkArmsEntities.STARCALLER_COMET.get(), level);
        comet.setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        comet.setOwner(shooter);
        return comet;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // -1 means the comet has not struck yet. Otherwise this holds the tickCount at the strike,
        // synced so clients can work out glow().
        builder.define(STRUCK, -1);
    }

    /** Has the comet met the earth yet? */
    public boolean struck() {
        return entityData.get(STRUCK) >= 0;
    }

    /** How cool the crater is, 0 at the strike to 1 once cooled; 0 before the strike. */
    public float glow(float partialTick) {
        int at = entityData.get(STRUCK);
        // For example, struck at tick 50 and now at tick 70: 20 / 40 = 0.5.
        return at < 0 ? 0F : Mth.clamp((tickCount + partialTick - at) / (float) GLOW, 0F, 1F);
    }

    @Override
    public void tick() {
        super.tick();
        if (struck()) {
            // A struck comet no longer moves. It lingers for GLOW ticks and is then discarded on
            // the server.
            if (!level().isClientSide && tickCount - entityData.get(STRUCK) >= GLOW) discard();
            return;
        }

        Vec3 v = getDeltaMovement();
        Vec3 from = position();
        Vec3 to = from.add(v);

        if (level() instanceof ServerLevel level) {
            BlockHitResult wall = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            // The step is cut short at the first block collider, ignoring fluids, so bodies behind
            // a wall are not burned.
            if (wall.getType() != HitResult.Type.MISS) to = wall.getLocation();

            // Bodies are burned before the comet moves. If the fire runs out partway, the comet
            // strikes at the body that stopped it, not at the end of the step.
            Vec3 end = burnThrough(level, from, to);
            if (end != null) {
                // The fire gave out among the living — the comet strikes where it stopped.
                setPos(end);
                strike(level, end);
                return;
            }

            setPos(to);
            // Stars are spaced by the distance actually flown this tick, which is shorter when a
            // wall cut the step.
            trail(level, from.distanceTo(to));
            if (wall.getType() != HitResult.Type.MISS) {
                strike(level, wall.getLocation());
                return;
            }
            if (tickCount >= LIFE) {
                strike(level, position());
                return;
            }
        } else {
            // The client only moves the comet and draws sparks. All harm, trail stars and the
            // strike happen on the server.
            setPos(to);
            sparks();
        }
        // Gravity is added after the move. After 40 ticks the comet falls 0.8 blocks per tick
        // faster than it was loosed.
        setDeltaMovement(v.x, v.y - GRAVITY, v.z);
        updateRotation();
    }

    /**
     * Every living thing the comet claims in this stretch of its flight, in the order it meets them. Bodies are
     * remembered, so none is burned twice.
     *
     * @return where the fire gave out, or null if it carried to the end of the stretch.
     */
    private @Nullable Vec3 burnThrough(ServerLevel level, Vec3 from, Vec3 to) {
        Entity owner = getOwner();
        Player by = owner instanceof Player p ? p : null;
        // The sweep box is generous; whether the line truly passes through a body is tested by the
        // clip below.
        AABB sweep = new AABB(from, to).inflate(0.6D);

        List<LivingEntity> hits = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, sweep,
                e -> e != owner && !burned.contains(e.getId()) && canHitEntity(e)));
        // Sorting by distance from the start of the step makes piercing follow the order of
        // flight.
        hits.sort((a, b) -> Double.compare(a.distanceToSqr(from), b.distanceToSqr(from)));

        for (LivingEntity victim : hits) {
            Optional<Vec3> clip = victim.getBoundingBox().inflate(0.35D).clip(from, to);
            // Skipped bodies do not count against PIERCE.
            if (clip.isEmpty() || !SpoilsHarm.fair(by, victim, victim)) continue;
            // Once PIERCE bodies are burned, the next body the line meets is where the comet
            // stops. That body takes no pass damage; the crater may still catch it.
            if (burned.size() >= PIERCE) return clip.get();

            burned.add(victim.getId());
            // Without a player owner, the damage is plain magic.
            DamageSource source = by != null
                    ? SpoilsDamage.source(level, FirstdarkArmsDamage.STARCALLER_COMET, this, by)
                    : level.damageSources().magic();
            victim.hurt(source, PASS);
            // Bodies in water, rain or bubbles are hurt but not set alight.
            if (!victim.isInWaterRainOrBubble()) victim.igniteForTicks(PASS_BURN);

            Vec3 at = clip.get();
            level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0D, 0D, 0D, 0D);
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 12, 0.2D, 0.2D, 0.2D, 0.2D);
            level.sendParticles(STARFIRE, at.x, at.y, at.z, 10, 0.3D, 0.3D, 0.3D, 0D);
            level.playSound(null, at.x, at.y, at.z, FirstdarkSounds.STAR_FALL.get(), SoundSource.PLAYERS, 1F,
                    1.5F + level.random.nextFloat() * 0.1F);
        }
        return null;
    }

    /** The trail particles, and the called stars the comet drops as it goes. Server only. */
    private void trail(ServerLevel level, double moved) {
        Vec3 at = position();
        level.sendParticles(STARFIRE, at.x, at.y, at.z, 2, 0.08D, 0.08D, 0.08D, 0D);
        level.sendParticles(HAZE, at.x, at.y, at.z, 2, 0.15D, 0.15D, 0.15D, 0D);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 2, 0.05D, 0.05D, 0.05D, 0.02D);
        if (tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.FIREWORK, at.x, at.y, at.z, 1, 0.1D, 0.1D, 0.1D, 0.03D);
        }

        sinceStar += moved;
        Entity owner = getOwner();
        if (trailed >= TRAIL_MOST || sinceStar < TRAIL_EVERY
                || (owner != null && owner.distanceToSqr(this) < TRAIL_CLEAR * TRAIL_CLEAR)) return;
        // The counter is reset, not reduced, so any distance past TRAIL_EVERY is dropped. At 2
        // blocks a tick a star falls every second tick.
        sinceStar = 0;

        Vec3 ground = FirstdarkArms.ground(level, at, 14);
        if (ground == at) return;
        // Only stars actually called count toward TRAIL_MOST.
        trailed++;
        CalledStarEntity.call(level, owner instanceof Player p ? p : null, ground, TRAIL_DAMAGE, TRAIL_RADIUS,
                TRAIL_BURN, 2, true);
    }

    private void sparks() {
        Vec3 at = position();
        Vec3 back = getDeltaMovement().scale(-0.3D);
        for (int i = 0; i < 2; i++) {
            level().addParticle(ParticleTypes.END_ROD,
                    at.x + (random.nextDouble() - 0.5D) * 0.3D,
                    at.y + (random.nextDouble() - 0.5D) * 0.3D,
                    at.z + (random.nextDouble() - 0.5D) * 0.3D,
                    back.x * 0.2D, back.y * 0.2D, back.z * 0.2D);
        }
    }

    private void strike(ServerLevel level, Vec3 at) {
        // Marking the strike first makes struck() true, so later ticks skip flight entirely.
        entityData.set(STRUCK, tickCount);
        setDeltaMovement(Vec3.ZERO);
        Vec3 ground = FirstdarkArms.ground(level, at.add(0, 0.3, 0), 2);
        setPos(ground);

        Entity owner = getOwner();
        Player by = owner instanceof Player p ? p : null;
        // The box spans CRATER_RADIUS each way, from 3 below to 4 above the ground point. The true
        // reach is checked by d below.
        AABB box = new AABB(ground.x - CRATER_RADIUS, ground.y - 3D, ground.z - CRATER_RADIUS,
                ground.x + CRATER_RADIUS, ground.y + 4D, ground.z + CRATER_RADIUS);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> SpoilsHarm.fair(by, e, null))) {
            Vec3 away = victim.position().subtract(ground);
            // Height counts for less than horizontal distance. A body 4 blocks straight up is at d
            // = sqrt(16 * 0.5) ≈ 2.83.
            double d = Math.sqrt(away.x * away.x + away.z * away.z + away.y * away.y * 0.5D);
            if (d > CRATER_RADIUS) continue;
            // The share runs from 0 at the epicentre to 1 at the crater's edge.
            float share = (float) (d / CRATER_RADIUS);

            DamageSource source = by != null
                    ? SpoilsDamage.source(level, FirstdarkArmsDamage.STARCALLER_COMET, this, by)
                    : level.damageSources().magic();
            // For example, d = 3 gives a share of 0.5 and damage of 26 + (10 - 26) * 0.5 = 18.
            victim.hurt(source, Mth.lerp(share, CRATER_DAMAGE, CRATER_EDGE));
            if (!victim.isInWaterRainOrBubble()) victim.igniteForTicks(CRATER_BURN);
            if (!SpoilsHarm.immovable(victim)) {
                double flat = away.horizontalDistance();
                // A body almost straight above or below gets no sideways push, which avoids
                // dividing by a near-zero distance.
                Vec3 out = flat < 0.1D ? Vec3.ZERO
                        : new Vec3(away.x / flat, 0D, away.z / flat).scale(0.9D * (1D - share * 0.5D));
                // The outward push runs from 0.9 at the centre to 0.45 at the edge. The upward
                // push runs from 0.8 to 0.55.
                victim.setDeltaMovement(victim.getDeltaMovement().add(out.x, 0.55D + 0.25D * (1D - share), out.z));
                victim.hasImpulse = true;
                // Marking the body as hurt makes its changed velocity reach the client.
                victim.hurtMarked = true;
            }
        }

        // The flaring ring and the lingering ember light at the crater.
        StarburstEntity.burst(level, ground.add(0, 0.05, 0), (float) CRATER_RADIUS + 1F, 16);
        EmberLightBlock.light(level, BlockPos.containing(ground.x, ground.y + 0.5, ground.z), LIGHT);

        level.sendParticles(ParticleTypes.FLASH, ground.x, ground.y + 1.0, ground.z, 2, 0.3D, 0.3D, 0.3D, 0D);
        level.sendParticles(ParticleTypes.END_ROD, ground.x, ground.y + 0.5, ground.z,
                80, 0.5D, 0.3D, 0.5D, 0.35D);
        level.sendParticles(ParticleTypes.FIREWORK, ground.x, ground.y + 0.4, ground.z,
                50, 0.6D, 0.2D, 0.6D, 0.25D);
        level.sendParticles(STARFIRE, ground.x, ground.y + 0.3, ground.z,
                40, CRATER_RADIUS * 0.35D, 0.2D, CRATER_RADIUS * 0.35D, 0D);
        level.sendParticles(HAZE, ground.x, ground.y + 0.4, ground.z,
                40, CRATER_RADIUS * 0.45D, 0.3D, CRATER_RADIUS * 0.45D, 0D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, ground.x, ground.y + 0.3, ground.z,
                16, 1.2D, 0.2D, 1.2D, 0.02D);

        level.playSound(null, ground.x, ground.y, ground.z, FirstdarkArmsSounds.COMET_IMPACT.get(),
                SoundSource.PLAYERS, 3F, 0.95F + level.random.nextFloat() * 0.1F);
        FirstdarkShake.around(level, ground, SHAKE, 0.9F, 18);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Dead bodies are never gathered for the pass.
        return super.canHitEntity(target) && target.isAlive();
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean isOnFire() {
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // After the strike the box covers the crater and its effects; before it, the flight trail.
        return struck() ? getBoundingBox().inflate(CRATER_RADIUS + 4, 14D, CRATER_RADIUS + 4)
                : getBoundingBox().inflate(10.5D);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The comet renders out to 192 blocks.
        return distance < 192D * 192D;
    }
}
