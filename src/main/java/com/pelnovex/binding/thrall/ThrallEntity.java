package com.pelnovex.binding.thrall;

import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.thrall.ai.DeliverGoal;
import com.pelnovex.binding.thrall.ai.FarmGoal;
import com.pelnovex.binding.thrall.ai.FetchGoal;
import com.pelnovex.binding.thrall.ai.ThrallGoals;
import com.pelnovex.binding.thrall.ai.ThrallTargetGoals;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

/**
 * A raised corpse that follows its owner's orders. Ownership is a UUID, never a
 * name, so nothing a mob is called can claim it.
 */
public class ThrallEntity extends PathfinderMob implements OwnableEntity {
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(ThrallEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Byte> DATA_ORDER =
            SynchedEntityData.defineId(ThrallEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_TRAIT =
            SynchedEntityData.defineId(ThrallEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> DATA_SELECTED =
            SynchedEntityData.defineId(ThrallEntity.class, EntityDataSerializers.BOOLEAN);
    /** Where this thrall is bound to: where it stays, guards, farms or fetches from. */
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_SPOT =
            SynchedEntityData.defineId(ThrallEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    /** Where fetched loot is carried. */
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_DROP_OFF =
            SynchedEntityData.defineId(ThrallEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    /** The entity id an ATTACK order drives at (-1 between orders), synced so the client can see it. */
    private static final EntityDataAccessor<Integer> DATA_ORDER_TARGET =
            SynchedEntityData.defineId(ThrallEntity.class, EntityDataSerializers.INT);
    /** The mob the brain came from: decides the trait. */
    private static final EntityDataAccessor<String> DATA_BRAIN =
            SynchedEntityData.defineId(ThrallEntity.class, EntityDataSerializers.STRING);
    /** Why the thrall can't get on with its work: one of the TROUBLE_ codes. */
    private static final EntityDataAccessor<Byte> DATA_TROUBLE =
            SynchedEntityData.defineId(ThrallEntity.class, EntityDataSerializers.BYTE);

    public static final byte TROUBLE_NONE = 0;
    public static final byte TROUBLE_DELIVERING = 1;
    public static final byte TROUBLE_PACK_FULL = 2;
    public static final byte TROUBLE_CHEST_FULL = 3;
    public static final byte TROUBLE_NO_SEEDS = 4;

    public static final int PACK_SIZE = 9;
    /** Team colour shown while this thrall is selected. */
    public static final int SELECTED_GLOW = 0xF08CB4;

    /** Past this distance from its owner a blinking thrall teleports instead of walking. */
    private static final double BLINK_DISTANCE = 16.0;
    /** Ticks of attacking without landing a hit on the target before the order is given up. */
    private static final int GIVE_UP = 240 * 5;

    private final SimpleContainer pack = new SimpleContainer(PACK_SIZE);
    /** The posture to fall back to once an ATTACK order is resolved. */
    private ThrallOrder resumeOrder = ThrallOrder.FOLLOW;
    /** The attack order's target and how long we've failed to press it. */
    @Nullable
    private UUID orderTarget;
    private int attackingFor;
    /** Whether the pack should be carried to the drop-off. */
    private boolean wantsDelivery;
    /** Ticks until it voices obedience to the last order, or -1. */
    private int obeyIn = -1;
    private int blinkCooldown;
    /** Set when dismissed, so death plays the collapse sound and sends no death message. */
    private boolean dismissed;

    public ThrallEntity(EntityType<? extends ThrallEntity> type, Level level) {
        super(type, level);
        // Lets paths go through doors; OpenDoorGoal below does the actual opening.
        if (getNavigation() instanceof GroundPathNavigation ground) {
            ground.setCanOpenDoors(true);
        }
        // Items go into the pack through its goals, not vanilla's loot pickup
        setCanPickUpLoot(false);
        // equipment is dropped in full by dropEquipment instead
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Zero chance on every slot leaves all equipment drops to dropEquipment.
            setDropChance(slot, 0.0F);
        }
        // and killing one gives no XP
        xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        super.defineSynchedData(entityData);
        entityData.define(DATA_OWNER, Optional.empty());
        // New thralls follow and are DULL until a brain is set.
        entityData.define(DATA_ORDER, (byte) ThrallOrder.FOLLOW.ordinal());
        entityData.define(DATA_TRAIT, (byte) ThrallTrait.DULL.ordinal());
        entityData.define(DATA_SELECTED, false);
        entityData.define(DATA_SPOT, Optional.empty());
        entityData.define(DATA_DROP_OFF, Optional.empty());
        // -1 is the "no target" value that orderTargetEntity checks for.
        entityData.define(DATA_ORDER_TARGET, -1);
        entityData.define(DATA_BRAIN, "");
        entityData.define(DATA_TROUBLE, TROUBLE_NONE);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win. Melee at 2 can interrupt delivery, following and work, and floating
        // at 0 comes before everything.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new ThrallGoals.Melee(this));
        goalSelector.addGoal(3, new OpenDoorGoal(this, true));
        goalSelector.addGoal(4, new DeliverGoal(this));
        goalSelector.addGoal(5, new ThrallGoals.FollowOwner(this));
        goalSelector.addGoal(5, new ThrallGoals.HoldSpot(this));
        goalSelector.addGoal(6, new ThrallGoals.Patrol(this));
        goalSelector.addGoal(6, new FetchGoal(this));
        goalSelector.addGoal(6, new FarmGoal(this));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));

        // Target goals are tried in this order, so an ordered target comes before self-defence,
        // defence of the owner, assisting the owner, then guarding.
        targetSelector.addGoal(1, new ThrallTargetGoals.Ordered(this));
        targetSelector.addGoal(2, new ThrallTargetGoals.DefendSelf(this));
        targetSelector.addGoal(3, new ThrallTargetGoals.DefendOwner(this));
        targetSelector.addGoal(4, new ThrallTargetGoals.AssistOwner(this));
        targetSelector.addGoal(5, new ThrallTargetGoals.GuardArea(this));
    }

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return entityData.get(DATA_OWNER).orElse(null);
    }

    public void setOwner(@Nullable UUID uuid) {
        entityData.set(DATA_OWNER, Optional.ofNullable(uuid));
    }

    public boolean isOwnedBy(@Nullable Entity entity) {
        UUID owner = getOwnerUUID();
        // An unowned thrall is owned by nobody, and a null entity is never its owner.
        return entity != null && owner != null && owner.equals(entity.getUUID());
    }

    /** Whether another ownable entity answers the same owner, so they never turn on each other. */
    public boolean sharesOwner(@Nullable Entity entity) {
        UUID owner = getOwnerUUID();
        // A thrall never counts itself, and an unowned one shares an owner with nothing.
        return entity != this
                && owner != null
                && entity instanceof OwnableEntity ownable
                && owner.equals(ownable.getOwnerUUID());
    }

    @Nullable
    public Player owner() {
        // A spectating owner counts as absent.
        return getOwner() instanceof Player player && !player.isSpectator() ? player : null;
    }

    public boolean isSelected() {
        return entityData.get(DATA_SELECTED);
    }

    public void setSelected(boolean selected) {
        entityData.set(DATA_SELECTED, selected);
    }

    public ThrallTrait trait() {
        return ThrallTrait.byIndex(entityData.get(DATA_TRAIT));
    }

    public void setTrait(ThrallTrait trait) {
        entityData.set(DATA_TRAIT, (byte) trait.ordinal());
        trait.applyTo(this);
        // An order the new trait won't obey falls back to FOLLOW and drops its spot
        if (!trait.obeys(order()) && order() != ThrallOrder.ATTACK) {
            entityData.set(DATA_SPOT, Optional.empty());
            // setOrderRaw skips the acknowledgement that command() gives.
            setOrderRaw(ThrallOrder.FOLLOW);
        }
        if (!trait.obeys(resumeOrder)) {
            resumeOrder = ThrallOrder.FOLLOW;
        }
    }

    /** The mob this brain came from, or null when there is none. */
    @Nullable
    public EntityType<?> brainSource() {
        String id = entityData.get(DATA_BRAIN);
        // An empty id, an unparseable id or one missing from the registry all give null.
        ResourceLocation key = id.isEmpty() ? null : ResourceLocation.tryParse(id);
        return key == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(key).orElse(null);
    }

    public void setBrain(@Nullable EntityType<?> source) {
        // No source is stored as the empty string, which brainSource reads back as null.
        entityData.set(DATA_BRAIN, source == null ? "" : BuiltInRegistries.ENTITY_TYPE.getKey(source).toString());
        setTrait(ThrallTrait.fromBrain(source));
    }

    public ThrallOrder order() {
        return ThrallOrder.byIndex(entityData.get(DATA_ORDER));
    }

    private void setOrderRaw(ThrallOrder order) {
        entityData.set(DATA_ORDER, (byte) order.ordinal());
    }

    /** The order the thrall returns to between attacks, never ATTACK itself. */
    public ThrallOrder standingOrder() {
        return order() == ThrallOrder.ATTACK ? resumeOrder : order();
    }

    @Nullable
    public BlockPos spot() {
        return entityData.get(DATA_SPOT).orElse(null);
    }

    @Nullable
    public BlockPos dropOff() {
        return entityData.get(DATA_DROP_OFF).orElse(null);
    }

    public void setDropOff(@Nullable BlockPos pos) {
        entityData.set(DATA_DROP_OFF, Optional.ofNullable(pos));
    }

    /** The mob an ATTACK order is driving at, synced so the client can tag it, or null between orders. */
    @Nullable
    public Entity orderTargetEntity() {
        int id = entityData.get(DATA_ORDER_TARGET);
        // -1 means no target. The id may also not resolve on the client when that entity isn't
        // loaded there.
        return id < 0 ? null : level().getEntity(id);
    }

    /**
     * Gives a standing order if the trait obeys it; ATTACK goes through
     * commandAttack instead. Returns whether the order stuck.
     */
    public boolean command(ThrallOrder order, @Nullable BlockPos spot) {
        // ATTACK needs a target, so it is refused here and handled by commandAttack.
        if (!trait().obeys(order) || order == ThrallOrder.ATTACK) {
            return false;
        }
        // Dismissal kills the thrall, so none of the order state below is touched.
        if (order == ThrallOrder.DISMISS) {
            dismiss();
            return true;
        }
        entityData.set(DATA_SPOT, Optional.ofNullable(switch (order) {
            // STAY, GUARD and FARM bind where they stand when no spot was named
            case STAY, GUARD, FARM -> spot != null ? spot : blockPosition();
            // FETCH keeps only the spot it was given, if any
            case FETCH -> spot;
            // every other order clears the spot
            default -> null;
        }));
        // A new standing order drops any attack target, current path, delivery wish and trouble
        // before it takes effect.
        clearOrderTarget();
        setTarget(null);
        setOrderRaw(order);
        getNavigation().stop();
        wantsDelivery = false;
        setTrouble(TROUBLE_NONE);
        acknowledge();
        return true;
    }

    /** Names the thing to attack, or refuses (itself, its owner, fellow thralls and the dead). */
    public boolean commandAttack(LivingEntity target) {
        if (!trait().obeys(ThrallOrder.ATTACK)
                || target == this
                || !target.isAlive()
                || isOwnedBy(target)
                || sharesOwner(target)) {
            return false;
        }
        // When the owner is absent or spectating, owner() is null and this check is skipped.
        if (target instanceof Player player
                && owner() instanceof Player master
                && !master.canHarmPlayer(player)) {
            return false; // never against a player the owner couldn't harm
        }
        // Retargeting while already attacking must not overwrite resumeOrder with ATTACK, or
        // finishAttack would fall back into ATTACK.
        if (order() != ThrallOrder.ATTACK) {
            resumeOrder = order();
        }
        orderTarget = target.getUUID();
        attackingFor = 0;
        entityData.set(DATA_ORDER_TARGET, target.getId());
        setOrderRaw(ThrallOrder.ATTACK);
        setTarget(target);
        acknowledge();
        return true;
    }

    @Nullable
    public LivingEntity orderTarget() {
        // orderTarget is never synced, so on the client this is always null; the client uses
        // orderTargetEntity instead.
        if (orderTarget == null || !(level() instanceof ServerLevel server)) {
            return null;
        }
        // A target in another dimension counts as lost, which ends the order on the next check.
        return server.getEntity(orderTarget) instanceof LivingEntity living
                && living.isAlive()
                && living.level() == level() ? living : null;
    }

    /** The target is dead, lost, or the fight has gone on too long: fall back to the last order. */
    public void finishAttack() {
        clearOrderTarget();
        // Only an ATTACK order falls back; any other order is left as it is.
        if (order() == ThrallOrder.ATTACK) {
            // The trait may have changed during the fight, so the resume order is checked again
            // before use.
            setOrderRaw(trait().obeys(resumeOrder) ? resumeOrder : ThrallOrder.FOLLOW);
        }
        setTarget(null);
    }

    private void clearOrderTarget() {
        orderTarget = null;
        entityData.set(DATA_ORDER_TARGET, -1);
    }

    /** Schedules the obey sound a few ticks from now. */
    public void acknowledge() {
        obeyIn = 2 + random.nextInt(10);
    }

    /** Kills the thrall as a dismissal: blood particles, the collapse sound and no death message. */
    public void dismiss() {
        // Runs only on the server, and at most once per life.
        if (level().isClientSide || !isAlive()) {
            return;
        }
        // Set before kill so die() skips the owner's message and getDeathSound picks the collapse
        // sound.
        dismissed = true;
        // a burst of blood marks the collapse
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ModParticles.BLOOD.get(), getX(), getY() + 1.6, getZ(),
                    12, 0.15, 0.10, 0.15, 0.10);
        }
        kill();
    }

    public SimpleContainer pack() {
        return pack;
    }

    public boolean packHasRoom() {
        for (ItemStack stack : pack.getItems()) {
            if (stack.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean wantsDelivery() {
        return wantsDelivery;
    }

    public void setWantsDelivery(boolean wantsDelivery) {
        this.wantsDelivery = wantsDelivery;
    }

    public byte trouble() {
        return entityData.get(DATA_TROUBLE);
    }

    public void setTrouble(byte trouble) {
        if (entityData.get(DATA_TROUBLE) != trouble) {
            entityData.set(DATA_TROUBLE, trouble);
        }
    }

    /** Whether it is on a fetch or farm order that its trait obeys. */
    public boolean working() {
        ThrallOrder order = order();
        return (order == ThrallOrder.FETCH || order == ThrallOrder.FARM) && trait().obeys(order);
    }

    /** The centre of the thrall's spot, for anything that ranges from the bind point. */
    public Vec3 spotCenter() {
        BlockPos spot = spot();
        return spot == null ? position() : Vec3.atBottomCenterOf(spot);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return !isOwnedBy(target) && !sharesOwner(target) && super.canAttack(target);
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        return isOwnedBy(entity) || sharesOwner(entity) || super.isAlliedTo(entity);
    }

    /** Whether it picks this target on its own: never creepers, ghasts, armor stands, or players its owner couldn't harm. */
    public boolean wantsToAttack(LivingEntity target) {
        if (target instanceof Creeper || target instanceof Ghast || target instanceof ArmorStand || !canAttack(target)) {
            return false;
        }
        // With no present owner, players are not excluded here.
        return !(target instanceof Player player)
                || !(owner() instanceof Player master)
                || master.canHarmPlayer(player);
    }

    /** How far it may range under the current order. */
    public double leash() {
        // Distances are in blocks; orders not listed here have no limit.
        return switch (order()) {
            case STAY -> 10.0;
            case GUARD -> 18.0;
            case FARM, FETCH -> 12.0;
            default -> Double.MAX_VALUE;
        };
    }

    public boolean shouldBlinkTo(Entity owner) {
        // Compared squared, so anything further than 16 blocks (256) qualifies.
        return trait() == ThrallTrait.BLINKING && blinkCooldown <= 0 && distanceToSqr(owner) > BLINK_DISTANCE * BLINK_DISTANCE;
    }

    public boolean blinkTo(Entity toward) {
        BlockPos center = toward.blockPosition();
        for (int i = 0; i < 12; i++) {
            int dx = random.nextIntBetweenInclusive(-3, 3);
            int dz = random.nextIntBetweenInclusive(-3, 3);
            // Skips the inner 3x3 so it never lands on or right beside the owner. Landing spots
            // are 2 to 3 blocks out on at least one axis, within one block up or down.
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2) {
                continue;
            }
            BlockPos candidate = center.offset(dx, random.nextIntBetweenInclusive(-1, 1), dz);
            if (WalkNodeEvaluator.getPathTypeStatic(this, candidate) != PathType.WALKABLE) {
                continue;
            }
            // Will fit the bounding box at the landing site without hitting blocks/entities
            if (!level().noCollision(this, getBoundingBox().move(candidate.subtract(blockPosition())))) {
                continue;
            }
            Vec3 from = position();
            // The +0.5 centres it on the block; y stays at the block's floor.
            moveTo(candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5, getYRot(), getXRot());
            getNavigation().stop();
            // 60 ticks, three seconds at 20 ticks a second, before it can blink again.
            blinkCooldown = 60;
            if (level() instanceof ServerLevel server) {
                server.sendParticles(ParticleTypes.PORTAL, from.x, from.y + 1.0, from.z, 24, 0.3, 0.6, 0.3, 0.3);
                server.sendParticles(ParticleTypes.PORTAL, getX(), getY() + 1.0, getZ(), 24, 0.3, 0.6, 0.3, 0.3);
            }
            // One sound at the departure point and one at the arrival point.
            level().playSound(null, from.x, from.y, from.z, SoundEvents.ENDERMAN_TELEPORT, getSoundSource(), 0.7F, 0.8F);
            playSound(SoundEvents.ENDERMAN_TELEPORT, 0.7F, 0.8F);
            return true;
        }
        return false;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (blinkCooldown > 0) {
            blinkCooldown--;
        }
        // Post-decrement: the sound plays on the step that reads 0, then obeyIn rests at -1 and
        // stays idle. acknowledge sets 2 to 11, so the sound comes 3 to 12 AI steps later.
        if (obeyIn >= 0 && obeyIn-- == 0) {
            playSound(ThrallSounds.OBEY.get(), 0.9F, getVoicePitch());
        }

        if (order() == ThrallOrder.ATTACK && tickCount % 5 == 0) {
            LivingEntity quarry = orderTarget();
            // The give-up clock resets while it keeps landing hits on the target
            attackingFor = quarry != null
                    && getLastHurtMob() == quarry && tickCount - getLastHurtMobTimestamp() < 100
                    ? 0
                    : attackingFor + 5;
            // The check runs every 5 ticks and adds 5, so attackingFor counts ticks. Over GIVE_UP
            // (1200 ticks, one minute at 20 ticks a second), or beyond 80 blocks (compared
            // squared, 6400), the order is dropped.
            if (quarry == null || attackingFor > GIVE_UP || distanceToSqr(quarry) > 80.0 * 80.0) {
                finishAttack();
            } else if (entityData.get(DATA_ORDER_TARGET) != quarry.getId()) {
                entityData.set(DATA_ORDER_TARGET, quarry.getId());
            }
        }

        // Slow regeneration, but only once out of the fight.
        if (tickCount % 80 == 0 && getHealth() < getMaxHealth() && tickCount - getLastHurtByMobTimestamp() > 100) {
            heal(1.0F);
        }
        // Badly hurt thralls eat from the pack when not fighting.
        if (tickCount % 40 == 7 && getHealth() < getMaxHealth() - 4.0F && getTarget() == null) {
            eatFromPack();
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Blinking thralls shimmer with portal particles
        if (level().isClientSide && trait() == ThrallTrait.BLINKING && random.nextInt(8) == 0) {
            level().addParticle(
                    ParticleTypes.PORTAL,
                    getRandomX(0.5),
                    getRandomY() - 0.25,
                    getRandomZ(0.5),
                    (random.nextDouble() - 0.5) * 2.0,
                    -random.nextDouble(),
                    (random.nextDouble() - 0.5) * 2.0
            );
        }
    }

    private void eatFromPack() {
        for (int i = 0; i < pack.getContainerSize(); i++) {
            ItemStack stack = pack.getItem(i);
            if (stack.is(ThrallItems.THRALL_FOOD)) {
                // eat leaves the stack alone, so one item is taken here and the pack is marked
                // changed.
                eat(stack);
                stack.shrink(1);
                pack.setChanged();
                return;
            }
        }
    }

    /** Heals by the food's nutrition with an eat sound and particles; the stack is not consumed here. */
    public void eat(ItemStack food) {
        FoodProperties foodInfo = food.getFoodProperties(this);
        // Nutrition times 1.5, at least 2; food without properties counts as 3. For example,
        // nutrition 1 heals 2, nutrition 6 heals 9, and none heals 4.5.
        heal(Math.max(2.0F, (foodInfo != null ? foodInfo.nutrition() : 3) * 1.5F));
        swing(InteractionHand.MAIN_HAND);
        playSound(SoundEvents.GENERIC_EAT, 0.8F, 0.8F + random.nextFloat() * 0.2F);
        if (level() instanceof ServerLevel server) {
            // Particles start 0.3 ahead of the eyes and 0.15 below them.
            Vec3 mouth = getEyePosition().add(getLookAngle().scale(0.3)).subtract(0.0, 0.15, 0.0);

            server.sendParticles(
                    new ItemParticleOption(ParticleTypes.ITEM, food.copyWithCount(1)),
                    mouth.x, mouth.y, mouth.z, 8, 0.08, 0.05, 0.08, 0.05
            );
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!isOwnedBy(player)) {
            return super.mobInteract(player, hand);
        }
        if (stack.is(ThrallItems.THRALL_FOOD) && getHealth() < getMaxHealth()) {
            if (!level().isClientSide) {
                eat(stack);
                stack.consume(1, player);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (stack.is(CorpseItems.BRAIN.get())) {
            if (!level().isClientSide) {
                // The new brain sets the trait from the mob it came from
                EntityType<?> source = CorpseItems.brainSource(stack);
                // Read the source before consuming, since a stack shrunk to zero is empty.
                stack.consume(1, player);
                setBrain(source);
                setHealth(getMaxHealth());
                Thralls.brainEffects(this);
                player.displayClientMessage(Component.translatable(
                        "message.binding.thrall.rebrained",
                        getDisplayName(),
                        Component.translatable(trait().nameKey()).withColor(trait().color())
                ), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public boolean requiresCustomPersistence() {
        // Thralls are always saved with the chunk and never despawn.
        return true;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /** Selected thralls glow in the selection colour on the client. */
    @Override
    public int getTeamColor() {
        // The glow colour is only swapped on the client; the server keeps the normal team colour.
        return level().isClientSide && isSelected() ? SELECTED_GLOW : super.getTeamColor();
    }

    @Override
    public void die(DamageSource cause) {
        // Take the message before dying; the owner hears how it died unless it was dismissed.
        Component message = getCombatTracker().getDeathMessage();
        super.die(cause);
        // Only when super.die actually marked it dead, and only on the server.
        if (dead && !dismissed && !level().isClientSide
                && level().getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)
                && getOwner() instanceof ServerPlayer master) {
            master.sendSystemMessage(message);
        }
    }

    @Override
    protected void dropEquipment() {
        super.dropEquipment();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty()) {
                setItemSlot(slot, ItemStack.EMPTY);
                // Items with that enchantment effect are still removed from the slot, just not
                // dropped.
                if (!EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP)) {
                    spawnAtLocation(stack);
                }
            }
        }
        // removeAllItems empties the pack, so its items are dropped once.
        for (ItemStack stack : pack.removeAllItems()) {
            spawnAtLocation(stack);
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ThrallSounds.AMBIENT.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 240;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return ThrallSounds.HURT.get();
    }

    /** Dismissed thralls collapse instead of dying. */
    @Override
    protected SoundEvent getDeathSound() {
        return dismissed ? ThrallSounds.COLLAPSE.get() : ThrallSounds.DEATH.get();
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID owner = getOwnerUUID();
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putString("Order", order().id());
        tag.putString("ResumeOrder", resumeOrder.id());
        tag.putString("Trait", trait().id());
        tag.putString("BrainOf", entityData.get(DATA_BRAIN));
        BlockPos spot = spot();
        BlockPos dropOff = dropOff();
        if (spot != null) {
            tag.put("Spot", NbtUtils.writeBlockPos(spot));
        }
        if (dropOff != null) {
            tag.put("DropOff", NbtUtils.writeBlockPos(dropOff));
        }
        tag.putBoolean("Selected", isSelected());
        if (orderTarget != null) {
            tag.putUUID("AttackTarget", orderTarget);
        }
        tag.put("Pack", ContainerHelper.saveAllItems(new CompoundTag(), pack.getItems(), registryAccess()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing Owner tag leaves the thrall unowned.
        setOwner(tag.hasUUID("Owner") ? tag.getUUID("Owner") : null);
        entityData.set(DATA_BRAIN, tag.getString("BrainOf"));
        // Set directly rather than through setTrait, so loading doesn't run its order fallback
        // before the saved orders below are read. The trait's effects are applied by hand on the
        // next line instead.
        entityData.set(DATA_TRAIT, (byte) ThrallTrait.byId(tag.getString("Trait")).ordinal());
        trait().applyTo(this);
        setOrderRaw(ThrallOrder.byId(tag.getString("Order")));
        resumeOrder = ThrallOrder.byId(tag.getString("ResumeOrder"));
        // A missing tag reads as an empty Optional, which clears the spot.
        entityData.set(DATA_SPOT, NbtUtils.readBlockPos(tag, "Spot"));
        entityData.set(DATA_DROP_OFF, NbtUtils.readBlockPos(tag, "DropOff"));
        setSelected(tag.getBoolean("Selected"));
        // an attack order saved without a target falls back to its resume order
        orderTarget = tag.hasUUID("AttackTarget") ? tag.getUUID("AttackTarget") : null;
        // The attack target's entity id isn't saved; the UUID is, and the AI step finds the entity
        // from it.
        if (order() == ThrallOrder.ATTACK && orderTarget == null) {
            setOrderRaw(resumeOrder);
        }
        // Slots missing from the saved list keep what the pack already holds.
        ContainerHelper.loadAllItems(tag.getCompound("Pack"), pack.getItems(), registryAccess());
    }
}
