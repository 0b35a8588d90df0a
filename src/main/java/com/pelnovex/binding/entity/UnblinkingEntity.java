/*
 * Runs a floating eye boss that opens over three seconds, then hovers on a moving orbit around the
 * nearest eligible player and cycles through timed attacks: a charged, sweeping beam, a spread of
 * blood tears, summoned gazers, a flare that punishes anyone looking at it, and a blink that
 * teleports it. All decisions run on the server in serverTick. Each tick it advances the wake
 * counter, keeps the boss bar and target current, escalates the phase as health falls, moves the
 * orb, steps the active attack and, when idle, picks the next one. The active attack, its
 * remaining ticks, the wake counter and the beam's direction and length are synced entity data so
 * clients can draw them, while cooldowns, orbit state and the target stay on the server. Death
 * runs a custom sequence that moves drops and experience to the killer, and both death and closing
 * from loneliness write a wrath count to the stored keeper.
 */
package com.pelnovex.binding.entity;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.blood.Harvesting;
import com.pelnovex.binding.endoftimes.EyeWrath;
import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

public class UnblinkingEntity extends Monster {

    /**
     * Registry key for the binding:gaze damage type, handed to Harvesting.damage for every beam
     * and flare hit.
     */
    public static final ResourceKey<DamageType> GAZE =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", "gaze"));

    /**
     * Ticks the eye spends opening before it can act or take ordinary damage; also the divisor in
     * awake().
     */
    public static final int WAKE_TICKS = 60;
    /**
     * Ticks from death to the final burst and removal in tickDeath.
     */
    public static final int DEATH_TICKS = 60;
    /**
     * Orb radius in blocks, used to place the iris, the beam start and the tear origin, and to
     * size particle spreads.
     */
    public static final float RADIUS = 2.1F;

    /**
     * Beam length when nothing blocks it; the same distance also bounds the flare, the blink
     * darkness, the flare warning and the gazer count in summon.
     */
    private static final double BEAM_RANGE = 48.0;
    /**
     * Upper limit on gazers near the eye; summon never brings the nearby count above it.
     */
    private static final int MAX_GAZERS = 5;
    /**
     * Dark red dust colour used only for the final burst in tickDeath.
     */
    private static final Vector3f BLOOD = new Vector3f(0.55F, 0.02F, 0.05F);

    /**
     * Attack ids stored in the synced ATTACK value; NONE means idle, which is the only state in
     * which chooseAttack runs.
     */
    public static final int NONE = 0;
    public static final int BEAM_CHARGE = 1;
    public static final int BEAM = 2;
    public static final int TEARS = 3;
    public static final int SUMMON = 4;
    public static final int FLARE = 5;
    public static final int BLINK = 6;

    /**
     * Durations in ticks for the beam charge, the flare and the blink; tears and summon use
     * literal durations in chooseAttack.
     */
    public static final int CHARGE_TICKS = 30;
    public static final int FLARE_TICKS = 40;
    public static final int BLINK_TICKS = 24;

    /**
     * Synced so clients can render the eye: WAKE counts up to WAKE_TICKS, ATTACK_TICKS counts down
     * to zero, and BEAM_DIR and BEAM_LENGTH describe the beam segment starting at the iris.
     */
    private static final EntityDataAccessor<Integer> WAKE = SynchedEntityData.defineId(UnblinkingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ATTACK = SynchedEntityData.defineId(UnblinkingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ATTACK_TICKS = SynchedEntityData.defineId(UnblinkingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> BEAM_DIR = SynchedEntityData.defineId(UnblinkingEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> BEAM_LENGTH = SynchedEntityData.defineId(UnblinkingEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Red, ten-notch bar that also asks clients for world fog; membership is kept by updateBossBar
     * and the seen-by-player callbacks.
     */
    private final ServerBossEvent boss = new ServerBossEvent(Component.translatable("entity.binding.unblinking")
            .withStyle(ChatFormatting.DARK_RED), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

    /**
     * Player whose EyeWrath count is written when the eye closes (7) or dies (0); null skips both
     * writes.
     */
    @Nullable
    private UUID keeper;
    /**
     * Highest phase reached so far; serverTick raises it when phase() reports a lower health band,
     * and it is saved so a reload keeps the escalated speed.
     */
    private int phase = 1;
    /**
     * Attack cooldowns counted in idle ticks by chooseAttack; these starting values decide the
     * first attacks after waking, with tears first at 40 ticks.
     */
    private int beamIn = 70;
    private int tearsIn = 40;
    private int summonIn = 180;
    private int flareIn = 300;
    private int blinkIn = 160;
    /**
     * Consecutive server ticks without any target; past 600 the eye closes.
     */
    private int alone;
    /**
     * Orbit angle in radians around the target and its per-tick advance; the speed grows by a
     * factor of 1.35 with each phase change.
     */
    private float orbit;
    private float orbitSpeed = 0.012F;
    /**
     * Server-side unit vector of the beam, steered by turn() during charge and beam and copied
     * into BEAM_DIR by aimBeam.
     */
    private Vec3 beamDir = new Vec3(0, 0, 1);
    @Nullable
    private Player target;

    /**
     * noPhysics lets the orb pass through blocks and no gravity keeps it aloft, so all motion
     * comes from drift's velocity; persistence stops natural despawning.
     */
    public UnblinkingEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 300;
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setPersistenceRequired();
        this.boss.setCreateWorldFog(true);
        // The base look control would overwrite the rotation that face() sets each tick.
        this.lookControl = new FixedLook(this);
    }

    /** Rotation is set directly in {@code face}; the default look control does nothing here. */
    static class FixedLook extends LookControl {
        FixedLook(Mob mob) {
            super(mob);
        }

        @Override
        public void tick() {
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Zero movement and flying speed because motion is set directly, never through navigation;
        // full knockback resistance keeps hits from shoving it off its orbit.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 400.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FLYING_SPEED, 0.0);
    }

    /** Opens the eye at the given spot and announces it to nearby players. */
    public static UnblinkingEntity wake(ServerLevel level, Vec3 at, @Nullable UUID keeper) {
        // Built, placed and finalized here instead of through a spawn egg or natural spawning, so
        // the keeper is attached before the entity enters the world.
        UnblinkingEntity eye = new UnblinkingEntity(ModEntities.UNBLINKING.get(), level);
        eye.keeper = keeper;
        eye.moveTo(at.x, at.y, at.z, level.getRandom().nextFloat() * 360.0F, 0.0F);
        // Random start angle so the eye does not always first circle in from the same side.
        eye.orbit = level.getRandom().nextFloat() * Mth.TWO_PI;
        // Finalized as an EVENT spawn before addFreshEntity so spawn hooks see it at its final
        // position.
        EventHooks.finalizeMobSpawn(eye, level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.EVENT, null);
        level.addFreshEntity(eye);
        level.playSound(null, at.x, at.y, at.z, ModSounds.UNBLINKING_WAKE.get(), SoundSource.HOSTILE, 8.0F, 1.0F);
        // The box is one block inflated by 64, a cube 129 blocks wide, so players in its corners
        // beyond 64 blocks are also told and credited.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, new AABB(BlockPos.containing(at)).inflate(64.0))) {
            player.displayClientMessage(Component.translatable("message.binding.unblinking_wakes")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
            ModTriggers.fire(player, "wake_unblinking");
        }
        return eye;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults describe a shut, idle eye whose beam points along +z with zero length.
        super.defineSynchedData(builder);
        builder.define(WAKE, 0);
        builder.define(ATTACK, 0);
        builder.define(ATTACK_TICKS, 0);
        builder.define(BEAM_DIR, new Vector3f(0.0F, 0.0F, 1.0F));
        builder.define(BEAM_LENGTH, 0.0F);
    }

    /** 0 while shut, rising to 1 as the eye finishes opening. */
    public float awake(float partialTick) {
        // Adds partialTick for smooth rendering between ticks: WAKE 30 with partialTick 0.5 gives
        // 30.5 / 60 ≈ 0.51, and the clamp holds 1.0 once WAKE reaches 60.
        return Mth.clamp((this.entityData.get(WAKE) + partialTick) / (float) WAKE_TICKS, 0.0F, 1.0F);
    }

    public int attack() {
        return this.entityData.get(ATTACK);
    }

    public int attackTicks() {
        return this.entityData.get(ATTACK_TICKS);
    }

    public Vector3f beamDirection() {
        return this.entityData.get(BEAM_DIR);
    }

    public float beamLength() {
        return this.entityData.get(BEAM_LENGTH);
    }

    public int phase() {
        // Health band as a phase: at 400 max health, 241 or more is phase 1, 121 to 240 is phase
        // 2, and 120 or less is phase 3, because each boundary itself falls into the later phase.
        float ratio = this.getHealth() / this.getMaxHealth();
        return ratio > 0.6F ? 1 : ratio > 0.3F ? 2 : 3;
    }

    /** The middle of the eye's bounding box. */
    public Vec3 center() {
        // Position is the bottom of the box, so half the height is added to reach the middle.
        return this.position().add(0.0, this.getBbHeight() * 0.5, 0.0);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only draw effects; every decision and all synced data writes happen on the
        // server.
        if (this.level().isClientSide) {
            clientEffects();
            return;
        }
        // A dead eye stops acting here; tickDeath drives the rest of its life.
        if (!this.isAlive()) {
            return;
        }
        serverTick((ServerLevel) this.level());
    }

    private void serverTick(ServerLevel level) {
        // Opening stage: count up, bob gently and track the nearest player without attacking.
        int wake = this.entityData.get(WAKE);
        if (wake < WAKE_TICKS) {
            this.entityData.set(WAKE, wake + 1);
            // Vertical velocity follows a sine of amplitude 0.01 blocks a tick, replacing any
            // other motion while opening.
            this.setDeltaMovement(0.0, Mth.sin(this.tickCount * 0.1F) * 0.01, 0.0);
            Player near = pickTarget(level);
            if (near != null) {
                face(near.getEyePosition(), 3.0F);
            }
            // Ink puffs every sixth tick, 10 times over the 60-tick wake.
            if (wake % 6 == 0) {
                Vec3 c = center();
                level.sendParticles(ParticleTypes.SQUID_INK, c.x, c.y, c.z, 12, RADIUS * 0.6, RADIUS * 0.6, RADIUS * 0.6, 0.02);
            }
            // Returning early keeps the boss bar, targeting, loneliness counter and attacks off
            // until the eye is fully open.
            return;
        }

        // Bar membership is rechecked every 10 ticks, while its progress follows health every
        // tick.
        if (this.tickCount % 10 == 0) {
            updateBossBar(level);
        }
        this.boss.setProgress(this.getHealth() / this.getMaxHealth());

        // The target is refreshed once a second, so a closer player takes over, and at once when
        // the current one is lost or no longer huntable.
        if (this.tickCount % 20 == 0 || this.target == null || !huntable(this.target)) {
            this.target = pickTarget(level);
        }
        if (this.target == null) {
            // Pre-increment, so the eye closes on the 601st tick in a row without a target, about
            // 30 seconds at 20 ticks a second.
            if (++this.alone > 600) {
                close(level);
                return;
            }
        } else {
            this.alone = 0;
        }

        // A new phase multiplies orbit speed by 1.35 once and replaces whatever attack is running
        // with a blink.
        int now = phase();
        if (now > this.phase) {
            this.phase = now;
            this.orbitSpeed *= 1.35F;
            level.playSound(null, this.getX(), this.getY(), this.getZ(), ModSounds.UNBLINKING_HURT.get(),
                    SoundSource.HOSTILE, 6.0F, 0.6F);
            begin(BLINK, BLINK_TICKS);
        }

        // drift reads the current attack to decide whether to hold still, and chooseAttack runs
        // after tickAttack so an attack ending this tick frees the eye to count cooldowns in the
        // same tick.
        drift();
        tickAttack(level);
        if (attack() == NONE && this.target != null) {
            chooseAttack(level);
        }
    }

    private boolean huntable(Player player) {
        // Eligible only if alive, in survival or adventure, in this level and strictly within 64
        // blocks of the eye's position.
        return player.isAlive() && !player.isCreative() && !player.isSpectator()
                && player.level() == this.level() && player.distanceToSqr(this) < 64.0 * 64.0;
    }

    @Nullable
    private Player pickTarget(ServerLevel level) {
        // Nearest eligible player by squared distance; on a tie the one listed first is kept, and
        // null means nobody qualifies.
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player player : level.players()) {
            if (!huntable(player)) {
                continue;
            }
            double d = player.distanceToSqr(this);
            if (d < bestDist) {
                best = player;
                bestDist = d;
            }
        }
        return best;
    }

    /** Drifts on a slow orbit around the target, its radius and height breathing in and out over time. */
    private void drift() {
        // Without a target the velocity decays by 20% a tick until the eye hangs still.
        Vec3 v = this.getDeltaMovement();
        if (this.target == null) {
            this.setDeltaMovement(v.scale(0.8));
            return;
        }
        // While charging or firing the beam the orbit angle freezes and the eye creeps, so the
        // beam is not dragged around by its own motion.
        boolean staring = attack() == BEAM || attack() == BEAM_CHARGE;
        if (!staring) {
            this.orbit += this.orbitSpeed;
        }
        // Orbit radius swings between 4.5 and 12.5 blocks and height between 1.5 and 6.5 blocks
        // above the target's feet, on sines of different periods so the path does not repeat
        // quickly.
        double r = 8.5 + 4.0 * Mth.sin(this.tickCount * 0.009F);
        double up = 4.0 + 2.5 * Mth.sin(this.tickCount * 0.015F + 1.3F);
        Vec3 want = this.target.position().add(Mth.cos(this.orbit) * r, up, Mth.sin(this.orbit) * r);
        Vec3 to = want.subtract(this.center());
        double d = to.length();
        // Speed grows with distance to the goal point and is capped before the phase bonus: 10
        // blocks away gives min(0.45, 0.40) = 0.40, and in phase 2 that becomes 0.40 × 1.15 = 0.46
        // blocks a tick.
        double speed = staring ? 0.02 : Math.min(0.45, 0.05 + d * 0.035) * (1.0 + 0.15 * (this.phase - 1));
        // Guards the division by d when the eye already sits on its goal point.
        Vec3 goal = d < 0.001 ? Vec3.ZERO : to.scale(speed / d);
        // Velocity moves only 10% of the way toward the goal each tick, which smooths sudden
        // changes of goal.
        this.setDeltaMovement(v.add(goal.subtract(v).scale(0.1)));
        // During the beam the body faces along the beam, turning fast enough to keep up, so the
        // iris and the beam stay aligned on clients.
        if (attack() == BEAM) {
            face(center().add(this.beamDir), 20.0F);
        } else {
            face(this.target.getEyePosition(), 8.0F);
        }
    }

    /** Turns the orb toward a point by at most the given number of degrees a tick. */
    private void face(Vec3 at, float maxTurn) {
        // Yaw uses the game's convention where 0 faces +z: a point straight along +z gives
        // atan2(1, 0) = 90 degrees, minus 90, so 0; a point above gives a negative pitch.
        Vec3 c = center();
        double dx = at.x - c.x;
        double dy = at.y - c.y;
        double dz = at.z - c.z;
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        float pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG);
        // Body and head yaw are set with the entity yaw so every rotation the renderer may read
        // agrees.
        float turned = Mth.approachDegrees(this.getYRot(), yaw, maxTurn);
        this.setYRot(turned);
        this.yBodyRot = turned;
        this.yHeadRot = turned;
        this.setXRot(Mth.approachDegrees(this.getXRot(), pitch, maxTurn));
    }

    public Vec3 lookDirection() {
        // Unit vector the eye currently faces, built from pitch and yaw.
        return Vec3.directionFromRotation(this.getXRot(), this.getYRot());
    }

    private void chooseAttack(ServerLevel level) {
        // Priority chain: blink, flare, beam, summon, tears. Short-circuiting means a cooldown
        // only counts down on ticks when every earlier one was not yet due, so lower-priority
        // attacks wait behind higher ones.
        if (--this.blinkIn <= 0) {
            begin(BLINK, BLINK_TICKS);
            // Next blink in 200 to 299 idle ticks minus 30 per phase, so 110 to 209 in phase 3.
            this.blinkIn = 200 + this.random.nextInt(100) - this.phase * 30;
        } else if (--this.flareIn <= 0) {
            begin(FLARE, FLARE_TICKS);
            this.flareIn = (this.phase == 1 ? 420 : this.phase == 2 ? 320 : 240) + this.random.nextInt(80);
            level.playSound(null, this.getX(), this.getY(), this.getZ(), ModSounds.UNBLINKING_FLARE.get(), SoundSource.HOSTILE, 6.0F, 1.0F);
            // Players inside the box get an action-bar warning as the flare starts charging, 40
            // ticks before it fires.
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(BEAM_RANGE))) {
                p.displayClientMessage(Component.translatable("message.binding.unblinking_flare")
                        .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC), true);
            }
        } else if (--this.beamIn <= 0 && canSee(this.target)) {
            begin(BEAM_CHARGE, CHARGE_TICKS);
            this.beamIn = (this.phase == 1 ? 130 : this.phase == 2 ? 100 : 80) + this.random.nextInt(40);
            // The beam starts along the current facing and then swings toward the target, so
            // players see it sweep in.
            this.beamDir = lookDirection();
            level.playSound(null, this.getX(), this.getY(), this.getZ(), ModSounds.UNBLINKING_CHARGE.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
        } else if (--this.summonIn <= 0) {
            begin(SUMMON, 20);
            this.summonIn = 300 + this.random.nextInt(120) - this.phase * 40;
        } else if (--this.tearsIn <= 0) {
            begin(TEARS, 16);
            this.tearsIn = (this.phase == 1 ? 70 : this.phase == 2 ? 55 : 40) + this.random.nextInt(25);
        }
    }

    /** True if no block lies between the eye's centre and the player's eyes. */
    private boolean canSee(Player player) {
        Vec3 from = center();
        Vec3 to = player.getEyePosition();
        // Only collision shapes block the ray and fluids are ignored, so the eye can see through
        // water.
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    private void begin(int attack, int ticks) {
        // Both synced values are written together so clients never see a new attack with the old
        // timer.
        this.entityData.set(ATTACK, attack);
        this.entityData.set(ATTACK_TICKS, ticks);
    }

    private void tickAttack(ServerLevel level) {
        // Steps the running attack. The timer is decremented first, so an attack begun with n
        // ticks sees values n-1 down to 0 and triggers on one exact value.
        int attack = attack();
        int t = attackTicks();
        if (attack == NONE) {
            return;
        }
        t--;
        this.entityData.set(ATTACK_TICKS, t);

        switch (attack) {
            // The charge steers the beam up to 0.12 radians (about 6.9 degrees) a tick toward the
            // target's eyes and already syncs its length.
            case BEAM_CHARGE -> {
                if (this.target != null) {
                    this.beamDir = turn(this.beamDir, this.target.getEyePosition().subtract(center()).normalize(), 0.12);
                }
                aimBeam(level);
                // Returns straight into the beam, skipping the reset at the end that would
                // otherwise clear the attack.
                if (t <= 0) {
                    begin(BEAM, this.phase == 3 ? 70 : 50);
                    level.playSound(null, this.getX(), this.getY(), this.getZ(), ModSounds.UNBLINKING_BEAM.get(), SoundSource.HOSTILE, 6.0F, 1.0F);
                    return;
                }
            }
            case BEAM -> {
                if (this.target != null && this.target.isAlive()) {
                    // Beam tracking rate per phase in radians a tick, about 2.1, 2.8 and 3.4
                    // degrees, aimed at the target's box centre.
                    double rate = this.phase == 1 ? 0.036 : this.phase == 2 ? 0.048 : 0.06;
                    this.beamDir = turn(this.beamDir, this.target.getBoundingBox().getCenter().subtract(center()).normalize(), rate);
                }
                Vec3 end = aimBeam(level);
                // With 50 beam ticks the timer runs 49 to 0, so burn lands on 48, 40, ..., 0,
                // seven times; the phase-3 beam of 70 ticks burns nine times.
                if (t % 8 == 0) {
                    burn(level, end);
                }
                if (t % 2 == 0) {
                    level.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.2F, 0.15F), 1.6F),
                            end.x, end.y, end.z, 5, 0.25, 0.25, 0.25, 0.0);
                }
            }
            case TEARS -> {
                // Tears start at 16, so they fire on the eighth tick.
                if (t == 8 && this.target != null) {
                    weep(level, this.target);
                }
            }
            case SUMMON -> {
                // Gazers appear halfway through the 20-tick summon.
                if (t == 10) {
                    summon(level);
                }
            }
            case FLARE -> {
                // The flare fires on its last counted tick, 39 ticks after starting, after the
                // client has shown the charge particles.
                if (t == 1) {
                    flare(level);
                }
            }
            case BLINK -> {
                // The teleport happens halfway through the blink, 12 ticks in.
                if (t == BLINK_TICKS / 2) {
                    blinkAway(level);
                }
            }
            default -> {
            }
        }

        // When the timer runs out the eye goes idle and the beam length is zeroed so clients stop
        // drawing it.
        if (t <= 0) {
            begin(NONE, 0);
            this.entityData.set(BEAM_LENGTH, 0.0F);
        }
    }

    /**
     * Traces the beam from the iris and returns where it stops at the first block, or at full range.
     * Also syncs the beam's direction and length to clients.
     */
    private Vec3 aimBeam(ServerLevel level) {
        // The beam starts at the orb's surface along beamDir, so the eye's own body never blocks
        // the ray.
        Vec3 from = center().add(this.beamDir.scale(RADIUS));
        Vec3 to = from.add(this.beamDir.scale(BEAM_RANGE));
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // On a miss the beam reaches its full 48 blocks; otherwise it ends at the first block it
        // hits.
        Vec3 end = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
        this.entityData.set(BEAM_DIR, new Vector3f((float) this.beamDir.x, (float) this.beamDir.y, (float) this.beamDir.z));
        this.entityData.set(BEAM_LENGTH, (float) from.distanceTo(end));
        return end;
    }

    private void burn(ServerLevel level, Vec3 end) {
        // Damage is 3 in phase 1 and 4 in later phases, and only eligible players can be hit.
        Vec3 from = center().add(this.beamDir.scale(RADIUS));
        float damage = this.phase == 1 ? 3.0F : 4.0F;
        // The box spanning the beam and widened by 1 gathers candidates cheaply; the exact test
        // below decides hits.
        for (Player player : level.getEntitiesOfClass(Player.class, new AABB(from, end).inflate(1.0))) {
            if (!huntable(player)) {
                continue;
            }
            // A hit means the beam segment crosses the player's box widened by 0.3, which makes a
            // thin beam easier to land.
            if (!player.getBoundingBox().inflate(0.3).clip(from, end).isEmpty()) {
                player.hurt(gaze(level), damage);
                // Keeps any longer burn and otherwise sets at least 40 ticks of fire.
                player.setRemainingFireTicks(Math.max(player.getRemainingFireTicks(), 40));
            }
        }
    }

    private DamageSource gaze(ServerLevel level) {
        return Harvesting.damage(level, GAZE, this);
    }

    /** Fires a spread of blood tears at the target; more tears in later phases. */
    private void weep(ServerLevel level, Player at) {
        Vec3 look = lookDirection();
        // Tears leave from the front of the orb, 0.8 radius along the look direction and 0.45
        // radius below centre.
        Vec3 from = center().add(look.scale(RADIUS * 0.8)).add(0.0, -RADIUS * 0.45, 0.0);
        // Tear count by phase: 3, 5 or 7.
        int tears = this.phase == 1 ? 3 : this.phase == 2 ? 5 : 7;
        for (int i = 0; i < tears; i++) {
            BloodTearEntity tear = new BloodTearEntity(level, this);
            tear.setPos(from.x, from.y, from.z);
            double dx = at.getX() - from.x;
            double dz = at.getZ() - from.z;
            // Aims at 40% of the target's height.
            double dy = at.getY(0.4) - from.y;
            double flat = Math.sqrt(dx * dx + dz * dz);
            // The vertical part is raised by 12% of the horizontal distance to make up for the
            // tear's drop; the first tear is nearly accurate (spread 1.0) and the rest fan out
            // (spread 9.0).
            tear.shoot(dx, dy + flat * 0.12, dz, 0.95F, i == 0 ? 1.0F : 9.0F);
            level.addFreshEntity(tear);
        }
        level.playSound(null, from.x, from.y, from.z, ModSounds.UNBLINKING_WEEP.get(),
                SoundSource.HOSTILE, 4.0F, 0.9F + this.random.nextFloat() * 0.2F);
    }

    /** Spawns gazers around the eye, capped by how many are already nearby. */
    private void summon(ServerLevel level) {
        // Counts gazers in the box around the eye: with 4 already there, phase 3 spawns min(3, 5 -
        // 4) = 1, and with 5 or more the count is zero or less and nothing spawns or sounds.
        int alive = level.getEntitiesOfClass(GazerEntity.class, this.getBoundingBox().inflate(BEAM_RANGE)).size();
        int count = Math.min(this.phase == 3 ? 3 : 2, MAX_GAZERS - alive);
        for (int i = 0; i < count; i++) {
            GazerEntity gazer = ModEntities.GAZER.get().create(level);
            // create can return null, in which case that slot is skipped.
            if (gazer == null) {
                continue;
            }
            double a = this.random.nextDouble() * Math.PI * 2.0;
            double dist = 3.5;
            // Each gazer appears on a 3.5-block ring around the centre, from 1 block below to 1
            // block above it.
            Vec3 at = center().add(Math.cos(a) * dist, -1.0 + this.random.nextDouble() * 2.0, Math.sin(a) * dist);
            gazer.moveTo(at.x, at.y, at.z, this.random.nextFloat() * 360.0F, 0.0F);
            EventHooks.finalizeMobSpawn(gazer, level, level.getCurrentDifficultyAt(gazer.blockPosition()),
                    MobSpawnType.REINFORCEMENT, null);
            if (this.target != null) {
                // New gazers start on the eye's target.
                gazer.setTarget(this.target);
            }
            level.addFreshEntity(gazer);
            level.sendParticles(ParticleTypes.SQUID_INK, at.x, at.y, at.z, 16, 0.3, 0.3, 0.3, 0.05);
        }
        if (count > 0) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(), ModSounds.UNBLINKING_BLINK.get(),
                    SoundSource.HOSTILE, 4.0F, 1.4F);
        }
    }

    /** Hurts, blinds and slows every player in reach who is looking at the eye with a clear line of sight. */
    private void flare(ServerLevel level) {
        // The flash and sparks are sent to every client in range, whether or not a player is
        // caught.
        Vec3 c = center();
        level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 40, RADIUS, RADIUS, RADIUS, 0.3);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(BEAM_RANGE))) {
            if (!huntable(player)) {
                continue;
            }
            Vec3 toEye = c.subtract(player.getEyePosition());
            double d = toEye.length();
            // Only players whose view direction is within about 37 degrees of the eye's centre
            // (dot product at least 0.8) are caught; a player inside the centre is skipped to
            // avoid dividing by zero.
            if (d < 0.001 || player.getViewVector(1.0F).dot(toEye.scale(1.0 / d)) < 0.8) {
                continue;
            }
            // The look also has to be unobstructed, using the same block ray as the beam's sight
            // check.
            if (canSee(player)) {
                player.hurt(gaze(level), 4.0F);
                player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 80, 0), this);
                // Amplifier 3 is Slowness IV for 3 seconds; blindness lasts 4 seconds and nausea
                // 6.
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3), this);
                player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0), this);
                player.displayClientMessage(Component.translatable("message.binding.unblinking_seen")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
            }
        }
    }

    /** Darkens nearby players and teleports to a new point on the orbit around the target. */
    private void blinkAway(ServerLevel level) {
        // Smoke and darkness come before the target check, so a blink with no target still darkens
        // players but does not move.
        Vec3 from = center();
        level.sendParticles(ParticleTypes.SQUID_INK, from.x, from.y, from.z, 40, RADIUS, RADIUS, RADIUS, 0.05);
        level.playSound(null, from.x, from.y, from.z, ModSounds.UNBLINKING_BLINK.get(), SoundSource.HOSTILE, 5.0F, 0.8F);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(BEAM_RANGE))) {
            if (huntable(player)) {
                // Darkness for 3 seconds, shown without particles but with its icon.
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, true), this);
            }
        }
        if (this.target == null) {
            return;
        }
        // A new orbit angle is kept, so drift continues circling from the landing point instead of
        // pulling back.
        this.orbit = this.random.nextFloat() * Mth.TWO_PI;
        double r = 9.0 + this.random.nextDouble() * 5.0;
        // Lands 9 to 14 blocks out and 4 to 8 blocks above the target's feet.
        Vec3 to = this.target.position().add(Mth.cos(this.orbit) * r, 4.0 + this.random.nextDouble() * 4.0, Mth.sin(this.orbit) * r);
        // Half the height is subtracted because teleportTo places the feet, so the centre ends on
        // the chosen point; velocity is then zeroed so the eye does not slide.
        this.teleportTo(to.x, to.y - this.getBbHeight() * 0.5, to.z);
        this.setDeltaMovement(Vec3.ZERO);
        level.sendParticles(ParticleTypes.SQUID_INK, to.x, to.y, to.z, 40, RADIUS, RADIUS, RADIUS, 0.05);
    }

    /** No target for too long: the eye shuts, sets its keeper's wrath count and disappears. */
    private void close(ServerLevel level) {
        // Closing discards the eye rather than killing it, so no drops, experience or death
        // sequence follow.
        Vec3 c = center();
        level.sendParticles(ParticleTypes.SQUID_INK, c.x, c.y, c.z, 80, RADIUS, RADIUS, RADIUS, 0.05);
        level.playSound(null, c.x, c.y, c.z, ModSounds.UNBLINKING_BLINK.get(), SoundSource.HOSTILE, 6.0F, 0.5F);
        // The keeper is only looked up among online players; if they are offline their count is
        // not written.
        ServerPlayer woke = this.keeper == null ? null : level.getServer().getPlayerList().getPlayer(this.keeper);
        if (woke != null) {
            EyeWrath.setCount(woke, 7);
            woke.displayClientMessage(Component.translatable("message.binding.unblinking_closes")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);
        }
        this.boss.removeAllPlayers();
        this.discard();
    }

    private void updateBossBar(ServerLevel level) {
        // The copy lets players be removed while iterating over the bar's own set.
        for (ServerPlayer player : List.copyOf(this.boss.getPlayers())) {
            // Players are dropped only beyond 72 blocks but added within 64 blocks. The gap
            // stops the bar flickering at the edge.
            if (player.level() != level || player.distanceToSqr(this) > 72.0 * 72.0) {
                this.boss.removePlayer(player);
            }
        }
        // The box search is a cube, so the squared-distance check narrows it to a 64-block sphere.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(64.0))) {
            if (player.distanceToSqr(this) < 64.0 * 64.0) this.boss.addPlayer(player);
        }
    }

    private void clientEffects() {
        // Client-only decoration from the client's own random, so each viewer sees different
        // particles.
        Vec3 c = center();
        // About one tick in three drips blood from under the orb.
        if (this.random.nextInt(3) == 0) {
            this.level().addParticle(ModParticles.BLOOD_DRIP.get(),
                    c.x + (this.random.nextDouble() - 0.5) * RADIUS, c.y - RADIUS * 0.8,
                    c.z + (this.random.nextDouble() - 0.5) * RADIUS, 0.0, -0.05, 0.0);
        }
        if (this.random.nextInt(2) == 0) {
            double a = this.random.nextDouble() * Math.PI * 2.0;
            this.level().addParticle(ParticleTypes.SQUID_INK,
                    c.x + Math.cos(a) * RADIUS * 1.1, c.y + (this.random.nextDouble() - 0.5) * RADIUS,
                    c.z + Math.sin(a) * RADIUS * 1.1, 0.0, 0.0, 0.0);
        }
        // While charging the beam or the flare, sparks gather toward the iris, each moving 10% of
        // its offset a tick.
        if (attack() == BEAM_CHARGE || attack() == FLARE) {
            Vec3 look = lookDirection();
            Vec3 iris = c.add(look.scale(RADIUS));
            for (int i = 0; i < 2; i++) {
                Vec3 from = iris.add((this.random.nextDouble() - 0.5) * 6.0,
                        (this.random.nextDouble() - 0.5) * 6.0, (this.random.nextDouble() - 0.5) * 6.0);
                this.level().addParticle(ParticleTypes.END_ROD, from.x, from.y, from.z,
                        (iris.x - from.x) * 0.1, (iris.y - from.y) * 0.1, (iris.z - from.z) * 0.1);
            }
        }
    }

    /** Swings a unit vector toward another by no more than the given angle. */
    private static Vec3 turn(Vec3 from, Vec3 to, double maxAngle) {
        // Both vectors must be unit length, so the dot product is the cosine of the angle between
        // them. At 90 degrees apart with a limit of 0.12 radians, the result lies 0.12 radians
        // from the start in the plane of the two vectors.
        double cos = Mth.clamp(from.dot(to), -1.0, 1.0);
        double angle = Math.acos(cos);
        // If the target direction is already within reach, or almost equal, it is returned as is.
        if (angle <= maxAngle || angle < 1.0E-4) {
            return to;
        }
        // The part of the target direction perpendicular to the start gives the direction to
        // rotate in.
        Vec3 across = to.subtract(from.scale(cos));
        // Vectors pointing almost opposite leave no usable perpendicular, so one is built by
        // crossing with the up axis, or the x axis when the start is nearly vertical.
        if (across.lengthSqr() < 1.0E-8) {
            across = from.cross(Math.abs(from.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0));
        }
        across = across.normalize();
        return from.scale(Math.cos(maxAngle)).add(across.scale(Math.sin(maxAngle))).normalize();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // While opening, the eye ignores all damage except sources that bypass invulnerability.
        if (this.entityData.get(WAKE) < WAKE_TICKS && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        // Its own tears, its gazers and itself never damage it.
        if (source.getDirectEntity() instanceof BloodTearEntity
                || source.getEntity() instanceof GazerEntity
                || source.getEntity() == this) {
            return false;
        }
        // Blinking halves damage, while charging the beam or the flare takes 1.5 times as much: a
        // 10-point hit during the flare deals 15.
        if (attack() == BLINK) {
            amount *= 0.5F;
        } else if (attack() == BEAM_CHARGE || attack() == FLARE) {
            amount *= 1.5F;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        // Continues only if the base call left the eye marked dead and this runs on the server.
        super.die(source);
        if (!this.dead || !(this.level() instanceof ServerLevel level)) {
            return;
        }
        this.boss.removeAllPlayers();
        // Clearing the attack stops clients drawing beam charge or flare effects during the death
        // sequence.
        this.entityData.set(ATTACK, NONE);
        ServerPlayer woke = this.keeper == null ? null : level.getServer().getPlayerList().getPlayer(this.keeper);
        if (woke != null) {
            EyeWrath.setCount(woke, 0);
        }
        level.playSound(null, this.getX(), this.getY(), this.getZ(), ModSounds.UNBLINKING_DEATH.get(),
                SoundSource.HOSTILE, 8.0F, 1.0F);
        // Players in the 64-block cube around the eye are told of the kill and get the kill
        // trigger.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(64.0))) {
            player.displayClientMessage(Component.translatable("message.binding.unblinking_dies")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
            ModTriggers.fire(player, "kill_unblinking");
        }
        // Gazers within reach are killed with maximal magic damage so none outlive the eye.
        for (GazerEntity gazer : level.getEntitiesOfClass(GazerEntity.class, this.getBoundingBox().inflate(64.0))) {
            gazer.hurt(damageSources().magic(), Float.MAX_VALUE);
        }
    }

    @Override
    protected void tickDeath() {
        // Replaces the base death sequence: the eye sinks slowly for DEATH_TICKS ticks, bleeding
        // particles every third tick.
        this.deathTime++;
        this.setDeltaMovement(0.0, -0.01, 0.0);
        // deathTime still advances on clients so rendering can use it, but particles and removal
        // are sent only from the server.
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 c = center();
        if (this.deathTime % 3 == 0) {
            level.sendParticles(ModParticles.BLOOD.get(), c.x, c.y, c.z, 20, RADIUS * 0.6, RADIUS * 0.6, RADIUS * 0.6, 0.3);
        }
        // The removed check ensures the final burst and removal happen once.
        if (this.deathTime >= DEATH_TICKS && !this.isRemoved()) {
            level.sendParticles(ModParticles.BLOOD.get(), c.x, c.y, c.z, 300, RADIUS * 0.8, RADIUS * 0.8, RADIUS * 0.8, 0.8);
            level.sendParticles(new DustParticleOptions(BLOOD, 3.0F), c.x, c.y, c.z, 80, RADIUS, RADIUS, RADIUS, 0.2);
            level.sendParticles(ParticleTypes.SQUID_INK, c.x, c.y, c.z, 60, RADIUS, RADIUS, RADIUS, 0.2);
            level.playSound(null, c.x, c.y, c.z, ModSounds.BLOOD_BURST.get(), SoundSource.HOSTILE, 5.0F, 0.5F);
            // Broadcasts the same entity event the base death sequence sends just before removal.
            level.broadcastEntityEvent(this, (byte) 60);
            this.remove(RemovalReason.KILLED);
        }
    }

    /** Drops land at the killing player if they are alive and near, otherwise at the eye. */
    private Vec3 dropSpot() {
        // The killer counts only if still alive, in this level and within 64 blocks; otherwise
        // drops fall at the eye, which may be high in the air.
        Player killer = this.lastHurtByPlayer;
        if (killer != null && killer.isAlive() && killer.level() == this.level()
                && killer.distanceToSqr(this) < 64.0 * 64.0) {
            return killer.position().add(0.0, 0.5, 0.0);
        }
        return this.position();
    }

    @Override
    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float offsetY) {
        // Nothing is dropped for empty stacks or on clients.
        if (stack.isEmpty() || this.level().isClientSide) {
            return null;
        }
        Vec3 at = dropSpot();
        ItemEntity item = new ItemEntity(this.level(), at.x, at.y + offsetY, at.z, stack);
        item.setDefaultPickUpDelay();
        // While loot is being captured for the drops event the item joins that list; otherwise it
        // enters the world directly.
        if (this.captureDrops() != null) {
            this.captureDrops().add(item);
        } else {
            this.level().addFreshEntity(item);
        }
        return item;
    }

    @Override
    protected void dropExperience(@Nullable Entity attacker) {
        // Mirrors the base experience rules, requiring recent player damage and the mob loot rule,
        // but spawns the orbs at the drop spot.
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        if (this.wasExperienceConsumed() || this.lastHurtByPlayerTime <= 0 || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) {
            return;
        }
        // The reward passes through the experience drop event, which may change it.
        int reward = EventHooks.getExperienceDrop(this, this.lastHurtByPlayer, this.getExperienceReward(level, attacker));
        ExperienceOrb.award(level, dropSpot(), reward);
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Only beneficial effects apply, so player debuffs are ignored.
        return effect.getEffect().value().isBeneficial();
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    protected boolean canRide(Entity vehicle) {
        return false;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        return this.getBoundingBox().inflate(10.0);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Drawn up to 160 blocks away, far beyond the 64-block reach of its attacks.
        return distance < 160.0 * 160.0;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.UNBLINKING_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        // An ambient sound is attempted at most every 140 ticks, about 7 seconds.
        return 140;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.UNBLINKING_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.UNBLINKING_HURT.get();
    }

    @Override
    protected float getSoundVolume() {
        // Played loud so its hurt, death and ambient sounds carry across the arena.
        return 5.0F;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        // Players are added only within 64 blocks; those seen farther out join later through
        // updateBossBar.
        super.startSeenByPlayer(player);
        if (player.distanceToSqr(this) < 64.0 * 64.0) {
            this.boss.addPlayer(player);
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        // Once the client stops tracking the eye, its bar is removed at once.
        super.stopSeenByPlayer(player);
        this.boss.removePlayer(player);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Phase and keeper are saved; cooldowns, orbit and target are not, so a reloaded eye
        // starts from the fields' initial values.
        tag.putInt("Phase", this.phase);
        if (this.keeper != null) {
            tag.putUUID("Keeper", this.keeper);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing tag reads as 0, which the max turns into phase 1.
        this.phase = Math.max(1, tag.getInt("Phase"));
        // Rebuilds orbit speed from the saved phase: phase 3 gives 0.012 × 1.35² ≈ 0.0219.
        this.orbitSpeed = 0.012F * (float) Math.pow(1.35F, this.phase - 1);
        this.keeper = tag.hasUUID("Keeper") ? tag.getUUID("Keeper") : null;
        // A loaded eye counts as fully open, so it neither replays the wake nor stays
        // invulnerable.
        this.entityData.set(WAKE, WAKE_TICKS);
        if (this.hasCustomName()) {
            this.boss.setName(this.getDisplayName());
        }
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        // The bar title follows any rename; the display name falls back to the entity type's name
        // when the custom name is cleared.
        super.setCustomName(name);
        this.boss.setName(this.getDisplayName());
    }
}
