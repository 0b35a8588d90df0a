// Stand-in for Minecraft's Mob: goal and target selectors, target, navigation, controls, spawn rules.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector;
    public final GoalSelector targetSelector;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    public int ambientSoundTime;
    protected int xpReward;
    protected final float[] handDropChances = new float[2];
    protected final float[] armorDropChances = new float[4];
    @Nullable
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean leftHanded;
    private boolean aggressive;
    private boolean canPickUpLoot;
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1.0F;
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
    @Nullable
    private MobSpawnType spawnType;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        java.util.Arrays.fill(handDropChances, 0.085F);
        java.util.Arrays.fill(armorDropChances, 0.085F);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }

    public LookControl getLookControl() { return lookControl; }

    public MoveControl getMoveControl() { return moveControl; }

    public JumpControl getJumpControl() { return jumpControl; }

    public Sensing getSensing() { return sensing; }

    public float getPathfindingMalus(PathType type) {
        Float malus = pathfindingMalus.get(type);
        return malus == null ? type.getMalus() : malus;
    }

    public void setPathfindingMalus(PathType type, float malus) { pathfindingMalus.put(type, malus); }

    // ----- leash -----

    @Nullable
    private Entity leashHolder;

    public boolean isLeashed() { return leashHolder != null; }

    @Nullable
    public Entity getLeashHolder() { return leashHolder; }

    public void setLeashedTo(Entity holder, boolean broadcast) { this.leashHolder = holder; }

    public void dropLeash(boolean broadcast, boolean dropItem) {
        if (leashHolder != null) {
            leashHolder = null;
            if (dropItem && !level().isClientSide()) spawnAtLocation(net.minecraft.world.item.Items.LEAD);
        }
    }

    // ----- target -----

    @Nullable
    public LivingEntity getTarget() { return target; }

    public void setTarget(@Nullable LivingEntity target) {
        net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent event =
                new net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent(this, target,
                        net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        this.target = event.getNewAboutToBeSetTarget();
    }

    public boolean isAggressive() { return aggressive; }

    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Enchantments add no damage or effect here, unlike the game, whose melee hit also applies
        // the attacker's weapon enchantments.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = damageSources().mobAttack(this);
        boolean hurt = target.hurt(source, damage);
        if (hurt) {
            float knockback = getAttributes().hasAttribute(Attributes.ATTACK_KNOCKBACK)
                    ? (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK) : 0.0F;
            if (knockback > 0.0F && target instanceof LivingEntity living) {
                living.knockback(knockback * 0.5F, Mth.sin(getYRot() * ((float) Math.PI / 180F)),
                        -Mth.cos(getYRot() * ((float) Math.PI / 180F)));
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            }
            setLastHurtMob(target);
        }
        return hurt;
    }

    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        return getAttackBoundingBox().intersects(target.getHitbox());
    }

    protected AABB getAttackBoundingBox() {
        Entity vehicle = getVehicle();
        AABB box = vehicle != null ? vehicle.getBoundingBox().minmax(getBoundingBox()) : getBoundingBox();
        return box.inflate(Math.sqrt(2.04F) - 0.6F, 0.0, Math.sqrt(2.04F) - 0.6F);
    }

    public void lookAt(Entity entity, float maxYaw, float maxPitch) {
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        // This stub always aims at the other entity's eye height; for an entity that is not
        // living, the game aims at the middle of its bounding box.
        double dy = entity.getEyeY() - getEyeY();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Mth.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;
        float pitch = (float) (-(Mth.atan2(dy, horizontal) * (180F / Math.PI)));
        setXRot(rotlerp(getXRot(), pitch, maxPitch));
        setYRot(rotlerp(getYRot(), yaw, maxYaw));
    }

    private static float rotlerp(float from, float to, float max) {
        float d = Mth.wrapDegrees(to - from);
        return from + Mth.clamp(d, -max, max);
    }

    public int getMaxHeadXRot() { return 40; }

    public int getMaxHeadYRot() { return 75; }

    public int getHeadRotSpeed() { return 10; }

    // ----- ticking -----

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    public void setZza(float zza) { this.zza = zza; }

    public void setYya(float yya) { this.yya = yya; }

    public void setXxa(float xxa) { this.xxa = xxa; }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    @Override
    public void tick() {
        // The game also refreshes the goal control flags every fifth server tick; this stub only
        // runs the entity tick.
        super.tick();
    }

    @Override
    protected void serverAiStep() {
        noActionTime++;
        sensing.tick();
        boolean full = (tickCount + getId()) % 2 == 0 || tickCount <= 1;
        if (full) {
            targetSelector.tick();
            goalSelector.tick();
        } else {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        }
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep() {
    }

    @Override
    public void aiStep() {
        // Nothing here picks up items, even with canPickUpLoot set; the game's aiStep does so.
        super.aiStep();
    }

    @Override
    protected boolean isImmobile() { return super.isImmobile() || isNoAi(); }

    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        return super.tickHeadTurn(yRot, animStep);
    }

    public boolean isNoAi() { return noAi; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public boolean isLeftHanded() { return leftHanded; }

    public void setLeftHanded(boolean leftHanded) { this.leftHanded = leftHanded; }

    @Override
    public HumanoidArm getMainArm() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }

    public void setBaby(boolean baby) {
    }

    public boolean canPickUpLoot() { return canPickUpLoot; }

    public void setCanPickUpLoot(boolean can) { this.canPickUpLoot = can; }

    // ----- restriction -----

    public boolean isWithinRestriction() { return isWithinRestriction(blockPosition()); }

    public boolean isWithinRestriction(BlockPos pos) {
        return restrictRadius == -1.0F || restrictCenter.distSqr(pos) < restrictRadius * restrictRadius;
    }

    public void restrictTo(BlockPos pos, int radius) {
        this.restrictCenter = pos;
        this.restrictRadius = radius;
    }

    public BlockPos getRestrictCenter() { return restrictCenter; }

    public float getRestrictRadius() { return restrictRadius; }

    public void clearRestriction() { this.restrictRadius = -1.0F; }

    public boolean hasRestriction() { return restrictRadius != -1.0F; }

    // ----- spawning and despawning -----

    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                        @Nullable SpawnGroupData data) {
        // The game also adds a random bonus to the follow range attribute here; this stub leaves
        // attributes as they are.
        this.spawnType = spawnType;
        setLeftHanded(random.nextFloat() < 0.05F);
        return data;
    }

    @Nullable
    public MobSpawnType getSpawnType() { return spawnType; }

    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, LevelAccessor level, MobSpawnType spawnType,
                                             BlockPos pos, RandomSource random) {
        BlockPos below = pos.below();
        // Any block below that is not air passes here, where the game asks that block whether it
        // is a valid spawn, so glass and slabs pass here.
        return spawnType == MobSpawnType.SPAWNER || !level.getBlockState(below).isAir();
    }

    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType spawnType) { return true; }

    public boolean checkSpawnObstruction(LevelReader level) {
        // Liquid in the bounding box does not count against the spawn here, unlike the game, which
        // rejects it.
        return !(level instanceof net.minecraft.world.level.EntityGetter entities)
                || entities.isUnobstructed(this, net.minecraft.world.phys.shapes.Shapes.create(getBoundingBox()));
    }

    public int getMaxSpawnClusterSize() { return 4; }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return true; }

    public boolean requiresCustomPersistence() { return isPassenger(); }

    public void setPersistenceRequired() { this.persistenceRequired = true; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    protected boolean shouldDespawnInPeaceful() { return false; }

    public void checkDespawn() {
        if (level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
            discard();
        } else if (!isPersistenceRequired() && !requiresCustomPersistence()) {
            Entity player = level().getNearestPlayer(this, -1.0);
            if (player != null) {
                double d = player.distanceToSqr(this);
                // The game also despawns idle mobs by chance beyond 32 blocks and resets their
                // idle time when a player is close; here only the 128-block rule acts.
                if (d > 128 * 128 && removeWhenFarAway(d)) discard();
            }
        }
    }

    // ----- sounds, interaction, loot -----

    @Nullable
    protected SoundEvent getAmbientSound() { return null; }

    public int getAmbientSoundInterval() { return 80; }

    public void playAmbientSound() {
        SoundEvent sound = getAmbientSound();
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    public void playAttackSound() {
    }

    /**
     * Empty here; the game makes poof particles on the client and sends the matching entity event
     * on the server.
     */
    public void spawnAnim() {
    }

    @Override
    public final InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public boolean canBeLeashed() { return !(this instanceof net.minecraft.world.entity.monster.Enemy); }

    public void setDropChance(EquipmentSlot slot, float chance) {
        switch (slot.getType()) {
            case HAND -> handDropChances[slot.getIndex()] = chance;
            case HUMANOID_ARMOR -> armorDropChances[slot.getIndex()] = chance;
            default -> {
            }
        }
    }

    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = switch (slot.getType()) {
                case HAND -> handDropChances[slot.getIndex()];
                case HUMANOID_ARMOR -> armorDropChances[slot.getIndex()];
                default -> 0.0F;
            };
            if (!stack.isEmpty() && (chance > 1.0F || recentlyHit && random.nextFloat() < chance)) {
                // The game damages a dropped item by a random amount unless its chance exceeds 1;
                // here the item drops undamaged.
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    protected ResourceKey<LootTable> getDefaultLootTable() { return getType().getDefaultLootTable(); }

    @Override
    public ResourceKey<LootTable> getLootTable() { return getDefaultLootTable(); }

    @Override
    protected int getBaseExperienceReward() { return xpReward; }

    public boolean isSunBurnTick() {
        if (level().isDay() && !level().isClientSide()) {
            float brightness = getLightLevelDependentMagicValue();
            BlockPos pos = BlockPos.containing(getX(), getEyeY(), getZ());
            // Powder snow gives no shelter here, unlike the game.
            return brightness > 0.5F && random.nextFloat() * 30.0F < (brightness - 0.4F) * 2.0F
                    && !isInWaterRainOrBubble() && level().canSeeSky(pos);
        }
        return false;
    }

    @Nullable
    public <T extends Mob> T convertTo(EntityType<T> type, boolean keepEquipment) {
        if (isRemoved()) return null;
        T mob = type.create(level());
        if (mob == null) return null;
        mob.copyPosition(this);
        mob.setBaby(isBaby());
        mob.setNoAi(isNoAi());
        if (hasCustomName()) mob.setCustomName(getCustomName());
        if (isPersistenceRequired()) mob.setPersistenceRequired();
        mob.setInvulnerable(isInvulnerable());
        if (keepEquipment) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = getItemBySlot(slot);
                if (!stack.isEmpty()) {
                    // Drop chances and canPickUpLoot do not carry over here, unlike the game,
                    // which copies both when equipment is kept.
                    mob.setItemSlot(slot, stack.copy());
                    setItemSlot(slot, ItemStack.EMPTY);
                }
            }
        }
        level().addFreshEntity(mob);
        net.neoforged.neoforge.event.EventHooks.onLivingConvert(this, mob);
        discard();
        return mob;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only these three flags are saved; equipment, drop chances, canPickUpLoot, restriction
        // and leash are lost over a save and load, unlike the game.
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.persistenceRequired = tag.getBoolean("PersistenceRequired");
        this.leftHanded = tag.getBoolean("LeftHanded");
        this.noAi = tag.getBoolean("NoAI");
    }
}
