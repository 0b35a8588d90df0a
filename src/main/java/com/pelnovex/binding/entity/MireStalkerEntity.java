/*
 * A melee monster that finds prey through Minecraft's vibration system. StalkerEars picks the
 * events it can hear and filters them. The server tick drives Ticker, and each delivered vibration
 * reaches heard(), which either targets a huntable living source or stores the spot in investigate
 * for InvestigateGoal. The shared fields lastHeard and lastHeardAt record when and where the
 * target was last sensed. tick() drops a target that has not been sensed for too long and sends
 * the mob to lastHeardAt instead. After each sound, listenCooldown blocks new vibrations, and the
 * HEARD event starts a short client-side listenAnim countdown.
 */
package com.pelnovex.binding.entity;

import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModSounds;

import java.util.EnumSet;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.GameEventTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.DynamicGameEventListener;
import net.minecraft.world.level.gameevent.EntityPositionSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.level.gameevent.vibrations.VibrationSystem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Stalker: a melee monster that HUNTS BY LISTENING.
 *
 * <p>It uses the Warden vibration system with a sixteen-block radius; anything it hears it either
 * targets directly or goes to investigate. Each time it hears something it broadcasts {@link #HEARD}
 * so clients can play the listening animation. The Maw, its own kind, Deepborn and creative or
 * spectating players are never hunted.
 */
public class MireStalkerEntity extends Monster implements VibrationSystem {

    /**
     * Game ticks without fresh contact before a target is given up.
     */
    private static final int FORGET_TICKS = 160;
    /**
     * Ticks after a heard sound during which StalkerEars refuses every new vibration.
     */
    private static final int LISTEN_COOLDOWN = 25;

    /**
     * Sent through broadcastEntityEvent and matched in handleEntityEvent. Because that method does
     * not pass this id to the superclass, it must not reuse an id the superclass handles.
     */
    public static final byte HEARD = 61;

    /**
     * Registered with the level through updateDynamicGameEventListener. It is built in the
     * constructor because it wraps this entity.
     */
    private final DynamicGameEventListener<Listener> listener;
    private final User vibrationUser = new StalkerEars();
    /**
     * Left non-final because readAdditionalSaveData replaces it with the saved state.
     */
    private VibrationSystem.Data vibrationData = new VibrationSystem.Data();

    private int listenCooldown;
    /**
     * Game time at which the current target was last heard, hit or touched.
     */
    private long lastHeard;
    @Nullable
    private BlockPos lastHeardAt;
    @Nullable
    private BlockPos investigate;
    /**
     * Client-only countdown set to 12 by HEARD and lowered once per tick.
     */
    public int listenAnim;

    public MireStalkerEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.listener = new DynamicGameEventListener<>(new Listener(this));
        this.xpReward = 10;
        // Lets paths cross water, which works together with FloatGoal.
        this.getNavigation().setCanFloat(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 36.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.4)
                .add(Attributes.ARMOR, 2.0);
    }

    /** Monster spawn rules, but natural spawns are refused near another Stalker. */
    public static boolean checkSpawnRules(EntityType<MireStalkerEntity> type, ServerLevelAccessor level,
                                          MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (level.getDifficulty() == Difficulty.PEACEFUL) return false;
        // Only natural and chunk-generation spawns check the 40-by-24-by-40 box around the spot.
        // Other spawn types go straight to the monster rules.
        if ((spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION)
                && !level.getEntitiesOfClass(MireStalkerEntity.class,
                new AABB(pos).inflate(40, 24, 40)).isEmpty()) {
            return false; // another Stalker is already nearby
        }
        return Monster.checkMonsterSpawnRules(type, level, spawnType, pos, random);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Lower priority numbers win. Melee (2) runs ahead of investigating (4), which in turn
        // only runs when there is no target.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.35, true));
        goalSelector.addGoal(4, new InvestigateGoal());
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /** The Maw, its own kind, Deepborn and creative or spectating players are off-limits. */
    public boolean canHunt(Entity entity) {
        // The checks run cheapest first. The final world-border test also rejects targets outside
        // the playable area.
        if (!(entity instanceof LivingEntity living) || !living.isAlive() || living == this) return false;
        if (living instanceof MireStalkerEntity || living instanceof MawEntity) return false;
        if (living.hasEffect(ModEffects.DEEPBORN)) return false;
        if (living instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        return level().getWorldBorder().isWithinBounds(living.getBoundingBox());
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Adds the vanilla attack checks on top of canHunt.
        return canHunt(target) && super.canAttack(target);
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel server) {
            // Advances the vibration system on the server. Vibrations are delivered to StalkerEars
            // from here.
            Ticker.tick(server, vibrationData, vibrationUser);
            if (listenCooldown > 0) listenCooldown--;

            LivingEntity target = getTarget();
            if (target != null) {
                if (!canHunt(target)) {
                    setTarget(null);
                } else if (distanceToSqr(target) < 2.5 * 2.5) {
                    lastHeard = server.getGameTime();
                    lastHeardAt = target.blockPosition();
                } else if (server.getGameTime() - lastHeard > FORGET_TICKS) {
                    // Lost it: it goes to where it last heard the target instead.
                    investigate = lastHeardAt;
                    setTarget(null);
                }
            }
        } else if (listenAnim > 0) {
            listenAnim--;
        }
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // The timestamp is refreshed only when the target changes. Clearing the target to null
        // leaves lastHeardAt in place for tick() and the investigate logic.
        if (target != null && getTarget() != target) {
            lastHeard = level().getGameTime();
            lastHeardAt = target.blockPosition();
        }
        super.setTarget(target);
    }

    // ---- vibration (hearing) ----

    @Override
    public boolean dampensVibrations() {
        return true;
    }

    @Override
    public void updateDynamicGameEventListener(BiConsumer<DynamicGameEventListener<?>, ServerLevel> consumer) {
        // The listener is handed over only on the server, where vibrations are processed.
        if (level() instanceof ServerLevel server) consumer.accept(listener, server);
    }

    @Override
    public VibrationSystem.Data getVibrationData() {
        return vibrationData;
    }

    @Override
    public VibrationSystem.User getVibrationUser() {
        return vibrationUser;
    }

    private void heard(ServerLevel level, BlockPos pos, @Nullable Entity source, @Nullable Entity owner) {
        // Setting the cooldown first makes canReceiveVibration refuse further sounds for the next
        // 25 ticks.
        listenCooldown = LISTEN_COOLDOWN;
        level.broadcastEntityEvent(this, HEARD);
        playSound(ModSounds.STALKER_LISTEN.get(), 1.6f, getVoicePitch());

        // Only living sources can become targets. Anything else falls back to the sound's
        // position.
        Entity maker = source instanceof LivingEntity ? source : null;
        if (maker != null && canHunt(maker)) {
            // The hunt sound plays only when the mob switches to a new target, not when it
            // re-hears the current one.
            if (getTarget() != maker) playSound(ModSounds.STALKER_HUNT.get(), 2.0f, getVoicePitch());
            setTarget((LivingEntity) maker);
            lastHeard = level.getGameTime();
            lastHeardAt = maker.blockPosition();
            // A huntable source overrides any pending investigation.
            investigate = null;
        } else {
            // No huntable source: go and look at where the sound came from.
            LivingEntity target = getTarget();
            if (target == null) {
                // Stores an immutable copy, since the position passed in may be a mutable
                // instance.
                investigate = pos.immutable();
            } else if (level.getGameTime() - lastHeard > 40 && target.distanceToSqr(Vec3.atCenterOf(pos)) > 6 * 6) {
                // The target has been quiet for a while and the sound is elsewhere: follow the sound.
                investigate = pos.immutable();
                // Example: a target last sensed 50 ticks ago and standing 10 blocks from the new
                // sound is dropped, since 50 > 40 and 100 > 36. If it had been sensed only 30
                // ticks ago, it would be kept.
                setTarget(null);
            }
        }
    }

    class StalkerEars implements VibrationSystem.User {

        /**
         * Hearing is measured from eye height on the moving entity.
         */
        private final PositionSource position = new EntityPositionSource(MireStalkerEntity.this, getEyeHeight());

        @Override
        public int getListenerRadius() {
            return 16;
        }

        @Override
        public PositionSource getPositionSource() {
            return position;
        }

        @Override
        public TagKey<GameEvent> getListenableEvents() {
            // Uses the same game-event tag the Warden listens with.
            return GameEventTags.WARDEN_CAN_LISTEN;
        }

        @Override
        public boolean canTriggerAvoidVibration() {
            return true;
        }

        @Override
        public boolean canReceiveVibration(ServerLevel level, BlockPos pos, Holder<GameEvent> event, GameEvent.Context context) {
            // Sounds are refused during the cooldown, while AI is off, or while dying.
            if (isNoAi() || isDeadOrDying() || listenCooldown > 0) return false;
            if (!level.getWorldBorder().isWithinBounds(pos)) return false;
            // Sources that cannot be hunted, such as a creative player, are ignored outright
            // instead of being investigated. Non-living sources pass.
            return !(context.sourceEntity() instanceof LivingEntity living) || canHunt(living);
        }

        @Override
        public void onReceiveVibration(ServerLevel level, BlockPos pos, Holder<GameEvent> event,
                                       @Nullable Entity source, @Nullable Entity owner, float distance) {
            // Reception comes after Ticker delivers the vibration, so death is checked again here.
            if (!isDeadOrDying()) heard(level, pos, source, owner);
        }
    }

    /** Walks to a sound it could not place on a target, then sniffs the spot for a while before giving up. */
    class InvestigateGoal extends Goal {

        private int sniffing;
        private int timeout;

        InvestigateGoal() {
            // Claiming MOVE and LOOK keeps the stroll and look-around goals from running alongside
            // this one.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return investigate != null && getTarget() == null;
        }

        @Override
        public boolean canContinueToUse() {
            // The goal ends when the spot is cleared, when a target appears, or when the 240-tick
            // timeout runs out.
            return investigate != null && getTarget() == null && timeout > 0;
        }

        @Override
        public void start() {
            sniffing = 0;
            timeout = 240;
            // canUse has already ensured investigate is non-null here. The move aims at the
            // block's centre.
            getNavigation().moveTo(investigate.getX() + 0.5, investigate.getY(), investigate.getZ() + 0.5, 1.1);
        }

        @Override
        public void tick() {
            // The timeout counts down on every tick, whether walking or sniffing.
            timeout--;
            if (investigate == null) return;
            Vec3 at = Vec3.atBottomCenterOf(investigate);
            // Arrival means being within 2.5 blocks, or the navigation having finished, which also
            // covers a spot it cannot reach.
            if (distanceToSqr(at) < 2.5 * 2.5 || getNavigation().isDone()) {
                getNavigation().stop();
                // Looks at sniff counts 0, 20, 40 and 60, picking a random point within ±3 blocks.
                // Each look has a one-in-three chance of a sound.
                if (sniffing++ % 20 == 0) {
                    getLookControl().setLookAt(at.x + (random.nextDouble() - 0.5) * 6,
                            getEyeY() - 0.5, at.z + (random.nextDouble() - 0.5) * 6);
                    if (random.nextInt(3) == 0) playSound(ModSounds.STALKER_AMBIENT.get(), 0.8f, getVoicePitch());
                }
                // The post-increment reaches 71 on the 71st tick at the spot, which clears the
                // spot and ends the goal.
                if (sniffing > 70) investigate = null;
            }
        }

        @Override
        public void stop() {
            // If the goal stops because a target appeared, the spot is kept and can be used again
            // once that target is gone.
            if (timeout <= 0) investigate = null;
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        // Chance to leave the target bleeding.
        if (hit && target instanceof LivingEntity living && random.nextFloat() < 0.35f) {
            living.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 80, 0), this);
        }
        return hit;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        // Being hurt gives the attacker away — it comes straight for them.
        if (hurt && source.getEntity() instanceof LivingEntity attacker && canHunt(attacker) && !level().isClientSide) {
            setTarget(attacker);
            lastHeard = level().getGameTime();
            lastHeardAt = attacker.blockPosition();
        }
        return hurt;
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Gives the client a 12-tick listening animation. Every other id goes to the superclass.
        if (id == HEARD) listenAnim = 12;
        else super.handleEntityEvent(id);
    }

    // ---- sounds ----

    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.STALKER_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 140;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.STALKER_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.STALKER_DEATH.get();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Plays the mud step sound no matter which block it is walking on.
        playSound(SoundEvents.MUD_STEP, 0.4f, 0.7f);
    }

    // ---- NBT ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Encoding errors are discarded. Any result, partial or full, is stored under "listener".
        VibrationSystem.Data.CODEC.encodeStart(registryAccess().createSerializationContext(NbtOps.INSTANCE), vibrationData)
                .resultOrPartial(e -> {})
                .ifPresent(t -> tag.put("listener", t));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // 10 is the NBT compound type id. If parsing fails, the default data made at construction
        // stays in place.
        if (tag.contains("listener", 10)) {
            VibrationSystem.Data.CODEC.parse(registryAccess().createSerializationContext(NbtOps.INSTANCE),
                            tag.getCompound("listener"))
                    .resultOrPartial(e -> {})
                    .ifPresent(d -> vibrationData = d);
        }
    }
}
