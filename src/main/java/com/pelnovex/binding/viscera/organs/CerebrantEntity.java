package com.pelnovex.binding.viscera.organs;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.registry.ModEffects;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Cerebrant — a brain on legs. It hooks nearby native mobs as puppets and fights through them,
 * keeping its distance and lashing anything that comes too close.
 *
 * Casts ({@link #cast()}): a synapse bolt, a press into a player's mind, or claiming a puppet.
 */
public class CerebrantEntity extends Monster {

    public static final byte CAST_NONE = 0, CAST_BOLT = 1, CAST_MIND = 2, CAST_PUPPET = 3;
    /** Entity event: broadcast when the lash strikes; starts {@link #lashAnim}. */
    public static final byte LASH = 72;

    /** Puppet cap; one synced slot per puppet. */
    public static final int MAX_PUPPETS = 3;

    /** Height of the brain's centre above the entity origin, in model-space blocks. */
    public static final double BODY_Y = 1.22;
    /** Offset above the brain where the puppet threads start. */
    public static final double THREAD_ROOT = 0.3;

    private static final int BOLT_WINDUP = 16;
    private static final int MIND_WINDUP = 24;
    private static final int PUPPET_WINDUP = 12;

    /** Search radius for new puppets. */
    private static final double PUPPET_RANGE = 14;
    /** Past this range a puppet is lost. */
    private static final double LEASH = 20;
    /** Maximum range of the mind cast. */
    private static final double MIND_RANGE = 22;
    /** Maximum range of the bolt cast. */
    private static final double BOLT_RANGE = 20;

    private static final EntityDataAccessor<Byte> DATA_CAST =
            SynchedEntityData.defineId(CerebrantEntity.class, EntityDataSerializers.BYTE);
    /**
     * One synced entity id per puppet slot, -1 when empty; the array length must equal MAX_PUPPETS
     * because every slot loop indexes it by that cap.
     */
    private static final EntityDataAccessor<Integer>[] DATA_PUPPETS = new EntityDataAccessor[]{
            SynchedEntityData.defineId(CerebrantEntity.class, EntityDataSerializers.INT),
            SynchedEntityData.defineId(CerebrantEntity.class, EntityDataSerializers.INT),
            SynchedEntityData.defineId(CerebrantEntity.class, EntityDataSerializers.INT),
    };

    private int castTicks;
    /**
     * The first bolt, mind press and puppet claim are held back 40, 80 and 60 ticks; the lash is
     * ready at once.
     */
    private int boltCooldown = 40, mindCooldown = 80, puppetCooldown = 60, lashCooldown;
    private int targetless;
    /** The puppet a {@link #CAST_PUPPET} commits to, resolved when the wind-up begins. */
    private @Nullable Mob reachingFor;
    /** Armed puppets, server-side. Mirrored to {@link #DATA_PUPPETS} for the client. */
    private final java.util.List<Mob> puppets = new java.util.ArrayList<>();

    /** The legs, ticked client-side. */
    public final CerebrantLegs legs = new CerebrantLegs();
    /** The cord. Client-side only. */
    public final SpinalCord cord = new SpinalCord();

    /** Cast blend: 0 idle, 1 casting. */
    private float cast, castO;
    /** The stance worn most recently; lets the threads unwind after the cast ends. */
    private byte shownCast;
    /** Eight-tick lash animation, started by {@link #LASH}. */
    public int lashAnim;

    public CerebrantEntity(EntityType<? extends CerebrantEntity> type, Level level) {
        super(type, level);
        this.xpReward = 12;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.8)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 5.0);
    }

    public static boolean checkCerebrantSpawnRules(EntityType<CerebrantEntity> type,
                                                   net.minecraft.world.level.ServerLevelAccessor level,
                                                   MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            return false;
        }
        // Only natural and worldgen spawns are restricted to the Viscera, at y 60 or above.
        if (spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION) {
            return level.getLevel().dimension() == ModDimensions.VISCERA
                    && pos.getY() >= 60
                    && level.getBlockState(pos.below()).isValidSpawn(level, pos.below(), type);
        }
        // Spawners, eggs, commands and other non-natural spawns skip the dimension, height and
        // floor checks.
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_CAST, CAST_NONE);
        for (var accessor : DATA_PUPPETS) {
            builder.define(accessor, -1);
        }
    }

    @Override
    protected void registerGoals() {
        // KeepDistanceGoal claims MOVE and LOOK at priority 2, so it overrides strolling and idle
        // looking whenever there is a target.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new KeepDistanceGoal());
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public byte cast() {
        return entityData.get(DATA_CAST);
    }

    private void setCast(byte cast, int ticks) {
        entityData.set(DATA_CAST, cast);
        castTicks = ticks;
    }

    public float getCast(float partialTick) {
        return Mth.lerp(partialTick, castO, cast);
    }

    public byte shownCast() {
        return shownCast;
    }

    /** The {@code slot}-th puppet, if that slot is armed and the entity is loaded. Client-safe. */
    public @Nullable Entity puppet(int slot) {
        // Negative ids are empty slots. A positive id can still resolve to null when that entity
        // isn't loaded on this side.
        int id = entityData.get(DATA_PUPPETS[slot]);
        return id < 0 ? null : level().getEntity(id);
    }

    // ── Geometry the model and the client share ───────────────────────────────

    /**
     * The world point of the thread hanging from {@code from} to {@code to} at fraction {@code f} —
     * a lerp with a sine-shaped sag that grows with the thread's length.
     */
    public static Vec3 thread(Vec3 from, Vec3 to, double f) {
        Vec3 line = from.lerp(to, f);
        // The sag is zero at both ends and deepest at mid-thread. A 10-block thread dips 0.06 × 10
        // = 0.6 blocks at f = 0.5.
        double sag = 0.06 * from.distanceTo(to) * Math.sin(f * Math.PI);
        return line.add(0, -sag, 0);
    }

    /** The brain's position in world space. */
    public Vec3 brain(float partialTick) {
        return getPosition(partialTick).add(0, BODY_Y, 0);
    }

    /** The nape, where the cord's first node is anchored. */
    public Vec3 cordAnchor(float partialTick) {
        float yaw = Mth.rotLerp(partialTick, yBodyRotO, yBodyRot);
        float r = yaw * Mth.DEG_TO_RAD;
        // The mirror of the bolt origin: 0.26 behind the body's facing, at THREAD_ROOT + 0.6 = 0.9
        // above the origin.
        return getPosition(partialTick).add(Mth.sin(r) * 0.26, THREAD_ROOT + 0.6, -Mth.cos(r) * 0.26);
    }

    // ── Client ────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        // Everything below is presentation only; server behaviour lives in customServerAiStep.
        if (!level().isClientSide) {
            return;
        }
        legs.tick(this);
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        // The direction passed is the body's backward vector, the way the cord trails from the
        // nape.
        cord.tick(level(), cordAnchor(1), new Vec3(Mth.sin(yaw), 0, -Mth.cos(yaw)));

        castO = cast;
        // The blend rises at 0.07 per tick, about 15 ticks to full, and falls at 0.12, about 9
        // ticks back to idle.
        cast = Mth.approach(cast, cast() != CAST_NONE ? 1 : 0, cast() == CAST_NONE ? 0.12f : 0.07f);
        if (cast() != CAST_NONE) {
            // Keeps the last real cast so the stance can still be drawn while the blend eases back
            // to 0 after the synced cast clears.
            shownCast = cast();
        }
        if (lashAnim > 0) {
            lashAnim--;
        }
        crackle();
    }

    /** Small discharges along every live thread — the Cerebrant's constant tell. */
    private void crackle() {
        byte cast = cast();
        Vec3 brain = brain(1);

        // While casting: sparks around the brain, rising during the mind cast.
        if (cast != CAST_NONE && random.nextInt(cast == CAST_BOLT ? 1 : 2) == 0) {
            Vec3 p = brain.add(random.nextGaussian() * 0.35, 0.1 + random.nextGaussian() * 0.25,
                    random.nextGaussian() * 0.35);
            level().addParticle(OrganParticles.SYNAPSE_SPARK.get(), p.x, p.y, p.z,
                    0, cast == CAST_MIND ? 0.04 : 0, 0);
        }

        // A spark somewhere along each string.
        for (int slot = 0; slot < MAX_PUPPETS; slot++) {
            Entity puppet = puppet(slot);
            // One spark per thread every 5 ticks, with each slot offset by 3 ticks so the threads
            // don't flash together.
            if (puppet == null || (tickCount + slot * 3) % 5 != 0) {
                continue;
            }
            Vec3 p = thread(brain.add(0, THREAD_ROOT, 0), puppet.getEyePosition(), random.nextDouble());
            level().addParticle(OrganParticles.SYNAPSE_SPARK.get(), p.x, p.y, p.z, 0, 0, 0);
        }
    }

    // ── Server ────────────────────────────────────────────────────────────────

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        LivingEntity target = getTarget();
        // A dead target counts as none, both for the puppets and for casting.
        if (target != null && !target.isAlive()) {
            target = null;
        }
        tendPuppets(target);

        if (boltCooldown > 0) boltCooldown--;
        if (mindCooldown > 0) mindCooldown--;
        if (puppetCooldown > 0) puppetCooldown--;
        if (lashCooldown > 0) lashCooldown--;

        boolean sees = target != null && getSensing().hasLineOfSight(target);

        // The lash: it is a brain on legs, and it defends itself like one.
        if (sees && lashCooldown == 0 && distanceToSqr(target) < 2.4 * 2.4) {
            lashCooldown = 30;
            level().broadcastEntityEvent(this, LASH);
            doHurtTarget(target);
        }

        byte cast = cast();
        if (cast != CAST_NONE) {
            // The cast resolves once its wind-up has counted down. It is cleared before finish
            // runs, and finish gets the target only if it is still in sight at that moment. An
            // unseen target makes the bolt or mind press fizzle, but its cooldown is still rolled.
            if (--castTicks <= 0) {
                setCast(CAST_NONE, 0);
                finish(cast, sees ? target : null);
            }
            // Nothing new starts while a cast winds up; the lash above still runs, so it can
            // strike mid-cast.
            return;
        }
        if (!sees) {
            return;
        }

        double d2 = distanceToSqr(target);
        // Priority order is mind, then puppet, then bolt. Only a mind press needs a player target,
        // and claiming a puppet does not depend on the target's range at all.
        if (mindCooldown == 0 && d2 < MIND_RANGE * MIND_RANGE && target instanceof ServerPlayer) {
            setCast(CAST_MIND, MIND_WINDUP);
            playSound(OrganSounds.CEREBRANT_PSYCHIC.get(), 1.3f, 0.9f + random.nextFloat() * 0.2f);
        } else if (puppetCooldown == 0 && puppets.size() < MAX_PUPPETS) {
            reachingFor = findPuppet();
            if (reachingFor != null) {
                setCast(CAST_PUPPET, PUPPET_WINDUP);
            } else {
                // A short retry delay when nothing qualifies, instead of the full 50 to 89 tick
                // cooldown rolled after a successful claim.
                puppetCooldown = 20;   // nothing in reach; look again soon
            }
        } else if (boltCooldown == 0 && d2 > 9 && d2 < BOLT_RANGE * BOLT_RANGE) {
            // d2 > 9 keeps the bolt for targets more than 3 blocks away; closer ones are left to
            // the lash.
            setCast(CAST_BOLT, BOLT_WINDUP);
            playSound(OrganSounds.CEREBRANT_CHARGE.get(), 1.0f, 0.95f + random.nextFloat() * 0.1f);
        }
    }

    private void finish(byte cast, @Nullable LivingEntity target) {
        switch (cast) {
            case CAST_BOLT -> {
                boltCooldown = 40 + random.nextInt(30);
                if (target != null) {
                    fireBolt(target);
                }
            }
            case CAST_MIND -> {
                mindCooldown = 160 + random.nextInt(120);
                if (target instanceof ServerPlayer player) {
                    getInto(player);
                }
            }
            // Reached by CAST_PUPPET. The mob was picked a full wind-up earlier, so its life, the
            // leash and the cap are checked again before hooking.
            default -> {
                puppetCooldown = 50 + random.nextInt(40);
                Mob chosen = reachingFor;
                reachingFor = null;
                // Confirm the chosen mob is still alive and within the leash.
                if (chosen != null && chosen.isAlive() && chosen.distanceToSqr(this) < LEASH * LEASH
                        && puppets.size() < MAX_PUPPETS) {
                    hook(chosen);
                }
            }
        }
    }

    private void fireBolt(LivingEntity target) {
        float yaw = yBodyRot * Mth.DEG_TO_RAD;
        // The forward vector for this yaw is (-sin, cos), so the bolt leaves 0.35 ahead of the
        // body and 1.42 up.
        Vec3 from = position().add(-Mth.sin(yaw) * 0.35, 1.42, Mth.cos(yaw) * 0.35);
        // Aims at 55% of the target's height. The lead uses distance / 0.8 as the flight time, at
        // the 0.8 shot speed, then takes 0.6 of it. At 16 blocks that is 20 ticks, so the lead is
        // 12 ticks of known movement.
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.55, 0);
        // Lead the target by its known movement over the bolt's flight time.
        Vec3 aim = at.add(target.getKnownMovement().scale(at.distanceTo(from) / 0.8 * 0.6)).subtract(from);

        SynapseBoltEntity bolt = new SynapseBoltEntity(level(), this, target, from);
        bolt.shoot(aim.x, aim.y, aim.z, 0.8f, 2.0f);
        level().addFreshEntity(bolt);
        playSound(OrganSounds.CEREBRANT_BOLT.get(), 1.2f, 0.9f + random.nextFloat() * 0.2f);
    }

    private void getInto(ServerPlayer player) {
        // Creative and spectator players are skipped, though the cooldown was already rolled in
        // finish.
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        // Confusion lands only on a player who lacks it, with a 35% chance. The vision packet is
        // sent either way, and its first two fields follow whether the effect was applied.
        boolean shake = !player.hasEffect(ModEffects.ELDRITCH_CONFUSION) && random.nextFloat() < 0.35f;
        if (shake) {
            player.addEffect(new MobEffectInstance(ModEffects.ELDRITCH_CONFUSION, 100, 0), this);
        }
        PacketDistributor.sendToPlayer(player, new VisionPayload(shake ? 1 : 0, shake ? 100 : 70, getId()));
    }

    /**
     * The nearest un-strung native in reach and in sight. Refuses other Cerebrants and anything with
     * more than 60 max health, and anything another Cerebrant already holds.
     */
    private @Nullable Mob findPuppet() {
        Mob best = null;
        double bestD = Double.MAX_VALUE;
        // The inflated box is a cube, so corner candidates can be further than PUPPET_RANGE; the
        // leash check in finish still bounds them.
        for (Mob mob : level().getEntitiesOfClass(Mob.class, getBoundingBox().inflate(PUPPET_RANGE),
                m -> m != this && m.isAlive() && m.getType().is(OrganEntities.NATIVES)
                        && !(m instanceof CerebrantEntity) && m.getMaxHealth() <= 60
                        && !puppets.contains(m))) {
            double d = mob.distanceToSqr(this);
            // The cheap distance comparison goes first; line of sight and the cross-Cerebrant scan
            // run only for candidates that would become the new best.
            if (d < bestD && hasLineOfSight(mob) && !heldByAnother(mob)) {
                best = mob;
                bestD = d;
            }
        }
        return best;
    }

    private boolean heldByAnother(Mob mob) {
        for (CerebrantEntity other : level()
                .getEntitiesOfClass(CerebrantEntity.class, mob.getBoundingBox().inflate(LEASH), c -> c != this)) {
            if (other.puppets.contains(mob)) {
                return true;
            }
        }
        return false;
    }

    private void hook(Mob mob) {
        puppets.add(mob);
        syncPuppets();
        LivingEntity target = getTarget();
        if (target != null && target.isAlive() && mob.canAttack(target)) {
            mob.setTarget(target);
        }
        quicken(mob);
        playSound(OrganSounds.CEREBRANT_PUPPET.get(), 1.0f, 0.9f + random.nextFloat() * 0.2f);
        mob.playSound(OrganSounds.CEREBRANT_PUPPET.get(), 0.7f, 1.2f);
        ((ServerLevel) level()).sendParticles(OrganParticles.SYNAPSE_SPARK.get(), mob.getX(), mob.getEyeY(), mob.getZ(),
                14, 0.3, 0.3, 0.3, 0.06);
    }

    /** Speed and strength for a puppet while it is strung. */
    private void quicken(Mob mob) {
        // 70 ticks; tendPuppets renews these every 50 ticks while the puppet stays strung.
        mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 70, 0), this);
        mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 70, 0), this);
    }

    /** Drop the dead, the vanished and the led-too-far, and keep live puppets on the Cerebrant's quarry. */
    private void tendPuppets(@Nullable LivingEntity target) {
        if (puppets.isEmpty()) {
            return;
        }
        // The level check drops puppets that changed dimension, since distance to them is
        // meaningless there.
        boolean changed = puppets.removeIf(m -> !m.isAlive() || m.isRemoved()
                || m.level() != level() || m.distanceToSqr(this) > LEASH * LEASH);
        // The count only advances while there are puppets, because an empty list returns early. It
        // resets on any tick that has a live target.
        targetless = target == null ? targetless + 1 : 0;
        if (targetless > 100) {
            // Without a target for over 100 ticks; release every puppet.
            puppets.clear();
            changed = true;
        }
        for (Mob mob : puppets) {
            if (target != null && mob.getTarget() != target && mob.canAttack(target)) {
                mob.setTarget(target);
            }
            // The effect runs out in seconds; keep it running for as long as the string holds.
            if ((tickCount + mob.getId()) % 50 == 0) {
                quicken(mob);
            }
        }
        if (changed) {
            syncPuppets();
        }
    }

    private void syncPuppets() {
        for (int slot = 0; slot < MAX_PUPPETS; slot++) {
            // Slots follow list order, so dropping an earlier puppet shifts the later ones down a
            // slot; slots past the list's size are written as -1.
            entityData.set(DATA_PUPPETS[slot], slot < puppets.size() ? puppets.get(slot).getId() : -1);
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == LASH) {
            lashAnim = 8;
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    public void die(DamageSource source) {
        // super.die can be reached more than once. The trigger and the release run only on the
        // call that actually kills, and the puppet check is taken before super.die so the count is
        // still intact.
        boolean wasAlive = !dead;
        boolean hadPuppets = !puppets.isEmpty();
        super.die(source);
        if (wasAlive && dead && !level().isClientSide) {
            if (hadPuppets && source.getEntity() instanceof ServerPlayer player) {
                ModTriggers.fire(player, "cerebrant_strings_cut");
            }
            // The puppets are theirs again; the strings go slack with the body.
            puppets.clear();
            syncPuppets();
        }
    }

    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        // Every position scores the same, so strolling ignores light and the PathfinderMob spawn
        // check (value >= 0) always passes.
        return 0;
    }

    /** Threads reach metres from the model: never let the culler decide otherwise. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box grows to cover every loaded puppet, so threads stay drawn even when the
        // body itself is off-screen.
        AABB box = getBoundingBox().inflate(1.7, 0.6, 1.7);
        for (int slot = 0; slot < MAX_PUPPETS; slot++) {
            Entity puppet = puppet(slot);
            if (puppet != null) {
                box = box.minmax(puppet.getBoundingBox());
            }
        }
        return box;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return OrganSounds.CEREBRANT_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 100;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return OrganSounds.CEREBRANT_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return OrganSounds.CEREBRANT_DEATH.get();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(OrganSounds.CEREBRANT_STEP.get(), 0.35f, 0.9f + random.nextFloat() * 0.3f);
    }

    /** Draws back from melee and holds the line at range — it never wants to be close to anything. */
    final class KeepDistanceGoal extends Goal {
        private int repath;

        KeepDistanceGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            return target != null && target.isAlive();
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            CerebrantEntity self = CerebrantEntity.this;
            LivingEntity target = self.getTarget();
            if (target == null) {
                return;
            }
            self.getLookControl().setLookAt(target, 30, 30);
            if (self.cast() == CAST_BOLT) {
                self.getNavigation().stop();   // the bolt wants it planted still
                return;
            }
            // Navigation is re-planned only every 10 ticks (adjusted), and the look is still
            // updated every tick.
            if (--repath > 0) {
                return;
            }
            repath = adjustedTickDelay(10);

            double d = self.distanceTo(target);
            boolean sees = self.getSensing().hasLineOfSight(target);
            // Three bands: under 6 blocks in sight it flees at 1.3; beyond 13 blocks or out of
            // sight it closes in; between them it drifts.
            if (d < 6 && sees) {
                Vec3 away = DefaultRandomPos.getPosAway(self, 12, 5, target.position());
                if (away != null) {
                    self.getNavigation().moveTo(away.x, away.y, away.z, 1.3);
                }
            } else if (d > 13 || !sees) {
                self.getNavigation().moveTo(target, 1.0);
            } else if (self.getNavigation().isDone() && self.random.nextInt(3) == 0) {
                // At range and in sight: drift to a nearby spot that stays away from the target.
                Vec3 aside = DefaultRandomPos.getPos(self, 5, 2);
                // A drift spot is accepted only if it lies more than 6 blocks from the target, so
                // drifting never enters the flee band.
                if (aside != null && aside.distanceTo(target.position()) > 6) {
                    self.getNavigation().moveTo(aside.x, aside.y, aside.z, 0.8);
                }
            }
        }
    }
}
