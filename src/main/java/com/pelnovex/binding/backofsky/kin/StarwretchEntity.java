/*
 * A sky-falling monster whose behaviour runs as a small state machine kept in synced entity data.
 * fallOnto records a start point and a landing point and enters FALLING; while falling, tick
 * bypasses the normal entity tick and fallTick moves it along fallAt on both sides, until the
 * server calls land after FALL_TICKS. Once landed, serverTick moves through CLIMB, HUNT and the
 * pounce and smash states, and temper rescales speed, armour and damage from heat. Heat is derived
 * from LANDED_AT and the game time, so clients compute it without extra packets. Saving stores the
 * time since landing rather than an absolute time.
 */
package com.pelnovex.binding.backofsky.kin;

import com.pelnovex.binding.advancement.ModTriggers;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 *  A creature that falls from the sky onto a landing point, arrives hot and
 *  cools over time. Heat drives its speed, armour, damage and which attack
 *  (pounce while hot, smash while cold) it chooses.
 */
public class StarwretchEntity extends Monster implements SkyKinEntity {

    /**
     * State codes held in the STATE byte. HUNT is the idle state: ClawGoal and choose only act
     * there, and every other state makes busy() true.
     */
    public static final byte FALLING = 0;
    public static final byte CLIMB   = 1;
    public static final byte HUNT    = 2;
    public static final byte POUNCE_RISE = 3;
    public static final byte POUNCE      = 4;
    public static final byte SMASH_RISE  = 5;
    public static final byte SMASH       = 6;
    /** Ticks spent falling. */
    public static final int FALL_TICKS = 40;
    /**
     * Integer arithmetic gives (40 * 3) / 4 = 30 ticks.
     */
    public static final int RING_TICKS = FALL_TICKS * 3/4;
    /**
     * Tell lengths are the wind-ups before an attack lands; the TICKS values bound how long the
     * attack state lasts, counted from its own start.
     */
    public static final int CLIMB_TICKS  = 24;
    public static final int POUNCE_TELL  = 12;
    public static final int POUNCE_TICKS = 20;
    public static final int SMASH_TELL   = 20;
    public static final int SMASH_TICKS  = 12;
    /** Ticks it stays fully hot after landing. */
    public static final int HOT_TICKS  = 400;
    /**
     * After HOT_TICKS, heat falls linearly to zero over this many ticks, so it is fully cold 800
     * ticks after landing.
     */
    public static final int COOL_TICKS = 400;
    /**
     * Flat distances in blocks. Pounces only start between POUNCE_FROM and POUNCE_TO, and the leap
     * is capped at POUNCE_LENGTH.
     */
    public static final double IMPACT_RANGE = 2.5;
    public static final double SMASH_REACH  = 2.8;
    public static final double POUNCE_FROM  = 3.5;
    public static final double POUNCE_TO    = 9.0;
    public static final double POUNCE_LENGTH = 6.0;
    public static final float IMPACT_DAMAGE = 6.0F;
    public static final float HOT_DAMAGE    = 5.0F;
    public static final float COLD_DAMAGE   = 7.0F;
    /**
     * temper blends between the hot and cold values of speed, damage and armour; armour goes from
     * 0 when hot to COLD_ARMOUR when cold.
     */
    public static final double HOT_SPEED  = 0.36;
    public static final double COLD_SPEED = 0.22;
    public static final double COLD_ARMOUR = 8.0;
    /** Height above the landing point that the fall starts from. */
    public static final int FALL_HEIGHT = 44;
    /** Fire ticks set by a hit while it is still hot. */
    private static final int BURN = 60;

    /**
     * STATE_AT and LANDED_AT hold game times masked to 30 bits, so they fit a non-negative int;
     * elapsed times are the masked current time minus these.
     */
    private static final EntityDataAccessor<Byte>   STATE    = SynchedEntityData.defineId(StarwretchEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> STATE_AT = SynchedEntityData.defineId(StarwretchEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LANDED_AT = SynchedEntityData.defineId(StarwretchEntity.class, EntityDataSerializers.INT);
    /**
     * Landing and start points are synced as float vectors, so clients can replay the fall curve
     * themselves.
     */
    private static final EntityDataAccessor<org.joml.Vector3f> LAND = SynchedEntityData.defineId(StarwretchEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<org.joml.Vector3f> FROM = SynchedEntityData.defineId(StarwretchEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Counts down once per server tick after landing; because falling skips serverTick, the first
     * pounce is possible no sooner than 40 ticks after touchdown.
     */
    private int pounceCooldown = FALL_TICKS;
    private int smashCooldown = 0;
    /**
     * Horizontal unit direction of the most recent leap.
     */
    @Nullable private net.minecraft.world.phys.Vec3 leap;
    /**
     * Set once the cool-off effect has played, so it fires a single time; recomputed from heat on
     * load.
     */
    private boolean cooled;
    /**
     * Limits a pounce to one contact hit; reset by leap.
     */
    private boolean hitInLeap;
    /** Client only. Whether the falling sound loop has been started. */
    private boolean shrieking;

    public StarwretchEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Experience dropped on death.
        this.xpReward = 8;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Base values are the fully hot ones; temper overwrites speed, armour and damage as it
        // cools.
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 26.0)
            .add(Attributes.ARMOR, 0.0)
            .add(Attributes.MOVEMENT_SPEED, HOT_SPEED)
            .add(Attributes.ATTACK_DAMAGE, HOT_DAMAGE)
            .add(Attributes.FOLLOW_RANGE, 32.0)
            .add(Attributes.STEP_HEIGHT, 1.0);
    }

    /** Never spawns naturally or during chunk generation. */
    public static boolean checkSpawnRules(EntityType<StarwretchEntity> type, ServerLevelAccessor level,
                                             MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // Any other spawn type is allowed.
        return spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // STATE defaults to HUNT, so an entity that never gets fallOnto starts on foot; LANDED_AT
        // 0 is overwritten in finalizeSpawn or on load.
        b.define(STATE, HUNT);
        b.define(STATE_AT, 0);
        b.define(LANDED_AT, 0);
        b.define(LAND, new org.joml.Vector3f());
        b.define(FROM, new org.joml.Vector3f());
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // ClawGoal outranks strolling and looking, and as a MOVE and LOOK goal it suppresses them
        // while it runs.
        this.goalSelector.addGoal(2, new ClawGoal());
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // Read state.
    public byte    state() { return this.entityData.get(STATE); }
    public float stateTicks(float partial) {
        // Adds the render partial to whole ticks: with STATE_AT 1000, game time 1012 and partial
        // 0.5, this gives 12.5.
        return (int) (this.level().getGameTime() & 0x3FFFFFFF) - this.entityData.get(STATE_AT) + partial;
    }

    private int stateTicks() { return (int) stateTicks(0.0F); }
    /**
     * Both fields are written together so the elapsed count restarts at 0 with every state change,
     * including a change to the same state.
     */
    private void setState(byte s) {
        this.entityData.set(STATE, s);
        this.entityData.set(STATE_AT, (int) (this.level().getGameTime() & 0x3FFFFFFF));
    }

    public boolean busy() { return state() != HUNT; }
    /** How long it has been standing where it landed. */
    public float sinceLanding(float partial) {
        // Same clock trick as stateTicks, measured from LANDED_AT instead.
        return (int) (this.level().getGameTime() & 0x3FFFFFFF) - this.entityData.get(LANDED_AT) + partial;
    }

    /** 1 while it is hot, 0 once it has cooled. Falling is hot. */
    public float heat(float partial) {
        // Example: 600 ticks after landing gives 1 - (600 - 400) / 400 = 0.5, and anything from
        // 800 ticks on clamps to 0.
        if (state() == FALLING) return 1.0F;
        float t = sinceLanding(partial);
        return t < HOT_TICKS ? 1.0F
            : Mth.clamp(1.0F - (t - HOT_TICKS) / COOL_TICKS, 0.0F, 1.0F);
    }

    /**
     * Matches heat(0) == 1, without the partial-tick term.
     */
    public boolean hot() { return state() == FALLING || sinceLanding(0.0F) < HOT_TICKS; }

    public Vec3 landing() {
        // The synced vector is float, so the returned point carries float precision.
        org.joml.Vector3f v = this.entityData.get(LAND);
        return new Vec3(v.x, v.y, v.z);
    }

    public Vec3 fallingFrom() {
        org.joml.Vector3f v = this.entityData.get(FROM);
        return new Vec3(v.x, v.y, v.z);
    }

    // The fall.
    /** Places it in the sky above and to the side of the landing point, falling toward it. */
    public void fallOnto(Vec3 land) {
        // Random bearing and a horizontal offset of 6 to 16 blocks; the height is 44 above the
        // landing point but capped two below the build limit, so a landing at y 70 starts at y
        // 114.
        double a = random.nextDouble() * Math.PI * 2;
        double off = 6 + random.nextDouble() * 10;
        int top = this.level().getMaxBuildHeight() - 2;
        Vec3 from = new Vec3(land.x + Math.cos(a) * off,
                                  Math.min(top, land.y + FALL_HEIGHT),
                                  land.z + Math.sin(a) * off);
        this.entityData.set(LAND, new org.joml.Vector3f((float) land.x, (float) land.y, (float) land.z));
        this.entityData.set(FROM, new org.joml.Vector3f((float) from.x, (float) from.y, (float) from.z));
        // atan2 gives the angle from +X; subtracting 90 converts it to Minecraft yaw, so it faces
        // the landing point.
        this.moveTo(from.x, from.y, from.z,
                (float) (Mth.atan2(land.z - from.z, land.x - from.x) * Mth.RAD_TO_DEG) - 90.0F, 0);
        // Collisions and gravity are switched off so that only the positions set by fallTick move
        // it; land switches them back.
        this.noPhysics = true;
        this.setNoGravity(true);
        setState(FALLING);
    }

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Runs only on the client, when STATE changes to FALLING; shrieking keeps the loop from
        // starting twice for one entity.
        if (this.level().isClientSide && STATE.equals(key) && state() == FALLING && !shrieking) {
            shrieking = true;
            com.pelnovex.binding.backofsky.kin.client.SkyKinLoops.star(this);
        }
    }

    /** Straight down from `from`. Null if there is nothing to land on within depth. */
    @Nullable public static Vec3 groundUnder(Level level, Vec3 from, int depth) {
        // Scans down from the block containing `from`, at most depth steps and never below the
        // minimum build height, for a cell with solid collision beneath, empty collision in it and
        // above it, and no fluid in it.
        BlockPos.MutableBlockPos p = BlockPos.containing(from).mutable();
        for (int i = 0; i < depth && p.getY() > level.getMinBuildHeight(); i++) {
            BlockState below = level.getBlockState(p.below());
            if (!below.getCollisionShape(level, p.below()).isEmpty()
                    && level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                    && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
                    && level.getFluidState(p).isEmpty()) {
                // The height is the top of the block below: above a full block, a cell at y 65
                // gives 65; above a bottom slab, 64.5. X and Z are kept from `from`.
                return new Vec3(from.x,
                    p.getY() + below.getCollisionShape(level, p.below()).max(Direction.Axis.Y) - 1, from.z);
            }
            p.move(0, -1, 0);
        }
        return null;
    }

    private void land(ServerLevel level) {
        // Snaps exactly onto the stored landing point, stops all motion and starts the heat clock,
        // so heat stays 1 for the next 400 ticks.
        Vec3 at = landing();
        this.noPhysics = false;
        this.setNoGravity(false);
        this.moveTo(at.x, at.y, at.z, this.getYRot(), 0);
        this.setDeltaMovement(Vec3.ZERO);
        this.entityData.set(LANDED_AT, (int) (level.getGameTime() & 0x3FFFFFFF));
        setState(CLIMB);
        level.playSound(null, at.x, at.y, at.z, SkyKinSounds.STARWRETCH_IMPACT.get(),
            SoundSource.HOSTILE, 3.0F, 0.9F + random.nextFloat() * 0.2F);
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 0.3, at.z, 40, 0.3, 0.2, 0.3, 0.25);
        level.sendParticles(ParticleTypes.LAVA, at.x, at.y + 0.2, at.z, 12, 0.6, 0.1, 0.6, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.4, at.z, 16, 0.8, 0.3, 0.8, 0.02);
        BlockState ground = level.getBlockState(BlockPos.containing(at).below());
        if (!ground.isAir())
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                at.x, at.y + 0.1, at.z, 40, 1.0, 0.1, 1.0, 0.2);
        EmberLightBlock.light(level, BlockPos.containing(at.x, at.y + 0.5, at.z), 100);
        // The box query is only a coarse filter; the flat distance test below decides who is hit.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(at, at).inflate(3, 2, 3))) {
            if (e == this || !SkyKinEntity.canHarm(e, this)) continue;
            Vec3 flat = e.position().subtract(at).multiply(1, 0, 1);
            // Subtracts half the victim's width: a 0.6-wide entity 2.7 blocks away measures 2.4
            // and is hit.
            if (flat.length() - e.getBbWidth() * 0.5 > IMPACT_RANGE) continue;
            if (e.hurt(damageSources().mobAttack(this), IMPACT_DAMAGE)) {
                // A victim standing exactly on the landing point is knocked in a random direction,
                // because its flat offset cannot be normalized.
                Vec3 away = flat.lengthSqr() > 1.0E-4 ? flat.normalize()
                    : Vec3.directionFromRotation(0.0F, random.nextFloat() * 360.0F);
                e.push(away.x * 1.1, 0.45, away.z * 1.1);
                // Marks the victim so its new velocity is sent to clients.
                e.hurtMarked = true;
            }
        }
    }

    // While falling, the normal entity tick is skipped.
    @Override public void tick() {
        // Falling returns before super.tick, so no physics, AI or normal movement run; both sides
        // run fallTick instead.
        if (state() == FALLING) { fallTick(); return; }
        super.tick();
        if (level().isClientSide) clientTick();
        else if (this.isAlive()) serverTick((ServerLevel) this.level());
    }

    /** Moves along the fall curve; the server lands it once the fall time is up. */
    private void fallTick() {
        // Only the server ends the fall; a client keeps interpolating, clamped at the landing
        // point, until the synced state reaches it.
        float t = stateTicks(0);
        if (!level().isClientSide && t >= FALL_TICKS) { land((ServerLevel) level()); return; }
        // Places it at the next tick's point on the curve, so the fall reaches the ground while t
        // is still below FALL_TICKS.
        Vec3 p = fallAt(t + 1.0F);
        this.setPos(p.x, p.y, p.z);
        if (level().isClientSide) {
            for (int i = 0; i < 3; i++)
                level().addParticle(ParticleTypes.END_ROD,
                    this.getX() + (random.nextDouble() - 0.5) * 0.4,
                    this.getY() + random.nextDouble() * 0.4,
                    this.getZ() + (random.nextDouble() - 0.5) * 0.4, 0, 0.02, 0);
            if (random.nextInt(2) == 0)
                level().addParticle(ParticleTypes.SMOKE, this.getX(), this.getY() + 0.3,
                    this.getZ(), 0, 0.03, 0);
        }
    }

    /** Where on its way down it is `t` ticks in, eased by t^1.5. */
    public Vec3 fallAt(float t) {
        // The 1.5 power makes the descent slow early and fast late: halfway in time, t = 20 gives
        // k = 0.5, and it has covered about 35% of the path.
        float k = Mth.clamp(t / FALL_TICKS, 0.0F, 1.0F);
        return fallingFrom().lerp(landing(), Math.pow(k, 1.5));
    }

    /** Sparks while hot, flames while cooling, occasional smoke once cold. */
    private void clientTick() {
        // Three bands: heat exactly 1, cooling between 0 and 1, and fully cold.
        float heat = heat(0);
        double top = this.getY() + this.getBbHeight() * 0.95;
        if (heat >= 1.0F) {
            if (random.nextInt(4) == 0)
                level().addParticle(ParticleTypes.END_ROD,
                    this.getX() + (random.nextDouble() - 0.5) * 0.6,
                    this.getY() + random.nextDouble() * this.getBbHeight(),
                    this.getZ() + (random.nextDouble() - 0.5) * 0.6,
                    (random.nextDouble() - 0.5) * 0.05, 0.05, (random.nextDouble() - 0.5) * 0.05);
            if (random.nextInt(2) == 0)
                level().addParticle(ParticleTypes.SMOKE, this.getX(), top, this.getZ(), 0, 0.04, 0);
        } else if (heat > 0.0F) {
            // The flame chance scales with the remaining heat: at heat 0.5 it is 7.5% per tick.
            if (random.nextFloat() < 0.15F * heat)
                level().addParticle(ParticleTypes.SMALL_FLAME,
                    this.getX() + (random.nextDouble() - 0.5) * 0.6,
                    this.getY() + random.nextDouble() * this.getBbHeight(),
                    this.getZ() + (random.nextDouble() - 0.5) * 0.6, 0, 0.01, 0);
            if (random.nextInt(3) == 0)
                level().addParticle(ParticleTypes.SMOKE, this.getX(), top, this.getZ(), 0, 0.03, 0);
        } else {
            if (random.nextInt(30) == 0)
                level().addParticle(ParticleTypes.SMOKE, this.getX(), top, this.getZ(), 0, 0.02, 0);
        }
    }

    // Server-side state machine; the state is synced to clients.
    private void serverTick(ServerLevel level) {
        // Cooldowns count down before the state logic, so a cooldown reaching 0 this tick already
        // allows an attack.
        if (pounceCooldown > 0) pounceCooldown--;
        if (smashCooldown  > 0) smashCooldown--;
        int t = stateTicks();
        // Attributes are refreshed every 10 ticks rather than every tick.
        if (this.tickCount % 10 == 0) temper();
        LivingEntity target = this.getTarget();
        boolean asleep = Drowsy.asleep(this);
        // Being asleep cancels a wind-up, but a pounce or smash already under way runs to its end.
        if (asleep && (state() == POUNCE_RISE || state() == SMASH_RISE)) setState(HUNT);
        switch (state()) {
            case CLIMB -> {
                this.getNavigation().stop();
                if (t % 4 == 0)
                    level.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY() + 0.2,
                        this.getZ(), 3, 0.4, 0.1, 0.4, 0.05);
                // After landing it stands still, throwing sparks, for 24 ticks before hunting.
                if (t >= CLIMB_TICKS) setState(HUNT);
            }
            case POUNCE_RISE -> {
                this.getNavigation().stop();
                // Turns at most 15 degrees per tick during the 12-tick tell; leap then launches
                // along the target's direction at that moment.
                if (target != null) turnToward(target.position(), 15.0F);
                if (t >= POUNCE_TELL) leap(target);
            }
            case POUNCE -> {
                // A slightly inflated box counts as contact; on the first contact the target is
                // hit and horizontal speed is cut to 20%.
                if (!hitInLeap && target != null
                        && this.getBoundingBox().inflate(0.4).intersects(target.getBoundingBox())) {
                    hitInLeap = true;
                    this.doHurtTarget(target);
                    this.setDeltaMovement(this.getDeltaMovement().multiply(0.2, 1, 0.2));
                }
                // Ends on touching ground, but not before tick 4, because it is still grounded in
                // the launch tick; otherwise it ends at 20 ticks. The next pounce waits 60 to 89
                // ticks.
                if ((t > 3 && this.onGround()) || t >= POUNCE_TICKS) {
                    pounceCooldown = 60 + random.nextInt(30);
                    setState(HUNT);
                }
            }
            case SMASH_RISE -> {
                this.getNavigation().stop();
                if (target != null) turnToward(target.position(), 12.0F);
                if (t >= SMASH_TELL) setState(SMASH);
            }
            case SMASH -> {
                this.getNavigation().stop();
                // Damage lands exactly once, on tick 2 of SMASH; the state then holds until tick
                // 12.
                if (t == 2) smash(level);
                if (t >= SMASH_TICKS) setState(HUNT);
            }
            // Covers HUNT and any unrecognized state byte, since FALLING never reaches serverTick.
            default -> {
                if (!asleep) choose(target);
            }
        }
        // Fires once, the first time heat reaches zero; readAdditionalSaveData presets the flag
        // for an entity that is already cold.
        if (!cooled && heat(0) <= 0.0F) {
            cooled = true;
            this.playSound(SkyKinSounds.STARWRETCH_COOL.get(), 1.5F, 1.0F);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX(), this.getY() + 1.0,
                this.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
        }
    }

    /** One number, and it moves three of them. */
    private void temper() {
        // With heat 0.5: speed 0.29, armour 4 and damage 6.
        float cold = 1.0F - heat(0);
        setBase(Attributes.MOVEMENT_SPEED, Mth.lerp(cold, HOT_SPEED, COLD_SPEED));
        setBase(Attributes.ARMOR, COLD_ARMOUR * cold);
        setBase(Attributes.ATTACK_DAMAGE, Mth.lerp(cold, HOT_DAMAGE, COLD_DAMAGE));
    }

    /** Sets an attribute's base value, only when it actually changed. */
    private void setBase(Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double value) {
        AttributeInstance inst = this.getAttribute(attribute);
        // Tolerance of 0.001, so the same value is not written again on every call.
        if (inst != null && Math.abs(inst.getBaseValue() - value) > 1.0E-3) inst.setBaseValue(value);
    }

    /**
     * Heat above 0.5 allows only pounces and heat at or below 0.5 allows only smashes. Each needs
     * its cooldown at zero and line of sight; a pounce also needs ground under it and a distance
     * between 3.5 and 9, and a smash needs a distance under 2.8.
     */
    private void choose(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        double d = this.distanceTo(target);
        float heat = heat(0);
        if (heat > 0.5F) {
            if (pounceCooldown <= 0 && this.onGround() && d > POUNCE_FROM && d < POUNCE_TO
                    && this.hasLineOfSight(target)) {
                this.getNavigation().stop();
                setState(POUNCE_RISE);
                this.playSound(SkyKinSounds.STARWRETCH_POUNCE.get(), 1.4F, 1.0F);
            }
        } else if (smashCooldown <= 0 && d < SMASH_REACH && this.hasLineOfSight(target)) {
            this.getNavigation().stop();
            setState(SMASH_RISE);
            this.playSound(SkyKinSounds.STARWRETCH_RAISE.get(), 1.5F,
                0.95F + random.nextFloat() * 0.1F);
        }
    }

    private void leap(@Nullable LivingEntity target) {
        // Aims at the target's flat offset, or along its facing when there is no target.
        Vec3 face = Vec3.directionFromRotation(0.0F, this.getYRot());
        Vec3 to = target != null
            ? target.position().subtract(this.position()).multiply(1, 0, 1) : face;
        // Clamps the leap length to 2 to 6 blocks; dividing by 7.2 gives the horizontal speed, so
        // a target 4.5 away gives 0.625 per tick, and a missing target gives 2 / 7.2.
        double length = Math.min(POUNCE_LENGTH, Math.max(2.0, to.length()));
        Vec3 dir = to.lengthSqr() > 1.0E-4 ? to.normalize() : face;
        double speed = length / 7.2;
        // The vertical launch is always 0.5; hasImpulse makes the velocity change get sent.
        this.setDeltaMovement(dir.x * speed, 0.5, dir.z * speed);
        this.hasImpulse = true;
        this.hitInLeap = false;
        this.leap = dir;
        setState(POUNCE);
    }

    private void smash(ServerLevel level) {
        // Reuses FALL_TICKS as a 40-tick smash cooldown, counted from the moment of impact.
        smashCooldown = FALL_TICKS;
        Vec3 facing = Vec3.directionFromRotation(0.0F, this.getYRot());
        // Effects are centred one block ahead along its yaw.
        Vec3 front = this.position().add(facing.scale(1.0));
        level.playSound(null, front.x, front.y, front.z, SkyKinSounds.STARWRETCH_SMASH.get(),
            SoundSource.HOSTILE, 1.8F, 0.9F + random.nextFloat() * 0.2F);
        BlockState ground = level.getBlockState(BlockPos.containing(front).below());
        if (!ground.isAir())
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                front.x, front.y + 0.1, front.z, 24, 0.8, 0.1, 0.8, 0.15);
        level.sendParticles(ParticleTypes.LAVA, front.x, front.y + 0.2, front.z, 4, 0.4, 0.1, 0.4, 0);
        // Uses the damage attribute as temper last set it, so a colder smash hits harder.
        float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(SMASH_REACH, 1.5, SMASH_REACH))) {
            if (e == this || !SkyKinEntity.canHarm(e, this)) continue;
            Vec3 flat = e.position().subtract(this.position()).multiply(1, 0, 1);
            // Same reach rule as the landing, with half the victim's width added to the limit.
            if (flat.length() > SMASH_REACH + e.getBbWidth() * 0.5) continue;
            // Beyond one block, a victim must lie in front: dot 0.3 is about 72.5 degrees either
            // side of facing. Anyone within one block is hit whatever their direction.
            if (flat.lengthSqr() > 1.0
                    && flat.normalize().dot(facing) < 0.3) continue;
            if (!this.hasLineOfSight(e)) continue;
            if (e.hurt(damageSources().mobAttack(this), damage)) {
                // A victim at zero offset is pushed along its facing instead.
                Vec3 away = flat.lengthSqr() > 1.0E-4 ? flat.normalize() : facing;
                e.push(away.x * 1.0, 0.4, away.z * 1.0);
                e.hurtMarked = true;
            }
        }
    }

    private void turnToward(Vec3 at, float step) {
        // Same yaw formula as fallOnto; approachDegrees turns by at most `step` degrees along the
        // shorter way round.
        float yaw = (float) (Mth.atan2(at.z - this.getZ(), at.x - this.getX()) * Mth.RAD_TO_DEG) - 90.0F;
        float turned = Mth.approachDegrees(this.getYRot(), yaw, step);
        this.setYRot(turned);
        // Body and head are set too, so all three rotations agree during the tell.
        this.yBodyRot = turned;
        this.yHeadRot = turned;
    }

    @Override public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        // Claw and pounce hits go through here and ignite for 60 ticks while heat is above 0.3;
        // smash and impact damage call hurt directly and never ignite.
        if (hit && heat(0) > 0.3F && target instanceof LivingEntity living) living.igniteForTicks(BURN);
        return hit;
    }

    /** Chases the target and claws it once within reach. */
    class ClawGoal extends Goal {
        /**
         * repath counts ticks until the next path request; swing counts down the 20-tick gap
         * between claws.
         */
        private int repath, swing;
        ClawGoal() { this.setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        @Override public boolean canUse() {
            LivingEntity target = StarwretchEntity.this.getTarget();
            // Stops as soon as the state machine leaves HUNT or the target sleeps, since
            // canContinueToUse repeats this check.
            return !busy() && target != null && target.isAlive()
                && !Drowsy.asleep(StarwretchEntity.this);
        }
        @Override public boolean canContinueToUse() { return canUse(); }
        @Override public void tick() {
            LivingEntity target = StarwretchEntity.this.getTarget();
            if (target == null) return;
            StarwretchEntity.this.getLookControl().setLookAt(target, 30.0F, 30.0F);
            // repath starts at 0, so the first tick paths at once, then every 8 ticks.
            if (--repath <= 0) {
                repath = 8;
                StarwretchEntity.this.getNavigation().moveTo(target, 1.0);
            }
            if (swing > 0) swing--;
            // Reach grows with both widths: 1.4 times its own width plus the target's.
            double reach = StarwretchEntity.this.getBbWidth() * 1.4 + target.getBbWidth();
            if (swing <= 0 && StarwretchEntity.this.distanceToSqr(target) <= reach * reach) {
                swing = 20;
                StarwretchEntity.this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                StarwretchEntity.this.doHurtTarget(target);
            }
        }
        @Override public void stop() { StarwretchEntity.this.getNavigation().stop(); }
    }

    // Drops a star ember when killed by a player while still hot.
    @Override protected void dropCustomDeathLoot(ServerLevel level, DamageSource source,
                                                      boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // Needs both conditions: still in the hot window, and a recent hit, as supplied by the
        // base loot logic.
        if (hot() && recentlyHit) this.spawnAtLocation(new ItemStack(SkyKinItems.STAR_EMBER.get()));
    }

    @Override public void die(DamageSource source) {
        if (this.level() instanceof ServerLevel level) {
            // Fires the advancement trigger only for a hot kill credited to a server player.
            if (hot() && source.getEntity() instanceof ServerPlayer player)
                ModTriggers.fire(player, "skykin_while_its_hot");
            Vec3 c = this.position().add(0, this.getBbHeight() * 0.5, 0);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        net.minecraft.world.level.block.Blocks.BLACK_STAINED_GLASS.defaultBlockState()),
                c.x, c.y, c.z, 40, 0.4, 0.6, 0.4, 0.15);
            level.sendParticles(ParticleTypes.LAVA, c.x, c.y, c.z,
                (int) (2 + 8 * heat(0)), 0.3, 0.4, 0.3, 0.0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y, c.z, 10, 0.3, 0.5, 0.3, 0.02);
        }
        super.die(source);
    }

    // Takes no fall damage.
    @Override public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    // Cannot be hurt while falling.
    @Override public boolean isInvulnerableTo(DamageSource source) {
        // FALLING overrides every damage source.
        return state() == FALLING || super.isInvulnerableTo(source);
    }

    // Neither pickable nor pushable while falling.
    @Override public boolean isPickable() { return state() != FALLING && super.isPickable(); }
    @Override public boolean isPushable() { return state() != FALLING && super.isPushable(); }

    // While falling, the culling box also covers the landing point.
    @Override public AABB getBoundingBoxForCulling() {
        // While falling, the culling box spans its own box and the landing area, so the entity is
        // not culled while the landing point is in view.
        if (state() != FALLING) return super.getBoundingBoxForCulling();
        Vec3 land = landing();
        return this.getBoundingBox().minmax(
            new AABB(land, land).inflate(3, 1, 3));
    }

    @Override @Nullable public SpawnGroupData finalizeSpawn(ServerLevelAccessor level,
            DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, data);
        // Every spawn starts the heat clock now, whether it falls or not.
        entityData.set(LANDED_AT, (int) (level.getLevel().getGameTime() & 0x3FFFFFFF));
        // A fall set up earlier by fallOnto is left as it is.
        if (state() == FALLING) return result;
        // Event spawns in the Overworld always fall; others fall only when there is no ground close below.
        boolean fromTheEye = spawnType == MobSpawnType.EVENT
            && level.getLevel().dimension() == Level.OVERWORLD;
        // Ground is searched up to 64 blocks down, starting one block higher; if none is found, it
        // stays where it spawned and does not fall.
        if (fromTheEye || groundUnder(level.getLevel(), this.position(), 3) == null) {
            Vec3 land = groundUnder(level.getLevel(), this.position().add(0, 1, 0), 64);
            if (land != null) fallOnto(land);
        }
        return result;
    }

    // Calls more often while cooling.
    @Override protected SoundEvent getAmbientSound() { return SkyKinSounds.STARWRETCH_AMBIENT.get(); }
    @Override public int getAmbientSoundInterval() {
        // heat(0) is evaluated twice; only the cooling band gets the shorter 60-tick interval.
        return heat(0) > 0.0F && heat(0) < 1.0F ? 60 : 140;
    }
    @Override protected SoundEvent getHurtSound(DamageSource source) {
        return SkyKinSounds.STARWRETCH_HURT.get();
    }
    @Override protected SoundEvent getDeathSound() { return SkyKinSounds.STARWRETCH_DEATH.get(); }

    /** Made of glass and metal. It should sound like it. */
    @Override protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(SoundEvents.GLASS_STEP, 0.35F, 0.6F + random.nextFloat() * 0.2F);
    }

    @Override @Nullable public UUID fightId() { return null; }
    @Override public boolean canAttack(LivingEntity target) {
        // Both SkyKinEntity.canHarm and the base check must allow the target.
        return SkyKinEntity.canHarm(target, this) && super.canAttack(target);
    }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saved relative to landing, so heat is restored correctly whatever the game time is on
        // load.
        tag.putInt("SinceLanding", (int) sinceLanding(0));
        // A fall in progress is saved with its landing point.
        tag.putBoolean("Falling", state() == FALLING);
        Vec3 land = landing();
        tag.putDouble("LandX", land.x);
        tag.putDouble("LandY", land.y);
        tag.putDouble("LandZ", land.z);
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Rebuilds LANDED_AT against the current game time from the saved offset.
        entityData.set(LANDED_AT, (int) (level().getGameTime() & 0x3FFFFFFF) - tag.getInt("SinceLanding"));
        cooled = heat(0) <= 0.0F;
        // A saved fall is not replayed: it is placed on the landing point, physics are restored,
        // it becomes freshly hot, and it enters CLIMB without the impact effects or damage of
        // land.
        if (tag.getBoolean("Falling")) {
            entityData.set(LAND, new org.joml.Vector3f(
                (float) tag.getDouble("LandX"), (float) tag.getDouble("LandY"), (float) tag.getDouble("LandZ")));
            Vec3 land = landing();
            this.setPos(land.x, land.y, land.z);
            this.setNoGravity(false);
            this.noPhysics = false;
            entityData.set(LANDED_AT, (int) (level().getGameTime() & 0x3FFFFFFF));
            setState(CLIMB);
        }
    }

    /** Sets the synced state directly, for an entity used only for display. */
    public void showAsStandIn(byte state, int into, int sinceLanding, Vec3 from, Vec3 land) {
        // Times are back-dated from now, so stateTicks, sinceLanding and heat report the given
        // values immediately.
        int now = (int) (this.level().getGameTime() & 0x3FFFFFFF);
        this.shrieking = true;
        this.entityData.set(FROM, new org.joml.Vector3f((float) from.x, (float) from.y, (float) from.z));
        this.entityData.set(LAND, new org.joml.Vector3f((float) land.x, (float) land.y, (float) land.z));
        this.entityData.set(LANDED_AT, now - sinceLanding);
        this.entityData.set(STATE_AT, now - into);
        this.entityData.set(STATE, state);
    }

    /** Starts a pounce or smash tell on command; HUNT makes it fully cold. */
    public void act(byte what) {
        // Starts the tells directly, skipping choose's cooldown, distance and heat checks. HUNT
        // changes no state; it back-dates landing by 800 ticks, which makes heat 0.
        if (what == POUNCE_RISE) { setState(POUNCE_RISE); this.playSound(SkyKinSounds.STARWRETCH_POUNCE.get(), 1.4F, 1.0F); }
        else if (what == SMASH_RISE) { setState(SMASH_RISE); this.playSound(SkyKinSounds.STARWRETCH_RAISE.get(), 1.5F, 1.0F); }
        else if (what == HUNT) entityData.set(LANDED_AT, (int) (level().getGameTime() & 0x3FFFFFFF) - HOT_TICKS - COOL_TICKS);
    }
}
