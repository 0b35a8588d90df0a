/*
 * Runs a lobbed projectile as a plain entity moved by hand. fling sets its launch velocity and
 * spawn stamp. Each server tick then traces its path against blocks and players, and the first hit
 * calls land, which damages nearby living entities, drops the glob to the floor and turns it into
 * a clot. A clot only applies short slowness to players that covers reports inside the patch, and
 * is discarded after CLOT_LIFE ticks. The clot flag and the DATA_AT stamp are synced, so the
 * client tick and age can tell flight from clot.
 */
package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.oldone.OldOneDamage;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.servant.VoidwingEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A bloody afterbirth glob the Mother lobs — it arcs through the air, splats
 * on the first player it meets or on whatever block it hits, and then lies
 * there as a clot that slows players standing in it until it dries up.
 *
 * <p>The entity is bare {@link Entity} plus two synced values: whether it has
 * become a clot, and the tick it was spawned or splat.
 */
public class AfterbirthEntity extends Entity {
    public static final int CLOT_LIFE = 10 * 16;
    public static final double CLOT_RADIUS = 2.0;
    /**
     * Speed lost per tick. tick applies it by hand, because the constructor turns off vanilla
     * gravity and physics.
     */
    private static final double GRAVITY = 0.06;
    private static final EntityDataAccessor<Boolean> DATA_CLOT =
            SynchedEntityData.defineId(AfterbirthEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Long> DATA_AT =
            SynchedEntityData.defineId(AfterbirthEntity.class, EntityDataSerializers.LONG);

    /**
     * Set only by fling, and land passes it as the damage source's attacker. It stays null for a
     * glob built by the constructor alone.
     */
    @Nullable private MotherEntity mother;

    public AfterbirthEntity(EntityType<? extends AfterbirthEntity> type, Level level) {
        super(type, level);
        // tick moves the entity with setPos and does its own block and player tracing, so the
        // engine's collision and gravity must stay off.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_CLOT, false);
        builder.define(DATA_AT, 0L);
    }

    /** Lobs a glob from [from] towards [to]: the flight time scales with distance,
     *  and the upward lift offsets {@link #GRAVITY} so it comes down at [to]. */
    static AfterbirthEntity fling(ServerLevel level, MotherEntity mother, Vec3 from, Vec3 to) {
        AfterbirthEntity glob = new AfterbirthEntity(MotherEntities.AFTERBIRTH.get(), level);
        glob.mother = mother;
        double dist = to.distanceTo(from);
        // Flight time is 0.9 ticks per block, clamped to 18..32. For example, 10 blocks gives 9,
        // raised to 18, and 40 blocks gives 36, cut to 32.
        double flight = Math.max(18.0, Math.min(32.0, dist * 0.9));
        // The offset is spread evenly over the flight. The extra lift g*(n-1)/2 cancels the
        // g*n*(n-1)/2 drop that tick's per-step gravity adds over n steps, so after n steps the
        // centre reaches [to]. With n = 18, the lift is 0.06*17*0.5 = 0.51.
        Vec3 launch = to.subtract(from).scale(1.0 / flight)
                .add(0.0, GRAVITY * (flight - 1) * 0.5, 0.0);
        // Position is the bottom of the box, so half the height is taken off to put the centre on
        // [from]. tick adds it back when tracing.
        glob.moveTo(from.x, from.y - glob.getBbHeight() * 0.5, from.z, 0.0F, 0.0F);
        glob.setDeltaMovement(launch);
        glob.entityData.set(DATA_AT, level.getGameTime());
        level.addFreshEntity(glob);
        return glob;
    }

    public boolean isClot() {
        return this.entityData.get(DATA_CLOT);
    }

    /** Ticks since spawn (or since it splat), plus a partial tick. */
    public float age(float partialTick) {
        // On the server, age(1) is simply the game ticks since DATA_AT. land re-stamps it, so a
        // clot's lifetime counts from landing.
        return this.level().getGameTime() - this.entityData.get(DATA_AT) - 1 + partialTick;
    }

    /** Whether [entity] stands in this clot's patch. */
    public boolean covers(Entity entity) {
        if (!isClot()) {
            return false;
        }
        // The patch is a flat circle (squared distance under 4) plus a vertical band from 0.8
        // below to 0.9 above the clot.
        double dx = entity.getX() - this.getX();
        double dz = entity.getZ() - this.getZ();
        return dx * dx + dz * dz < CLOT_RADIUS * CLOT_RADIUS
                && entity.getY() > this.getY() - 0.8 && entity.getY() < this.getY() + 0.9;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) {
            clientTick();
            return;
        }
        if (isClot()) {
            if (age(1.0F) >= CLOT_LIFE) {
                this.discard();
                return;
            }
            // The search box reaches 2.5 sideways, so it holds the whole 2-block patch. covers
            // then does the exact test.
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                    this.getBoundingBox().inflate(2.5, 1.0, 2.5))) {
                if (covers(player)) {
                    // Slowness II for 10 ticks, renewed every tick a player stays inside, so it
                    // wears off about half a second after they step out.
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                            10, 1, false, false, true));
                }
            }
            return;
        }
        // Traces from the box centre along this tick's velocity, stopping at the first block
        // collider or any fluid.
        Vec3 from = position().add(0.0, this.getBbHeight() * 0.5, 0.0);
        Vec3 v = getDeltaMovement();
        Vec3 to = from.add(v);
        HitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
        Vec3 end = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
        // Players are only sought along the part of the step before any block hit, so nobody
        // behind that block is struck.
        AABB sweep = new AABB(from, end).inflate(0.5);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, sweep, e ->
                e instanceof ServerPlayer p && p.isAlive() && !p.isSpectator())) {
            // Each candidate's box is grown by 0.35 and clipped against the segment. The first
            // match takes the splat 0.1 above their feet.
            if (living.getBoundingBox().inflate(0.35).clip(from, end).isPresent()) {
                land(level, living.position().add(0.0, 0.1, 0.0));
                return;
            }
        }
        // A block hit lands at the hit point. After more than 90 ticks aloft, the glob lands
        // wherever this step ends, so one that never meets anything still becomes a clot.
        if (hit.getType() != HitResult.Type.MISS || age(1.0F) > 90) {
            land(level, end);
            return;
        }
        setPos(to.x, to.y - getBbHeight() * 0.5, to.z);
        setDeltaMovement(v.add(0.0, -GRAVITY, 0.0));
        if (this.tickCount % 2 == 0) {
            level.sendParticles(ModParticles.BLOOD_DRIP.get(), from.x, from.y, from.z,
                    1, 0.1, 0.1, 0.1, 0.0);
        }
    }

    private void land(ServerLevel level, Vec3 at) {
        // Each living entity within 2.5 blocks (true distance; the box only prefilters) takes 6
        // times the level scale. The Mother, broodlings with an arena index of 0 or more, and
        // spectator or creative players are skipped. Voidwing riders are dismounted first.
        float harm = 6.0F * OldOneDamage.scale(level);
        MotherEntity motherSource = mother;
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(2.5))) {
            if (living instanceof MotherEntity
                    || living instanceof BroodlingEntity b && b.arenaIndex() >= 0
                    || living.position().distanceTo(at) > 2.5) {
                continue;
            }
            if (living instanceof ServerPlayer p && (p.isSpectator() || p.isCreative())) {
                continue;
            }
            if (living.getVehicle() instanceof VoidwingEntity) {
                living.stopRiding();
            }
            living.hurt(OldOneDamage.source(level, MotherDamage.SCALD, motherSource), harm);
        }
        level.playSound(null, at.x, at.y, at.z, MotherSounds.SPLAT.get(),
                SoundSource.HOSTILE, 2.0F, 0.9F + random.nextFloat() * 0.2F);
        level.sendParticles(ModParticles.BLOOD.get(), at.x, at.y + 0.2, at.z,
                40, 0.8, 0.3, 0.8, 0.3);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.62F, 0.66F, 0.16F), 1.4F),
                at.x, at.y + 0.2, at.z, 20, 0.9, 0.2, 0.9, 0.05);
        level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.2, at.z,
                20, 0.6, 0.1, 0.6, 0.2);
        // Starting from the block holding at.y + 0.3, looks up to six blocks down for a collider
        // or fluid beneath. The floor is that block's top, lowered by 0.1 over fluid. For example,
        // at.y 64.5 over stone at y 63 gives 64. With nothing found, the floor ends six blocks
        // below the start.
        BlockPos.MutableBlockPos pos = BlockPos.containing(at.x, at.y + 0.3, at.z).mutable();
        double floor = at.y;
        for (int i = 0; i < 6; i++) {
            if (!level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty()
                    || !level.getFluidState(pos.below()).isEmpty()) {
                floor = pos.getY() + (level.getFluidState(pos.below()).isEmpty() ? 0.0 : -0.1);
                break;
            }
            pos.move(0, -1, 0);
            floor = pos.getY();
        }
        // The clot rests 0.02 above the floor and stops. Only then is it flagged as a clot and
        // re-stamped.
        setPos(at.x, floor + 0.02, at.z);
        setDeltaMovement(Vec3.ZERO);
        this.entityData.set(DATA_CLOT, true);
        this.entityData.set(DATA_AT, level.getGameTime());
    }

    private void clientTick() {
        if (isClot()) {
            // On about one tick in three, a smoke puff rises from a random point of the patch. The
            // square root spreads points evenly over the disc area, out to 0.85 * 2 = 1.7 blocks.
            if (random.nextInt(3) == 0) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double radius = Math.sqrt(random.nextDouble()) * CLOT_RADIUS * 0.85;
                level().addParticle(ParticleTypes.WHITE_SMOKE,
                        getX() + Math.cos(angle) * radius, getY() + 0.1,
                        getZ() + Math.sin(angle) * radius, 0.0, 0.03, 0.0);
            }
            return;
        }
        if (random.nextInt(2) == 0) {
            level().addParticle(ModParticles.BLOOD_DRIP.get(),
                    getX(), getY() + 0.3, getZ(), 0.0, 0.0, 0.0);
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }
}
