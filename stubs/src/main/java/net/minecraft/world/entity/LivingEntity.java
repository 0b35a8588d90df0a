// Stand-in for Minecraft's LivingEntity: health, attributes, effects, equipment, damage and death.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.ArmorHurtEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** What each slot held when its attribute modifiers were last applied. */
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final net.minecraft.world.damagesource.CombatTracker combatTracker =
            new net.minecraft.world.damagesource.CombatTracker(this);
    private float health;
    private final java.util.ArrayDeque<DamageContainer> damageContainers = new java.util.ArrayDeque<>();
    private float absorptionAmount;
    private boolean effectsDirty;

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public float attackAnim;
    public float oAttackAnim;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    protected int lerpSteps;
    protected double lerpX;
    protected double lerpY;
    protected double lerpZ;
    protected double lerpYRot;
    protected double lerpXRot;
    protected double lerpYHeadRot;
    protected int lerpHeadSteps;
    protected int noJumpDelay;
    protected int noActionTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    protected float animStep;
    protected float animStepO;
    protected float run;
    protected float oRun;
    protected boolean dead;
    protected int lastHurtByPlayerTime;
    @Nullable
    protected Player lastHurtByPlayer;
    protected float lastHurt;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private float speed;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    @Nullable
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    @Nullable
    private InteractionHand usedItemHand;
    @Nullable
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
        this.blocksBuilding = true;
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE)
                .add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.OXYGEN_BONUS)
                .add(Attributes.BURNING_TIME)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)
                .add(Attributes.WATER_MOVEMENT_EFFICIENCY)
                .add(Attributes.MOVEMENT_EFFICIENCY)
                .add(Attributes.ATTACK_KNOCKBACK);
    }

    /**
     * Health and the other state here are plain fields, not synched entity data as in Minecraft.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // ----- attributes and health -----

    public AttributeMap getAttributes() { return attributes; }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Mth.clamp(health, 0.0F, getMaxHealth()); }

    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public float getAbsorptionAmount() { return absorptionAmount; }

    public void setAbsorptionAmount(float amount) {
        this.absorptionAmount = Mth.clamp(amount, 0.0F, getMaxAbsorption());
    }

    public float getMaxAbsorption() { return (float) getAttributeValue(Attributes.MAX_ABSORPTION); }

    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }

    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }

    public float getAgeScale() { return isBaby() ? 0.5F : 1.0F; }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        if (pose == Pose.SLEEPING) return EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F);
        return getDefaultDimensions(pose).scale(getScale());
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions().scale(getAgeScale()); }

    public boolean isBaby() { return false; }

    public void heal(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        amount = event.getAmount();
        if (amount <= 0.0F) return;
        float h = getHealth();
        if (h > 0.0F) setHealth(h + amount);
    }

    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator() && !onClimbable(); }

    @Override
    protected double getDefaultGravity() { return getAttributeValue(Attributes.GRAVITY); }

    @Override
    public int getMaxFallDistance() { return (int) getAttributeValue(Attributes.SAFE_FALL_DISTANCE); }

    // ----- damage and death -----

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) return false;
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE)
                && hasEffect(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE)) {
            return false;
        }
        noActionTime = 0;
        DamageContainer container = new DamageContainer(source, amount);
        damageContainers.push(container);
        try {
            if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
            amount = container.getNewDamage();
            if (amount < 0.0F) amount = 0.0F;
            // Unlike Minecraft, this stub neither wakes a sleeper, checks shield blocking,
            // multiplies freezing damage nor cuts falling-block damage through a helmet.
            boolean hurtAgain = false;
            if (invulnerableTime > 10 && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_COOLDOWN)) {
                if (amount <= lastHurt) return false;
                actuallyHurt(source, amount - lastHurt);
                lastHurt = amount;
                hurtAgain = true;
            } else {
                lastHurt = amount;
                invulnerableTime = container.getPostAttackInvulnerabilityTicks();
                actuallyHurt(source, amount);
                hurtDuration = 10;
                hurtTime = hurtDuration;
            }
            Entity attacker = source.getEntity();
            if (attacker instanceof LivingEntity living && attacker != this) {
                setLastHurtByMob(living);
                if (attacker instanceof Player player) {
                    lastHurtByPlayerTime = 100;
                    lastHurtByPlayer = player;
                }
            }
            if (!hurtAgain) {
                // Plays no hurt sound and broadcasts no damage event to clients here, unlike
                // Minecraft.
                markHurt();
                Entity direct = source.getDirectEntity();
                if (direct != null && !source.is(net.minecraft.tags.DamageTypeTags.NO_KNOCKBACK)) {
                    double dx = direct.getX() - getX();
                    double dz = direct.getZ() - getZ();
                    while (dx * dx + dz * dz < 1.0E-4) {
                        dx = (random.nextDouble() - random.nextDouble()) * 0.01;
                        dz = (random.nextDouble() - random.nextDouble()) * 0.01;
                    }
                    knockback(0.4, dx, dz);
                }
            }
            this.lastDamageSource = source;
            this.lastDamageStamp = level().getGameTime();
            gameEvent(net.minecraft.world.level.gameevent.GameEvent.ENTITY_DAMAGE, source.getEntity());
            // Dies at once; Minecraft first lets a totem of undying in either hand save the
            // entity.
            if (isDeadOrDying()) die(source);
            return true;
        } finally {
            damageContainers.pop();
        }
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        DamageContainer container = damageContainers.isEmpty() ? new DamageContainer(source, amount) : damageContainers.peek();
        container.setNewDamage(amount);
        float afterArmor = getDamageAfterArmorAbsorb(source, amount);
        container.reduce(DamageContainer.Reduction.ARMOR, amount - afterArmor);
        float before = container.getNewDamage();
        float afterEffects = getDamageAfterMagicAbsorb(source, before);
        container.reduce(DamageContainer.Reduction.MOB_EFFECTS, before - afterEffects);
        float absorbed = Math.min(getAbsorptionAmount(), container.getNewDamage());
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        container.reduce(DamageContainer.Reduction.ABSORPTION, absorbed);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        float dealt = container.getNewDamage();
        if (dealt > 0.0F) {
            combatTracker.recordDamage(source, dealt);
            setHealth(getHealth() - dealt);
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR)) return amount;
        hurtArmor(source, amount);
        float armor = getArmorValue();
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float f = 2.0F + toughness / 4.0F;
        float reduced = Mth.clamp(armor - amount / f, armor * 0.2F, 20.0F);
        // Minecraft also lets weapon enchantments such as Breach change how well armour works;
        // this stub does not.
        return amount * (1.0F - reduced / 25.0F);
    }

    /** Wears each worn armour piece by a quarter of the damage (at least 1), as the armour hurt event leaves it. */
    protected void hurtArmor(DamageSource source, float amount) {
        if (amount <= 0.0F) return;
        Map<EquipmentSlot, ArmorHurtEvent.ArmorEntry> armor = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (slot.isArmor() && stack.getItem() instanceof net.minecraft.world.item.ArmorItem) {
                armor.put(slot, new ArmorHurtEvent.ArmorEntry(stack, Math.max(1.0F, amount / 4.0F)));
            }
        }
        if (armor.isEmpty() || NeoForge.EVENT_BUS.post(new ArmorHurtEvent(armor, this)).isCanceled()) return;
        armor.forEach((slot, entry) -> entry.armorItemStack.hurtAndBreak((int) entry.newDamage, this, slot));
    }

    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_EFFECTS)) return amount;
        MobEffectInstance resistance = getEffect(net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_RESISTANCE)) {
            int level = (resistance.getAmplifier() + 1) * 5;
            amount = Math.max(amount * (25 - level) / 25.0F, 0.0F);
        }
        // Armour enchantments such as Protection reduce nothing here; Minecraft applies them after
        // Resistance.
        return amount;
    }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        this.hasImpulse = true;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                motion.z / 2.0 - push.z);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (onLivingDeath(this, source)) return;
        Entity killer = source.getEntity();
        this.dead = true;
        // Credits the damage source's entity; Minecraft credits getKillCredit(), the last player
        // or mob that hurt this entity.
        if (killer instanceof LivingEntity living && level() instanceof ServerLevel) living.awardKillScore(this, 0, source);
        if (level() instanceof ServerLevel serverLevel) {
            dropAllDeathLoot(serverLevel, source);
        }
        setPose(Pose.DYING);
        gameEvent(net.minecraft.world.level.gameevent.GameEvent.ENTITY_DIE, killer);
        level().broadcastEntityEvent(this, EntityEvent.DEATH);
    }

    public void awardKillScore(Entity killed, int score, DamageSource source) {
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        boolean recentlyHit = lastHurtByPlayerTime > 0;
        List<ItemEntity> drops = new ArrayList<>();
        java.util.Collection<ItemEntity> previous = captureDrops(drops);
        if (shouldDropLoot() && level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DOMOBLOOT)) {
            dropFromLootTable(source, recentlyHit);
            dropCustomDeathLoot(level, source, recentlyHit);
        }
        dropEquipment();
        dropExperience(source.getEntity());
        captureDrops(previous);
        if (!onLivingDrops(this, source, drops, recentlyHit)) {
            for (ItemEntity item : drops) level.addFreshEntity(item);
        }
    }

    /** Rolls this entity's loot table (from the server's loaded tables) and drops what it gives. */
    protected void dropFromLootTable(DamageSource source, boolean recentlyHit) {
        if (!(level() instanceof ServerLevel serverLevel) || serverLevel.getServer() == null) return;
        net.minecraft.world.level.storage.loot.LootTable table =
                serverLevel.getServer().reloadableRegistries().getLootTable(getLootTable());
        net.minecraft.world.level.storage.loot.LootParams.Builder params =
                new net.minecraft.world.level.storage.loot.LootParams.Builder(serverLevel)
                        .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, this)
                        .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, position())
                        .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.DAMAGE_SOURCE, source)
                        .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ATTACKING_ENTITY,
                                source.getEntity())
                        .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.DIRECT_ATTACKING_ENTITY,
                                source.getDirectEntity());
        if (recentlyHit && lastHurtByPlayer != null) {
            params = params.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.LAST_DAMAGE_PLAYER,
                    lastHurtByPlayer).withLuck(lastHurtByPlayer.getLuck());
        }
        table.getRandomItems(params.create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY),
                stack -> spawnAtLocation(stack));
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected void dropEquipment() {
    }

    protected void dropExperience(@Nullable Entity attacker) {
        // Unlike Minecraft, experience here drops even with the doMobLoot game rule off.
        if (level() instanceof ServerLevel serverLevel && !wasExperienceConsumed()
                && (isAlwaysExperienceDropper() || lastHurtByPlayerTime > 0 && shouldDropExperience())) {
            int xp = net.neoforged.neoforge.event.EventHooks.getExperienceDrop(this, lastHurtByPlayer,
                    getExperienceReward(serverLevel, attacker));
            if (xp > 0) ExperienceOrb.award(serverLevel, position(), xp);
        }
    }

    public int getExperienceReward(ServerLevel level, @Nullable Entity attacker) {
        // Minecraft passes the base reward through the attacker's enchantments; this stub returns
        // it unchanged.
        return getBaseExperienceReward();
    }

    protected int getBaseExperienceReward() { return 0; }

    protected boolean isAlwaysExperienceDropper() { return false; }

    public boolean shouldDropExperience() { return !isBaby(); }

    protected boolean shouldDropLoot() { return !isBaby(); }

    public boolean wasExperienceConsumed() { return false; }

    protected void tickDeath() {
        this.deathTime++;
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        float[] adjusted = onLivingFall(this, fallDistance, multiplier);
        if (adjusted == null) return false;
        int damage = calculateFallDamage(adjusted[0], adjusted[1]);
        if (damage > 0) {
            // No fall sounds play here, unlike Minecraft.
            hurt(source, damage);
            return true;
        }
        return false;
    }

    protected int calculateFallDamage(float fallDistance, float multiplier) {
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        // Entity types tagged as fall-damage immune are not exempted here, unlike Minecraft.
        return Mth.ceil((fallDistance - safe) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
    }

    @Nullable
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtByPlayer(@Nullable Player player) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerTime = tickCount;
    }

    @Nullable
    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) this.lastHurtMob = living;
        this.lastHurtMobTimestamp = tickCount;
    }

    @Nullable
    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    @Nullable
    public DamageSource getLastDamageSource() {
        if (level().getGameTime() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player player && level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL)
                && target.canBeSeenAsEnemy();
    }

    public boolean canAttack(LivingEntity target, TargetingConditions conditions) {
        return conditions.test(this, target);
    }

    public boolean canAttackType(EntityType<?> type) { return true; }

    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }

    /** How visible this entity is to a looker (invisibility lowers it); listeners may change it. */
    public double getVisibilityPercent(@Nullable Entity looker) {
        // Only invisibility counts here; Minecraft also lowers visibility for sneaking, scales
        // invisibility by the armour worn, and halves it when the entity wears the mob head
        // matching the looker.
        double visibility = isInvisible() ? 0.7 : 1.0;
        net.neoforged.neoforge.event.entity.living.LivingEvent.LivingVisibilityEvent event =
                new net.neoforged.neoforge.event.entity.living.LivingEvent.LivingVisibilityEvent(this, looker, visibility);
        NeoForge.EVENT_BUS.post(event);
        return Math.max(0.0, event.getVisibilityModifier());
    }

    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }

    public boolean attackable() { return true; }

    public boolean isAffectedByPotions() { return !isDeadOrDying(); }

    public boolean canBreatheUnderwater() { return false; }

    public boolean doHurtTarget(Entity target) {
        setLastHurtMob(target);
        return false;
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    // ----- effects -----

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public final boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectEvent.Applicable applicable = new MobEffectEvent.Applicable(this, effect, source);
        NeoForge.EVENT_BUS.post(applicable);
        // Unlike Minecraft, canBeAffected is not asked before adding; only forceAddEffect checks
        // it.
        if (!applicable.getApplicationResult()) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (!onMobEffectAdded(this, old, effect, source)) return false;
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            onEffectAdded(effect, source);
            return true;
        }
        if (old.update(effect)) {
            onEffectUpdated(old, true, source);
            return true;
        }
        return false;
    }

    public void forceAddEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (!canBeAffected(effect)) return;
        MobEffectInstance old = activeEffects.put(effect.getEffect(), effect);
        if (old == null) onEffectAdded(effect, source);
        else onEffectUpdated(effect, true, source);
    }

    public boolean canBeAffected(MobEffectInstance effect) { return true; }

    @Nullable
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) { return activeEffects.remove(effect); }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance instance = activeEffects.get(effect);
        if (instance == null || onMobEffectRemove(this, instance)) return false;
        activeEffects.remove(effect);
        onEffectRemoved(instance);
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = false;
        for (Holder<MobEffect> effect : List.copyOf(activeEffects.keySet())) {
            any |= removeEffect(effect);
        }
        return any;
    }

    protected void onEffectAdded(MobEffectInstance effect, @Nullable Entity source) {
        this.effectsDirty = true;
        if (!level().isClientSide()) {
            effect.getEffect().value().addAttributeModifiers(getAttributes(), effect.getAmplifier());
            effect.getEffect().value().onEffectAdded(this, effect.getAmplifier());
            effect.getEffect().value().onEffectStarted(this, effect.getAmplifier());
        }
    }

    protected void onEffectUpdated(MobEffectInstance effect, boolean reapply, @Nullable Entity source) {
        this.effectsDirty = true;
        if (reapply && !level().isClientSide()) {
            MobEffect value = effect.getEffect().value();
            value.removeAttributeModifiers(getAttributes());
            value.addAttributeModifiers(getAttributes(), effect.getAmplifier());
        }
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        this.effectsDirty = true;
        if (!level().isClientSide()) {
            effect.getEffect().value().removeAttributeModifiers(getAttributes());
        }
    }

    protected void tickEffects() {
        // No effect particles are spawned here, unlike Minecraft.
        List<MobEffectInstance> expired = new ArrayList<>();
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            if (activeEffects.get(instance.getEffect()) != instance) continue;
            if (!instance.tick(this, () -> onEffectUpdated(instance, true, null))) {
                if (!level().isClientSide()) expired.add(instance);
            }
        }
        for (MobEffectInstance instance : expired) {
            if (activeEffects.get(instance.getEffect()) != instance) continue;
            if (!onMobEffectExpired(this, instance)) {
                activeEffects.remove(instance.getEffect());
                onEffectRemoved(instance);
            }
        }
        if (effectsDirty) {
            effectsDirty = false;
            setInvisible(hasEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY));
        }
    }

    @Override
    public boolean isCurrentlyGlowing() {
        return super.isCurrentlyGlowing() || hasEffect(net.minecraft.world.effect.MobEffects.GLOWING);
    }

    // ----- equipment and hands -----

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    /**
     * Minecraft declares this and setItemSlot abstract, leaving storage to subclasses; this stub
     * keeps every slot in one map.
     */
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        ItemStack stack = equipment.get(slot);
        return stack == null ? ItemStack.EMPTY : stack;
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = getItemBySlot(slot);
        equipment.put(slot, stack);
        onEquipItem(slot, old, stack);
    }

    protected void onEquipItem(EquipmentSlot slot, ItemStack oldItem, ItemStack newItem) {
        if (!ItemStack.matches(oldItem, newItem) && !level().isClientSide()) {
            if (slot.isArmor() && !isSpectator()) gameEvent(newItem.isEmpty() ? net.minecraft.world.level.gameevent.GameEvent.UNEQUIP : net.minecraft.world.level.gameevent.GameEvent.EQUIP);
            // Posted on every changing set here; NeoForge posts it from its per-tick comparison of
            // slots instead.
            onLivingEquipmentChange(this, slot, oldItem, newItem);
        }
    }

    /** Each tick, swaps the attribute modifiers of a slot whose item changed for those of its new item. */
    private void applyEquipmentModifiers() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack was = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(was, now)) continue;
            was.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.removeModifier(modifier);
            });
            now.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) {
                    instance.removeModifier(modifier.id());
                    instance.addTransientModifier(modifier);
                }
            });
            lastEquipment.put(slot, now.copy());
        }
    }

    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    public Iterable<ItemStack> getHandSlots() {
        return List.of(getMainHandItem(), getOffhandItem());
    }

    public Iterable<ItemStack> getAllSlots() {
        List<ItemStack> all = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) all.add(getItemBySlot(slot));
        return all;
    }

    public boolean hasItemInSlot(EquipmentSlot slot) { return !getItemBySlot(slot).isEmpty(); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(getSlotForHand(hand)); }

    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(getSlotForHand(hand), stack); }

    public boolean isHolding(Item item) { return isHolding(stack -> stack.is(item)); }

    public boolean isHolding(Predicate<ItemStack> predicate) {
        return predicate.test(getMainHandItem()) || predicate.test(getOffhandItem());
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        net.minecraft.world.item.Equipable equipable = net.minecraft.world.item.Equipable.get(stack);
        return equipable != null ? equipable.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    /**
     * Always RIGHT here; Minecraft leaves the main arm to subclasses.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    @Override
    @Nullable
    public ItemStack getWeaponItem() { return getMainHandItem(); }

    public void swing(InteractionHand hand) { swing(hand, false); }

    public void swing(InteractionHand hand, boolean updateSelf) {
        // No animation packet is sent and updateSelf is ignored; this 3 and the 6 in
        // updateSwingTime stay fixed, whereas Minecraft derives both from getCurrentSwingDuration,
        // which Haste shortens and Mining Fatigue lengthens.
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            this.swingTime = -1;
            this.swinging = true;
            this.swingingArm = hand;
        }
    }

    public float getAttackAnim(float partialTick) {
        float d = attackAnim - oAttackAnim;
        if (d < 0.0F) d++;
        return oAttackAnim + d * partialTick;
    }

    public int getCurrentSwingDuration() { return 6; }

    /** Tries to put this entity on the ground below a point; stays put and answers false if there is no room. */
    public boolean randomTeleport(double x, double y, double z, boolean broadcast) {
        double oldX = getX();
        double oldY = getY();
        double oldZ = getZ();
        // Unlike Minecraft, this does not first check that the chunk is loaded, and it lands on
        // the block's whole Y instead of keeping the fraction of the given y.
        BlockPos pos = BlockPos.containing(x, y, z);
        boolean found = false;
        while (!found && pos.getY() > level().getMinBuildHeight()) {
            BlockPos below = pos.below();
            if (!level().getBlockState(below).getCollisionShape(level(), below).isEmpty()) found = true;
            else pos = below;
        }
        if (!found) return false;
        teleportTo(x, pos.getY(), z);
        if (!level().noBlockCollision(this, getBoundingBox()) || level().containsAnyLiquid(getBoundingBox())) {
            teleportTo(oldX, oldY, oldZ);
            return false;
        }
        if (this instanceof PathfinderMob mob) mob.getNavigation().stop();
        if (broadcast) level().gameEvent(net.minecraft.world.level.gameevent.GameEvent.TELEPORT, position(), net.minecraft.world.level.gameevent.GameEvent.Context.of(this));
        return true;
    }

    protected void updateSwingTime() {
        if (swinging) {
            swingTime++;
            if (swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = swingTime / 6.0F;
    }

    public boolean isUsingItem() { return usedItemHand != null && !useItem.isEmpty(); }

    public InteractionHand getUsedItemHand() { return usedItemHand == null ? InteractionHand.MAIN_HAND : usedItemHand; }

    public ItemStack getUseItem() { return useItem; }

    public int getUseItemRemainingTicks() { return useItemRemaining; }

    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start start =
                new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this));
        if (NeoForge.EVENT_BUS.post(start).isCanceled()) return;
        this.useItem = stack;
        this.useItemRemaining = start.getDuration();
        this.usedItemHand = hand;
        if (!level().isClientSide()) gameEvent(net.minecraft.world.level.gameevent.GameEvent.ITEM_INTERACT_START);
    }

    public void stopUsingItem() {
        if (!useItem.isEmpty()) useItem.getItem().onStopUsing(useItem, this, useItemRemaining);
        if (!useItem.isEmpty() && !level().isClientSide()) gameEvent(net.minecraft.world.level.gameevent.GameEvent.ITEM_INTERACT_FINISH);
        this.useItem = ItemStack.EMPTY;
        this.useItemRemaining = 0;
        this.usedItemHand = null;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty() && !NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Stop(this, useItem,
                getUseItemRemainingTicks())).isCanceled()) {
            useItem.releaseUsing(level(), this, getUseItemRemainingTicks());
        }
        stopUsingItem();
    }

    protected void completeUsingItem() {
        if (isUsingItem()) {
            InteractionHand hand = getUsedItemHand();
            ItemStack used = useItem.copy();
            // Minecraft also shows item-use particles and sound here and releases the item if the
            // hand no longer holds it; this stub does neither.
            ItemStack result = useItem.finishUsingItem(level(), this);
            net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish finish =
                    new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, used, getUseItemRemainingTicks(), result);
            NeoForge.EVENT_BUS.post(finish);
            result = finish.getResultStack();
            if (result != useItem) setItemInHand(hand, result);
            stopUsingItem();
        }
    }

    protected void updatingUsingItem() {
        if (isUsingItem()) {
            if (ItemStack.isSameItem(getItemInHand(getUsedItemHand()), useItem)) {
                net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Tick tick =
                        new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining);
                if (NeoForge.EVENT_BUS.post(tick).isCanceled()) {
                    stopUsingItem();
                    return;
                }
                useItemRemaining = tick.getDuration();
                useItem.onUseTick(level(), this, useItemRemaining);
                // Completes even items meant to act on release; Minecraft waits for those, and
                // refreshes useItem from the hand each tick, which this stub does not.
                if (--useItemRemaining == 0 && !level().isClientSide()) completeUsingItem();
            } else {
                stopUsingItem();
            }
        }
    }

    /**
     * Always false here; Minecraft answers true while a shield is raised past its warm-up.
     */
    public boolean isBlocking() { return false; }

    public boolean isDamageSourceBlocked(DamageSource source) { return isBlocking(); }

    public ItemStack eat(Level level, ItemStack stack, net.minecraft.world.food.FoodProperties food) {
        for (net.minecraft.world.food.FoodProperties.PossibleEffect effect : food.effects()) {
            if (random.nextFloat() < effect.probability()) addEffect(effect.effect());
        }
        // No eating sound here, unlike Minecraft.
        gameEvent(net.minecraft.world.level.gameevent.GameEvent.EAT);
        stack.consume(1, this);
        return stack;
    }

    public ItemStack eat(Level level, ItemStack stack) {
        net.minecraft.world.food.FoodProperties food = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        return food != null ? eat(level, stack, food) : stack;
    }

    public boolean isInvertedHealAndHarm() { return false; }

    public ItemStack getProjectile(ItemStack weapon) { return ItemStack.EMPTY; }

    /**
     * Empty here; Minecraft broadcasts the break sound and particles.
     */
    public void onEquippedItemBroken(Item item, EquipmentSlot slot) {
    }

    public boolean canUseSlot(EquipmentSlot slot) { return true; }

    public List<Pose> getDismountPoses() { return List.of(Pose.STANDING); }

    public float getSwimAmount(float partialTick) { return isVisuallySwimming() ? 1.0F : 0.0F; }

    public int getFallFlyingTicks() { return 0; }

    public boolean canDrownInFluidType(net.neoforged.neoforge.fluids.FluidType type) { return !canBreatheUnderwater(); }

    /** Whether this entity stands on the surface of the fluid instead of sinking into it (Entity's collision asks). */
    public boolean canStandOnFluid(net.minecraft.world.level.material.FluidState fluid) { return false; }

    public AABB getHitbox() { return getBoundingBox(); }

    public net.minecraft.world.damagesource.CombatTracker getCombatTracker() { return combatTracker; }

    /**
     * Sends no pickup animation to clients in this stub, unlike Minecraft.
     */
    public void take(Entity entity, int count) {
    }

    public net.minecraft.world.entity.ai.Brain<?> getBrain() {
        if (brain == null) brain = new net.minecraft.world.entity.ai.Brain<>();
        return brain;
    }

    @Nullable
    private net.minecraft.world.entity.ai.Brain<?> brain;

    public ResourceKey<LootTable> getLootTable() { return getType().getDefaultLootTable(); }

    public long getLootTableSeed() { return 0L; }

    // ----- movement and ticking -----

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    @Override
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }

    @Override
    public float getVisualRotationYInDegrees() { return yBodyRot; }

    @Override
    public float maxUpStep() {
        float step = getAttributes().hasAttribute(Attributes.STEP_HEIGHT) ? (float) getAttributeValue(Attributes.STEP_HEIGHT) : 0.6F;
        return getControllingPassenger() instanceof Player ? Math.max(step, 1.0F) : step;
    }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    /**
     * Leaves out the block's jump factor (honey) and Jump Boost, which Minecraft adds.
     */
    protected float getJumpPower() { return (float) getAttributeValue(Attributes.JUMP_STRENGTH); }

    public void jumpFromGround() {
        float power = getJumpPower();
        if (power <= 1.0E-5F) return;
        Vec3 d = getDeltaMovement();
        setDeltaMovement(d.x, Math.max(power, d.y), d.z);
        if (isSprinting()) {
            float yaw = getYRot() * ((float) Math.PI / 180F);
            addDeltaMovement(new Vec3(-Mth.sin(yaw) * 0.2, 0.0, Mth.cos(yaw) * 0.2));
        }
        this.hasImpulse = true;
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEvent.LivingJumpEvent(this));
    }

    /**
     * Always false here, so ladders and vines never catch this entity; Minecraft checks the
     * climbable block tag.
     */
    public boolean onClimbable() { return false; }

    public boolean isFallFlying() { return false; }

    public boolean isSleeping() { return sleepingPos != null; }

    public java.util.Optional<BlockPos> getSleepingPos() { return java.util.Optional.ofNullable(sleepingPos); }

    public void setSleepingPos(BlockPos pos) { this.sleepingPos = pos; }

    public void clearSleepingPos() { this.sleepingPos = null; }

    public void startSleeping(BlockPos pos) {
        if (isPassenger()) stopRiding();
        // Does not mark the bed occupied, unlike Minecraft.
        setSleepingPos(pos);
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
    }

    public void stopSleeping() {
        // Does not free the bed or set the entity beside it, unlike Minecraft.
        clearSleepingPos();
        setPose(Pose.STANDING);
    }

    protected boolean isImmobile() { return isDeadOrDying(); }

    public boolean isSensitiveToWater() { return false; }

    protected float getSoundVolume() { return 1.0F; }

    public float getVoicePitch() {
        return isBaby() ? (random.nextFloat() - random.nextFloat()) * 0.2F + 1.5F
                : (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F;
    }

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) { return null; }

    @Nullable
    protected SoundEvent getDeathSound() { return null; }

    @Override
    public void baseTick() {
        this.oAttackAnim = attackAnim;
        super.baseTick();
        if (isAlive() && !level().isClientSide() && isInWall()) hurt(damageSources().inWall(), 1.0F);
        if (isAlive() && !level().isClientSide()) {
            net.neoforged.neoforge.fluids.FluidType eyeFluid =
                    level().getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).getFluidType();
            boolean canBreathe = !eyeFluid.canDrownIn() || !canDrownInFluidType(eyeFluid)
                    || hasEffect(net.minecraft.world.effect.MobEffects.WATER_BREATHING)
                    || this instanceof Player player && player.getAbilities().invulnerable;
            net.neoforged.neoforge.event.entity.living.LivingBreatheEvent breathe =
                    new net.neoforged.neoforge.event.entity.living.LivingBreatheEvent(this, canBreathe, 1, 4);
            NeoForge.EVENT_BUS.post(breathe);
            if (!breathe.canBreathe()) {
                setAirSupply(getAirSupply() - breathe.getConsumeAirAmount());
                if (getAirSupply() <= -20) {
                    setAirSupply(0);
                    hurt(damageSources().drown(), 2.0F);
                }
            } else if (getAirSupply() < getMaxAirSupply()) {
                setAirSupply(Math.min(getAirSupply() + breathe.getRefillAirAmount(), getMaxAirSupply()));
            }
        }
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying()) tickDeath();
        if (lastHurtByPlayerTime > 0) lastHurtByPlayerTime--;
        else lastHurtByPlayer = null;
        if (lastHurtMob != null && !lastHurtMob.isAlive()) lastHurtMob = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) {
            setLastHurtByMob(null);
        }
        tickEffects();
        combatTracker.recheckStatus();
        this.animStepO = animStep;
        this.yBodyRotO = yBodyRot;
        this.yHeadRotO = yHeadRot;
        this.yRotO = getYRot();
        this.xRotO = getXRot();
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) applyEquipmentModifiers();
        updatingUsingItem();
        updateSwingTime();
        if (!isRemoved()) aiStep();
        double dx = getX() - xo;
        double dz = getZ() - zo;
        float dist = (float) (dx * dx + dz * dz);
        float target = yBodyRot;
        if (dist > 0.0025000002F) target = (float) Mth.atan2(dz, dx) * (180F / (float) Math.PI) - 90.0F;
        if (attackAnim > 0.0F) target = getYRot();
        this.animStep += tickHeadTurn(target, (float) Math.sqrt(dist) * 3.0F);
        while (getYRot() - yRotO < -180.0F) yRotO -= 360.0F;
        while (getYRot() - yRotO >= 180.0F) yRotO += 360.0F;
        while (yBodyRot - yBodyRotO < -180.0F) yBodyRotO -= 360.0F;
        while (yBodyRot - yBodyRotO >= 180.0F) yBodyRotO += 360.0F;
        while (yHeadRot - yHeadRotO < -180.0F) yHeadRotO -= 360.0F;
        while (yHeadRot - yHeadRotO >= 180.0F) yHeadRotO += 360.0F;
    }

    protected float tickHeadTurn(float yRot, float animStep) {
        float d = Mth.wrapDegrees(yRot - yBodyRot);
        this.yBodyRot += d * 0.3F;
        float head = Mth.wrapDegrees(getYRot() - yBodyRot);
        float limit = 50.0F;
        if (Math.abs(head) > limit) yBodyRot += head - Math.signum(head) * limit;
        // Minecraft also negates animStep when the head is turned 90 degrees or more from the
        // body; this stub does not.
        return animStep;
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpYRot = yRot;
        this.lerpXRot = xRot;
        this.lerpSteps = steps;
    }

    @Override
    public void lerpHeadTo(float yaw, int steps) {
        this.lerpYHeadRot = yaw;
        this.lerpHeadSteps = steps;
    }

    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        if (lerpSteps > 0) {
            double x = getX() + (lerpX - getX()) / lerpSteps;
            double y = getY() + (lerpY - getY()) / lerpSteps;
            double z = getZ() + (lerpZ - getZ()) / lerpSteps;
            setYRot(getYRot() + (float) Mth.wrapDegrees(lerpYRot - getYRot()) / lerpSteps);
            setXRot(getXRot() + (float) (lerpXRot - getXRot()) / lerpSteps);
            lerpSteps--;
            setPos(x, y, z);
        }
        if (lerpHeadSteps > 0) {
            yHeadRot += (float) Mth.wrapDegrees(lerpYHeadRot - yHeadRot) / lerpHeadSteps;
            lerpHeadSteps--;
        }
        Vec3 d = getDeltaMovement();
        double x = Math.abs(d.x) < 0.003 ? 0.0 : d.x;
        double y = Math.abs(d.y) < 0.003 ? 0.0 : d.y;
        double z = Math.abs(d.z) < 0.003 ? 0.0 : d.z;
        setDeltaMovement(x, y, z);
        if (isImmobile()) {
            this.jumping = false;
            this.xxa = 0.0F;
            this.zza = 0.0F;
        } else if (!level().isClientSide()) {
            serverAiStep();
        }
        // Unlike Minecraft, noJumpDelay is not reset when not jumping, and liquid jumps ignore
        // fluid height and lava.
        if (jumping && onGround() && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        } else if (jumping && isInWater()) {
            setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
        }
        this.xxa *= 0.98F;
        this.zza *= 0.98F;
        Vec3 input = new Vec3(xxa, yya, zza);
        if (isAlive()) {
            if (getControllingPassenger() instanceof Player rider) {
                Vec3 ridden = getRiddenInput(rider, input);
                tickRidden(rider, ridden);
                setSpeed(getRiddenSpeed(rider));
                travel(ridden);
            } else {
                travel(input);
            }
        }
        pushEntities();
    }

    protected void serverAiStep() {
    }

    protected void tickRidden(Player rider, Vec3 input) {
    }

    protected Vec3 getRiddenInput(Player rider, Vec3 input) {
        return new Vec3(rider.xxa, rider.yya, rider.zza);
    }

    protected float getRiddenSpeed(Player rider) { return getSpeed(); }

    public void travel(Vec3 input) {
        // Water movement here ignores Depth Strider, Dolphin's Grace and sprint-swimming, unlike
        // Minecraft.
        if (isInWater()) {
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.8).add(0.0, -getGravity() / 4.0, 0.0));
            return;
        }
        // Ground slipperiness is fixed at 0.6 here, so ice and slime act like any block; Minecraft
        // reads the friction of the block below and handles lava, Levitation, Slow Falling and
        // elytra, which this stub does not.
        float friction = onGround() ? 0.6F * 0.91F : 0.91F;
        float moveSpeed = onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : getFlyingSpeed();
        moveRelative(moveSpeed, input);
        if (onClimbable()) {
            resetFallDistance();
            Vec3 c = getDeltaMovement();
            setDeltaMovement(Mth.clamp(c.x, -0.15, 0.15), Math.max(c.y, -0.15), Mth.clamp(c.z, -0.15, 0.15));
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 d = getDeltaMovement();
        if ((horizontalCollision || jumping) && onClimbable()) d = new Vec3(d.x, 0.2, d.z);
        double dy = d.y;
        if (!isNoGravity()) dy -= getGravity();
        setDeltaMovement(d.x * friction, dy * 0.98, d.z * friction);
        calculateEntityAnimation(false);
    }

    /**
     * Fixed here; Minecraft uses a tenth of getSpeed() while a player rides.
     */
    protected float getFlyingSpeed() { return 0.02F; }

    public void calculateEntityAnimation(boolean includeHeight) {
        float dx = (float) (getX() - xo);
        float dy = includeHeight ? (float) (getY() - yo) : 0.0F;
        float dz = (float) (getZ() - zo);
        float dist = Math.min(Mth.sqrt(dx * dx + dy * dy + dz * dz) * 4.0F, 1.0F);
        walkAnimation.update(dist, 0.4F);
    }

    protected void pushEntities() {
        // Unlike Minecraft, clients push nothing and the maxEntityCramming game rule deals no
        // damage.
        if (level().isClientSide()) return;
        List<Entity> others = level().getEntities(this, getBoundingBox(), e -> e.isPushable() && !e.isSpectator());
        for (Entity other : others) doPush(other);
    }

    protected void doPush(Entity entity) { entity.push(this); }

    // ----- saving -----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Unlike Minecraft, the sleeping position, brain and hurt-by timestamp are not saved.
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            net.minecraft.nbt.ListTag effects = new net.minecraft.nbt.ListTag();
            for (MobEffectInstance effect : activeEffects.values()) effects.add(effect.save());
            tag.put("active_effects", effects);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("attributes")) attributes.load(tag.getList("attributes", 10));
        if (tag.contains("AbsorptionAmount")) setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        this.hurtTime = tag.getShort("HurtTime");
        this.deathTime = tag.getShort("DeathTime");
        if (tag.contains("active_effects")) {
            net.minecraft.nbt.ListTag effects = tag.getList("active_effects", 10);
            for (int i = 0; i < effects.size(); i++) {
                MobEffectInstance effect = MobEffectInstance.load(effects.getCompound(i));
                if (effect != null) activeEffects.put(effect.getEffect(), effect);
            }
            effectsDirty = true;
        }
    }

    // ----- NeoForge event posts (the places where the loader posts its living events) -----

    /** True when a listener cancels the death. */
    private static boolean onLivingDeath(LivingEntity entity, DamageSource source) {
        return NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source)).isCanceled();
    }

    /** True when a listener cancels the drops. */
    private static boolean onLivingDrops(LivingEntity entity, DamageSource source, List<ItemEntity> drops,
                                         boolean recentlyHit) {
        return NeoForge.EVENT_BUS.post(new LivingDropsEvent(entity, source, drops, recentlyHit)).isCanceled();
    }

    /** The adjusted distance and multiplier, or null when a listener cancels the fall. */
    @Nullable
    private static float[] onLivingFall(LivingEntity entity, float distance, float multiplier) {
        LivingFallEvent event = new LivingFallEvent(entity, distance, multiplier);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return null;
        return new float[] {event.getDistance(), event.getDamageMultiplier()};
    }

    private static boolean onMobEffectAdded(LivingEntity entity, @Nullable MobEffectInstance old,
                                            MobEffectInstance effect, @Nullable Entity source) {
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(entity, old, effect, source));
        return true;
    }

    /** True when a listener cancels the removal. */
    private static boolean onMobEffectRemove(LivingEntity entity, MobEffectInstance effect) {
        return NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(entity, effect)).isCanceled();
    }

    /** True when a listener keeps the effect (the expiry event cannot be cancelled). */
    private static boolean onMobEffectExpired(LivingEntity entity, MobEffectInstance effect) {
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(entity, effect));
        return false;
    }

    private static void onLivingEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack from, ItemStack to) {
        NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(entity, slot, from, to));
    }
}
