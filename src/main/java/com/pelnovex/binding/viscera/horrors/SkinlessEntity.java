package com.pelnovex.binding.viscera.horrors;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.blood.Harvesting;
import com.pelnovex.binding.blood.Limb;
import com.pelnovex.binding.blood.Limbs;
import com.pelnovex.binding.blood.Organ;
import com.pelnovex.binding.blood.Organs;
import com.pelnovex.binding.blood.Severing;
import com.pelnovex.binding.registry.ModDataComponents;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModParticles;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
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
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A monster that freezes in place while a player watches it and stalks its target otherwise, moving
 * faster while the target's eyes are shut. On a hit it may tear out one of the player's eyes, which it
 * keeps and drops on death, or, once no eye can be taken, sever a limb.
 * <p>
 * When it is caught, {@link #pose} picks a pose code from how the watcher sees it, and the client reads
 * it through {@link #caughtPose()}.
 */
public class SkinlessEntity extends Monster {
    /** Pose codes; CAUGHT means it is on the watcher's screen, the rest go by distance. */
    public static final int CAUGHT = 0;
    public static final int STAND = 1;
    public static final int STALK = 2;
    public static final int REACH = 3;
    public static final int LUNGE = 4;

    /** No wild spawns below this Y. */
    private static final int ISLAND_FLOOR = 60;
    /** Speed modifier while the target's eyes are shut. */
    private static final double LURCH = 1.7;
    /** Ticks between rips. */
    private static final int RIP_COOLDOWN = 20;
    /** On a hit, the chance to gouge an eye when one can be taken. */
    private static final float EYE_CHANCE = 0.5F;
    /** On a hit, the chance to sever a limb when no eye can be taken. */
    private static final float LIMB_CHANCE = 0.35F;

    /**
     * Set only on the server, in watched, and read on both sides to stop motion and animation.
     */
    private static final EntityDataAccessor<Boolean> FROZEN =
            SynchedEntityData.defineId(SkinlessEntity.class, EntityDataSerializers.BOOLEAN);
    /** The body's pose as the server measured it, for the client to animate to. */
    private static final EntityDataAccessor<Byte> CAUGHT_POSE =
            SynchedEntityData.defineId(SkinlessEntity.class, EntityDataSerializers.BYTE);
    /** How many torn-out items it holds, capped at 2. */
    private static final EntityDataAccessor<Byte> EYES_HELD =
            SynchedEntityData.defineId(SkinlessEntity.class, EntityDataSerializers.BYTE);

    /** Items torn out of players; dropped on death. */
    private final List<ItemStack> tornOut = new ArrayList<>();
    /** Client animation clock; advances only while not frozen. */
    private int animTicks;
    /** Last tick's frozen state, to catch the edge into frozen on the client. */
    private boolean wasFrozen;

    /** Animation values recorded through {@link #drawnAs}. */
    private float heldSwing;
    private float heldAmount;
    private float heldTime;

    public SkinlessEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 15;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.ATTACK_DAMAGE, 7.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.42D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.ARMOR, 2.0D)
                .add(Attributes.STEP_HEIGHT, 1.0D);
    }

    /**
     * Wild spawns must be at or above {@link #ISLAND_FLOOR}, with no other Skinless within 48 blocks,
     * and not where a player can see the spawn box.
     */
    public static boolean checkSpawnRules(EntityType<SkinlessEntity> type, ServerLevelAccessor level,
            MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (!HorrorsSetup.allowedHere(level, spawnType)) return false;
        if (level.getDifficulty() == Difficulty.PEACEFUL) return false;

        if (HorrorsSetup.wild(spawnType)) {
            if (pos.getY() < ISLAND_FLOOR) return false;
            // Inflating a one-block box by 48 gives a cube about 97 blocks wide, so corners reach
            // farther than 48.
            if (!level.getEntitiesOfClass(SkinlessEntity.class, new AABB(pos).inflate(48.0)).isEmpty()) return false;
            // The spawn box is centred on the block, matching where the mob would stand.
            if (SkinlessSight.seenAt(level.getLevel(), type.getSpawnAABB(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5)))
                return false;
        }
        // Light rules apply to every spawn type, including non-wild ones.
        return Monster.checkAnyLightMonsterSpawnRules(type, level, spawnType, pos, random);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(FROZEN, false);
        builder.define(CAUGHT_POSE, (byte) 0);
        builder.define(EYES_HELD, (byte) 0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new StalkGoal());
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.5));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new SenseGoal());
    }

    /** Whether a player is watching it. */
    public boolean isFrozen() {
        return this.entityData.get(FROZEN);
    }

    /** The pose code (CAUGHT to LUNGE) the server picked when it was last caught. */
    public int caughtPose() {
        // Masks off the roll, so 43 reads back as 3.
        return this.entityData.get(CAUGHT_POSE) & 7;
    }

    /** Which held-frame to draw — a per-sighting roll in the upper bits, stable while it holds still. */
    public int caughtVariant() {
        // Drops the pose bits, so 43 reads back as 5.
        return (this.entityData.get(CAUGHT_POSE) >> 3) & 7;
    }

    /** How many torn-out items it holds, capped at 2. */
    public int eyesHeld() {
        return this.entityData.get(EYES_HELD);
    }

    @Override
    public void tick() {
        // Runs before the base tick so a freeze set here already stops this tick's movement.
        if (this.level() instanceof ServerLevel server) watched(server);

        super.tick();

        if (this.level().isClientSide) {
            boolean frozen = isFrozen();
            // On the edge into frozen, finish any pending interpolation so the body stops exactly
            // where the server holds it.
            if (frozen && !this.wasFrozen) {
                if (this.lerpSteps > 0) {
                    this.setPos(this.lerpX, this.lerpY, this.lerpZ);
                    this.lerpSteps = 0;
                }
                if (this.lerpHeadSteps > 0) {
                    this.yHeadRot = (float) this.lerpYHeadRot;
                    this.lerpHeadSteps = 0;
                }
                // Old position equals new, so rendering at any partial tick shows the same spot.
                this.setOldPosAndRot();
                this.yHeadRotO = this.yHeadRot;
                this.yBodyRotO = this.yBodyRot;
            }
            this.wasFrozen = frozen;
            if (!frozen) this.animTicks++;
        }
    }

    /** Freeze or release depending on whether a player watches it; on freezing, pick a pose and maybe startle the watcher. */
    private void watched(ServerLevel level) {
        // A dead body never counts as watched, so it is released on death.
        ServerPlayer seer = isAlive() ? SkinlessSight.observer(level, this) : null;
        boolean frozen = seer != null;
        // Acts only on a change of state, so the pose and roll are picked once per sighting and
        // stay fixed while the watcher keeps looking.
        if (frozen == isFrozen()) return;

        this.entityData.set(FROZEN, frozen);
        if (!frozen) return;

        // Hard stop: no horizontal motion and no movement input while watched.
        Vec3 motion = getDeltaMovement();
        // Only downward vertical motion is kept, so a frozen body still falls but cannot rise or
        // drift sideways.
        setDeltaMovement(0.0, Math.min(0.0, motion.y), 0.0);
        setSpeed(0.0F);
        setXxa(0.0F);
        setZza(0.0F);

        // The byte packs two fields: the pose code in the low three bits and a roll of 0 to 7
        // shifted up three. Shift binds tighter than OR, so REACH (3) with a roll of 5 gives 5 <<
        // 3 | 3 = 43. The largest value is 63, which fits a byte.
        this.entityData.set(CAUGHT_POSE, (byte) (pose(level, seer) | this.random.nextInt(8) << 3));

        // Within 7 blocks: play a sting to the watcher, if SkinlessSight allows one now.
        if (this.distanceToSqr(seer) < 49.0 && SkinlessSight.startle(seer, level.getGameTime())) {
            seer.playNotifySound(HorrorSounds.SKINLESS_STING.get(), SoundSource.HOSTILE, 1.0F,
                    0.95F + this.random.nextFloat() * 0.1F);
        }
    }

    /** Which of the five poses it shows: CAUGHT when on screen, otherwise by distance to the watcher. */
    private int pose(ServerLevel level, ServerPlayer seer) {
        if (SkinlessSight.onScreen(seer, getBoundingBox(), level.getGameTime())) return CAUGHT;

        double distance = distanceTo(seer);
        // Strict comparisons put each boundary in the nearer band. At 12 blocks the pose is STALK,
        // at exactly 10 it is REACH, and at exactly 3.5 it is LUNGE.
        return distance > 20.0 ? STAND : distance > 10.0 ? STALK : distance > 3.5 ? REACH : LUNGE;
    }

    @Override
    protected boolean isImmobile() {
        // Immobility stops AI movement and jumping while it is watched.
        return super.isImmobile() || isFrozen();
    }

    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        // While frozen the body does not turn.
        return isFrozen() ? animStep : super.tickHeadTurn(yRot, animStep);
    }

    @Override
    public void calculateEntityAnimation(boolean includeHeight) {
        // No limb swing while frozen.
        if (!isFrozen()) super.calculateEntityAnimation(includeHeight);
    }

    @Override
    public boolean isPushable() {
        // A frozen body cannot be pushed.
        return !isFrozen() && super.isPushable();
    }

    /** The animation clock the renderer reads — frozen, like everything else, while it holds still. */
    public float animTime(float partialTick) {
        return this.animTicks + partialTick;
    }

    /** Records the limb animation values the body was drawn with. */
    public void drawnAs(float swing, float amount, float time) {
        this.heldSwing = swing;
        this.heldAmount = amount;
        this.heldTime = time;
    }

    public float heldSwing() {
        return heldSwing;
    }

    public float heldAmount() {
        return heldAmount;
    }

    public float heldTime() {
        return heldTime;
    }

    /** Targets players within follow range, ignoring line of sight. */
    class SenseGoal extends NearestAttackableTargetGoal<Player> {
        SenseGoal() {
            // The range is read from follow range once, when the goal is built, and replaces the
            // default conditions so players out of sight are still targeted.
            super(SkinlessEntity.this, Player.class, 10, false, false, null);
            this.targetConditions = TargetingConditions.forCombat().range(getFollowDistance()).ignoreLineOfSight();
        }
    }

    class StalkGoal extends Goal {
        private int repath;
        private int rip;

        StalkGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            return target != null && target.isAlive();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void start() {
            this.repath = 0;
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            if (target == null) return;

            getLookControl().setLookAt(target, 60.0F, 60.0F);

            // Move faster while the player's eyes are shut.
            boolean blinking = target instanceof ServerPlayer player
                    && SkinlessSight.eyesShut(player, level().getGameTime());
            double speed = blinking ? LURCH : 1.0;

            // The counter starts at 0, so the first tick paths at once and later repaths come
            // every 4 to 7 ticks.
            if (--this.repath <= 0) {
                getNavigation().moveTo(target, speed);
                this.repath = 4 + random.nextInt(4);
            } else {
                // Between repaths, keep the speed current.
                getNavigation().setSpeedModifier(speed);
            }

            // The cooldown is not reset in start, so it carries over when the goal stops and
            // starts again.
            if (this.rip > 0) this.rip--;
            // Swings only when a hit can land. An attack requires reach and line of sight.
            if (this.rip == 0 && isWithinMeleeAttackRange(target) && getSensing().hasLineOfSight(target)) {
                swing(InteractionHand.MAIN_HAND);
                doHurtTarget(target);
                this.rip = RIP_COOLDOWN;
            }
        }
    }

    /** Half a block more horizontal reach than the default. */
    @Override
    protected AABB getAttackBoundingBox() {
        return super.getAttackBoundingBox().inflate(0.5, 0.0, 0.5);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        // A missed or blocked hit gets no sound, bleeding, tearing or trigger.
        if (!hit) return false;

        playSound(HorrorSounds.SKINLESS_RIP.get(), 1.3F, 0.9F + this.random.nextFloat() * 0.2F);
        if (target instanceof LivingEntity living)
            living.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 100, 0), this);

        if (this.level() instanceof ServerLevel level) {
            level.sendParticles(ModParticles.BLOOD.get(),
                    target.getX(), target.getY(0.6), target.getZ(), 18, 0.25, 0.3, 0.25, 0.25);

            // Only a player still alive after the hit can lose an eye or limb.
            if (target instanceof ServerPlayer player && player.isAlive()) tearAt(level, player);
        }
        // This fires even if the hit killed the player.
        if (target instanceof ServerPlayer player)
            ModTriggers.fire(player, "skinless_ripped");

        return true;
    }

    /** If an eye can be taken, maybe gouge one; otherwise maybe sever a limb other than the head. */
    private void tearAt(ServerLevel level, ServerPlayer player) {
        List<Organ> eyes = new ArrayList<>(2);
        // Eyes count only while the head is on, and eldritch eyes are never taken.
        if (!Limbs.isHeadless(player))
            for (Organ organ : new Organ[] {Organ.LEFT_EYE, Organ.RIGHT_EYE})
                if (Organs.has(player, organ) && !Organs.isEldritch(player, organ)) eyes.add(organ);

        // When an eye can be taken, a failed eye roll ends the attempt with no limb roll. A hit
        // either has a 50% eye chance or a 35% limb chance, never both.
        if (!eyes.isEmpty()) {
            if (this.random.nextFloat() < EYE_CHANCE) gouge(level, player, eyes.get(random.nextInt(eyes.size())));
            return;
        }

        if (this.random.nextFloat() >= LIMB_CHANCE) return;
        List<Limb> limbs = new ArrayList<>(4);
        // The head is never severed here. When the list is empty, the attempt does nothing.
        for (Limb limb : Limb.values()) if (limb != Limb.HEAD && Limbs.has(player, limb)) limbs.add(limb);
        if (!limbs.isEmpty()) Severing.sever(player, limbs.get(random.nextInt(limbs.size())), this);
    }

    /** Tear the eye out, keep it as an item, and tell the player. */
    private void gouge(ServerLevel level, ServerPlayer player, Organ eye) {
        Vec3 at = eyeOf(player, eye);
        ItemStack torn = new ItemStack(eye.kind.item());
        torn.set(ModDataComponents.ORGAN_OWNER.get(),
                player.getGameProfile().getName());
        Organs.remove(player, eye);
        keep(torn);
        level.sendParticles(ModParticles.BLOOD.get(),
                at.x, at.y, at.z, 40, 0.05, 0.05, 0.05, 0.22);
        Harvesting.bleed(level, player, 24);

        level.playSound(null, at.x, at.y, at.z, HorrorSounds.SKINLESS_GOUGE.get(), SoundSource.HOSTILE,
                1.4F, 0.92F + random.nextFloat() * 0.16F);
        player.displayClientMessage(Component.translatable("message.binding.skinless_eye",
                Component.translatable(eye.nameKey())).withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);

        // This counts after removal, so zero means the eye just taken was the last one.
        boolean blind = Organs.count(player, Organ.Kind.EYE) == 0;
        player.displayClientMessage(Component.translatable(blind ? "message.binding.skinless_eye.none"
                        : "message.binding.skinless_eye.one")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
        if (blind) ModTriggers.fire(player, "skinless_blinded");
    }

    private static Vec3 eyeOf(Player player, Organ eye) {
        float yaw = player.getYHeadRot() * Mth.DEG_TO_RAD;
        // Each eye sits 0.12 to one side, measured along the axis perpendicular to head yaw, and
        // 0.25 ahead of the eye position along the look vector.
        double side = eye == Organ.LEFT_EYE ? 0.12 : -0.12;
        Vec3 look = player.getViewVector(1.0F);
        return player.getEyePosition().add(look.x * 0.25 + Mth.cos(yaw) * side, look.y * 0.25,
                look.z * 0.25 + Mth.sin(yaw) * side);
    }

    /** Stack the torn item with what it already holds, and keep this entity from despawning. */
    private void keep(ItemStack torn) {
        for (ItemStack held : tornOut) {
            // Stacks merge only when item and components match, so eyes from different owners stay
            // in separate stacks. A newly torn eye always has a count of 1.
            if (ItemStack.isSameItemSameComponents(held, torn) && held.getCount() < held.getMaxStackSize()) {
                held.grow(torn.getCount());
                torn = ItemStack.EMPTY;
                break;
            }
        }
        if (!torn.isEmpty()) tornOut.add(torn);
        // Once it holds an eye it will not despawn, so the eye is only lost if it dies and drops
        // it.
        setPersistenceRequired();
        showEyes();
    }

    private void showEyes() {
        int count = 0;
        for (ItemStack held : tornOut) count += held.getCount();
        // The synced count stops at 2 however many items it holds. With three stacked eyes the
        // client still sees 2.
        this.entityData.set(EYES_HELD, (byte) Math.min(count, 2));
    }

    /** Drop everything it tore out. */
    @Override
    protected void dropEquipment() {
        super.dropEquipment();
        // The list is cleared after dropping and the count is resynced to 0, so a second call
        // drops nothing.
        for (ItemStack held : tornOut) spawnAtLocation(held, 1.2F);
        tornOut.clear();
        showEyes();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // With nothing held, no tag is written. Reading then finds an empty list, because the list
        // is cleared first.
        if (tornOut.isEmpty()) return;
        ListTag list = new ListTag();
        for (ItemStack held : tornOut) list.add(held.save(registryAccess()));
        tag.put("TornOut", list);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        tornOut.clear();
        ListTag list = tag.getList("TornOut", 10);
        for (int i = 0; i < list.size(); i++)
            ItemStack.parse(registryAccess(), list.getCompound(i)).ifPresent(tornOut::add);
        // The synced count is rebuilt from the loaded items, since it is not saved itself.
        showEyes();
    }

    /** No preferred ground when wandering. */
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        return 0.0F;
    }

    /** Renders out to 96 blocks. */
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 96 squared is 9216.
        return distance < 96.0 * 96.0;
    }

    /** Quiet footsteps. */
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        SoundType sound = state.getSoundType(level(), pos, this);
        // Footsteps play at 22% of the block's normal volume.
        playSound(sound.getStepSound(), sound.getVolume() * 0.22F, sound.getPitch());
    }

    @Override
    public void playAmbientSound() {
        // It stays silent while frozen. Hurt and death sounds are unaffected.
        if (!isFrozen())
            playSound(HorrorSounds.SKINLESS_AMBIENT.get(), 0.55F, getVoicePitch());
    }

    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        return HorrorSounds.SKINLESS_AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        // 200 ticks is 10 seconds between ambient attempts.
        return 200;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return HorrorSounds.SKINLESS_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return HorrorSounds.SKINLESS_DEATH.get();
    }
}
