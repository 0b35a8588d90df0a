// Stand-in for Minecraft's Player: inventory, abilities, food, experience, cooldowns and the player's name.
package net.minecraft.world.entity.player;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    protected static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION =
            SynchedEntityData.defineId(Player.class, EntityDataSerializers.BYTE);
    protected static final EntityDataAccessor<Byte> DATA_PLAYER_MAIN_HAND =
            SynchedEntityData.defineId(Player.class, EntityDataSerializers.BYTE);

    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    public int takeXpDelay;
    protected int enchantmentSeed;
    @Nullable
    public FishingHook fishing;
    private int sleepCounter;
    private int timeSinceRest;
    private int attackStrengthTicker;
    @Nullable
    private Pose forcedPose;
    @Nullable
    private net.minecraft.core.GlobalPos lastDeathLocation;
    @Nullable
    public Vec3 currentImpulseImpactPos;
    private boolean ignoreFallDamageFromCurrentImpulse;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        // The entity's UUID is left as created; the game's player takes it from the profile's id.
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1F)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK)
                .add(Attributes.BLOCK_INTERACTION_RANGE, 4.5)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0)
                .add(Attributes.BLOCK_BREAK_SPEED)
                .add(Attributes.SUBMERGED_MINING_SPEED)
                .add(Attributes.SNEAKING_SPEED)
                .add(Attributes.MINING_EFFICIENCY)
                .add(Attributes.SWEEPING_DAMAGE_RATIO)
                .add(net.neoforged.neoforge.common.NeoForgeMod.CREATIVE_FLIGHT);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // All model parts start out shown here; the game's player starts this byte at 0, with no
        // part shown.
        builder.define(DATA_PLAYER_MODE_CUSTOMISATION, (byte) 127);
        builder.define(DATA_PLAYER_MAIN_HAND, (byte) 1);
    }

    // ----- identity -----

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    /**
     * Both are fixed at false here, so creative-only branches such as infinite materials never
     * run; in the game the server and client players answer these from their game mode.
     */
    public boolean isCreative() { return false; }

    @Override
    public boolean isSpectator() { return false; }

    public boolean hasInfiniteMaterials() { return isCreative(); }

    public boolean isLocalPlayer() { return false; }

    public boolean isModelPartShown(PlayerModelPart part) {
        return (entityData.get(DATA_PLAYER_MODE_CUSTOMISATION) & part.getMask()) == part.getMask();
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void awardStat(Stat<?> stat) { awardStat(stat, 1); }

    public void awardStat(Stat<?> stat, int amount) {
    }

    public void awardStat(net.minecraft.resources.ResourceLocation stat) {
    }

    public void onUpdateAbilities() {
    }

    // ----- inventory and hands -----

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public FoodData getFoodData() { return foodData; }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = getItemBySlot(slot);
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> {
            }
        }
        onEquipItem(slot, old, stack);
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() { return inventory.armor; }

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    @Override
    public HumanoidArm getMainArm() {
        return entityData.get(DATA_PLAYER_MAIN_HAND) == 0 ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    public void setMainArm(HumanoidArm arm) {
        entityData.set(DATA_PLAYER_MAIN_HAND, (byte) (arm == HumanoidArm.LEFT ? 0 : 1));
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        // Posts no toss event here; the loader's player sends this drop through its item-toss
        // event, which listeners may cancel.
        return drop(stack, false, includeThrower);
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean randomly, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrower) item.setThrower(this);
        if (randomly) {
            float speed = random.nextFloat() * 0.5F;
            float angle = random.nextFloat() * (float) (Math.PI * 2);
            item.setDeltaMovement(-Mth.sin(angle) * speed, 0.2, Mth.cos(angle) * speed);
        } else {
            // The throw goes straight along the look here; the game's throw adds a small random
            // spread on each axis.
            Vec3 look = getLookAngle().scale(0.3);
            item.setDeltaMovement(look.x, look.y + 0.1, look.z);
        }
        if (captureDrops() != null) captureDrops().add(item);
        else if (!level().isClientSide()) level().addFreshEntity(item);
        return item;
    }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    public boolean mayFly() { return abilities.mayfly; }

    public boolean isScoping() {
        return isUsingItem() && "spyglass".equals(
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(getUseItem().getItem()).getPath());
    }

    public java.util.Optional<net.minecraft.core.GlobalPos> getLastDeathLocation() {
        return java.util.Optional.ofNullable(lastDeathLocation);
    }

    public void setLastDeathLocation(java.util.Optional<net.minecraft.core.GlobalPos> location) {
        this.lastDeathLocation = location.orElse(null);
    }

    public void setIgnoreFallDamageFromCurrentImpulse(boolean ignore) {
        this.ignoreFallDamageFromCurrentImpulse = ignore;
    }

    public boolean isHurt() { return getHealth() > 0.0F && getHealth() < getMaxHealth(); }

    public boolean hasDisconnected() { return false; }

    @Override
    public ItemStack eat(Level level, ItemStack stack, net.minecraft.world.food.FoodProperties food) {
        foodData.eat(food);
        return super.eat(level, stack, food);
    }

    @Override
    public ItemStack getProjectile(ItemStack weapon) {
        if (!(weapon.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem shooter)) return ItemStack.EMPTY;
        ItemStack held = net.minecraft.world.item.ProjectileWeaponItem.getHeldProjectile(this,
                shooter.getSupportedHeldProjectiles());
        if (!held.isEmpty()) return projectileEvent(weapon, held);
        java.util.function.Predicate<ItemStack> ammo = shooter.getAllSupportedProjectiles();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (ammo.test(stack)) return projectileEvent(weapon, stack);
        }
        return projectileEvent(weapon, hasInfiniteMaterials() ? new ItemStack(net.minecraft.world.item.Items.ARROW) : ItemStack.EMPTY);
    }

    /** Lets the loader's listeners change the projectile found for the weapon. */
    private ItemStack projectileEvent(ItemStack weapon, ItemStack found) {
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent(this, weapon, found)).getProjectileItemStack();
    }

    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        return !state.requiresCorrectToolForDrops() || inventory.getSelected().isCorrectToolForDrops(state);
    }

    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) {
        float speed = inventory.getSelected().getDestroySpeed(state);
        if (speed > 1.0F) speed += (float) getAttributeValue(Attributes.MINING_EFFICIENCY);
        // Haste and mining fatigue do not scale the speed here, though the game's player applies
        // both before the break-speed attribute.
        speed *= (float) getAttributeValue(Attributes.BLOCK_BREAK_SPEED);
        if (isEyeInFluid(net.minecraft.tags.FluidTags.WATER)) {
            speed *= (float) getAttributeValue(Attributes.SUBMERGED_MINING_SPEED);
        }
        if (!onGround()) speed /= 5.0F;
        net.neoforged.neoforge.event.entity.player.PlayerEvent.BreakSpeed event =
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.BreakSpeed(this, state, speed, null);
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled() ? -1.0F : event.getNewSpeed();
    }

    @Override
    public boolean canUseSlot(EquipmentSlot slot) { return slot != EquipmentSlot.BODY; }

    public boolean mayUseItemAt(BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) {
        // Ignores position, face and stack; the game's player without build rights may still use
        // items whose can-place-on list allows the block.
        return abilities.mayBuild;
    }

    protected int getPermissionLevel() { return 0; }

    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    public java.util.OptionalInt openMenu(@Nullable net.minecraft.world.MenuProvider provider) {
        // This stub creates the menu and switches to it itself; in the game the base player
        // returns empty, and only the server player opens menus and tells the client.
        if (provider == null) return java.util.OptionalInt.empty();
        int id = nextContainerId();
        AbstractContainerMenu menu = provider.createMenu(id, inventory, this);
        if (menu == null) return java.util.OptionalInt.empty();
        this.containerMenu = menu;
        return java.util.OptionalInt.of(id);
    }

    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider, BlockPos pos) {
        // The position is dropped here; the loader sends it to the client as extra menu data.
        return openMenu(provider);
    }

    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider,
                                          java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        // The extra data is never written here, unlike the loader's version, which passes it to
        // the client's menu.
        return openMenu(provider);
    }

    private int containerCounter;

    private int nextContainerId() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    /** Closes the open menu, which hands back what it holds for the player (its removed hook). */
    public void closeContainer() {
        if (containerMenu != inventoryMenu) {
            containerMenu.removed(this);
        }
        this.containerMenu = inventoryMenu;
    }

    public boolean mayBuild() { return abilities.mayBuild; }

    /**
     * Always true here; the game's player refuses when both players are on the same team and that
     * team disallows friendly fire.
     */
    public boolean canHarmPlayer(Player other) { return true; }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }

    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }

    public boolean canInteractWithEntity(Entity entity, double extra) {
        if (entity.isRemoved()) return false;
        double reach = entityInteractionRange() + extra;
        return entity.getBoundingBox().distanceToSqr(getEyePosition()) < reach * reach;
    }

    public boolean canInteractWithEntity(net.minecraft.world.phys.AABB box, double extra) {
        double reach = entityInteractionRange() + extra;
        return box.distanceToSqr(getEyePosition()) < reach * reach;
    }

    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        double reach = blockInteractionRange() + extra;
        return new net.minecraft.world.phys.AABB(pos).distanceToSqr(getEyePosition()) < reach * reach;
    }

    public float getLuck() { return (float) getAttributeValue(Attributes.LUCK); }

    // ----- attack -----

    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0);
    }

    public float getAttackStrengthScale(float partialTick) {
        return Mth.clamp((attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }

    public void resetAttackStrengthTicker() { this.attackStrengthTicker = 0; }

    public void attack(Entity target) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()) {
            return;
        }
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float strength = getAttackStrengthScale(0.5F);
        damage *= 0.2F + strength * strength * 0.8F;
        // Blindness does not block a critical here, though it does in the game.
        boolean vanillaCritical = strength > 0.9F && fallDistance > 0.0F && !onGround() && !onClimbable()
                && !isInWater() && !isPassenger() && target instanceof LivingEntity && !isSprinting();
        net.neoforged.neoforge.event.entity.player.CriticalHitEvent critical =
                new net.neoforged.neoforge.event.entity.player.CriticalHitEvent(this, target, 1.5F, vanillaCritical);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(critical);
        if (critical.isCriticalHit()) damage *= critical.getDamageMultiplier();
        resetAttackStrengthTicker();
        // Knockback is a fixed 0.4 here, with no enchantment damage, sweep or food exhaustion; the
        // game's attack adds these and scales knockback with sprinting.
        if (damage > 0.0F && target.hurt(damageSources().playerAttack(this), damage)) {
            if (target instanceof LivingEntity living) {
                living.knockback(0.4F, Mth.sin(getYRot() * ((float) Math.PI / 180F)),
                        -Mth.cos(getYRot() * ((float) Math.PI / 180F)));
                ItemStack weapon = getMainHandItem();
                if (!weapon.isEmpty() && weapon.hurtEnemy(living, this)) weapon.postHurtEnemy(living, this);
            }
            setLastHurtMob(target);
        }
    }

    /**
     * Does nothing here; the game's player puts its shield on a cooldown and stops blocking.
     */
    public void disableShield() {
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide()) foodData.addExhaustion(exhaustion);
    }

    public boolean canEat(boolean alwaysEdible) {
        return abilities.invulnerable || alwaysEdible || foodData.needsFood();
    }

    // ----- experience -----

    public void giveExperiencePoints(int points) {
        // No score gain and no loader experience-change event here; the loader's player lets
        // listeners cancel or change the points first.
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Mth.clamp(totalExperience + points, 0, Integer.MAX_VALUE);
        while (experienceProgress < 0.0F) {
            float lost = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + lost / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        // Plays no level-up sound and posts no level-change event, both of which the game and
        // loader do.
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void onEnchantmentPerformed(ItemStack stack, int levels) {
        // The enchantment seed is not rerolled here, unlike the game's player, so the offered
        // enchantments would not change.
        giveExperienceLevels(-levels);
    }

    // ----- sleeping, pose, ticking -----

    public boolean isSleepingLongEnough() { return isSleeping() && sleepCounter >= 100; }

    public int getSleepTimer() { return sleepCounter; }

    /** Ticks awake since the player last lay down in a bed (the host keeps it as a statistic). */
    public int getTimeSinceRest() { return timeSinceRest; }

    /** Lies down in the bed at the position; what may keep a player out of it is the server player's to say. */
    public java.util.Optional<BedSleepingProblem> startSleepInBed(BlockPos pos) {
        startSleeping(pos);
        sleepCounter = 0;
        timeSinceRest = 0;
        return java.util.Optional.empty();
    }

    /** Gets up, after the loader's wake-up event: at once, or (waking in the morning) a full sleep. */
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevel) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent(this, wakeImmediately, updateLevel));
        // The level's list of sleeping players is not updated here, though the game's player
        // updates it when the update flag is set.
        stopSleeping();
        sleepCounter = wakeImmediately ? 0 : 100;
    }

    @Nullable
    public Pose getForcedPose() { return forcedPose; }

    public void setForcedPose(@Nullable Pose pose) { this.forcedPose = pose; }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return switch (pose) {
            case SLEEPING -> EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F);
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);
            case CROUCHING -> EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
            case DYING -> EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(1.62F);
            default -> getType().getDimensions();
        };
    }

    /** Sets the pose the player's state calls for: a forced one, sleeping, swimming, crouching or standing. */
    protected void updatePlayerPose() {
        // No room check and no spin-attack pose here; the game's player falls back to crouching or
        // swimming when the wanted pose does not fit.
        if (isDeadOrDying()) return;
        Pose wanted;
        if (forcedPose != null) wanted = forcedPose;
        else if (isSleeping()) wanted = Pose.SLEEPING;
        else if (isSwimming()) wanted = Pose.SWIMMING;
        else if (isFallFlying()) wanted = Pose.FALL_FLYING;
        else if (isShiftKeyDown() && !abilities.flying) wanted = Pose.CROUCHING;
        else wanted = Pose.STANDING;
        setPose(wanted);
    }

    /**
     * Both do nothing here; the game's player sets and clears the fall-flying flag through them.
     */
    public void stopFallFlying() {
    }

    public void startFallFlying() {
    }

    @Override
    public SoundSource getSoundSource() { return SoundSource.PLAYERS; }

    @Override
    public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        this.noPhysics = isSpectator();
        if (isSleeping()) {
            if (sleepCounter < 100) sleepCounter++;
            // Asleep only while the loader's event allows it, and by day the host's own answer is no.
            if (!level().isClientSide() && !net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent(this,
                            level().isDay() ? BedSleepingProblem.NOT_POSSIBLE_NOW : null)).mayContinueSleeping()) {
                stopSleepInBed(false, true);
            }
        } else if (sleepCounter > 0) {
            sleepCounter++;
            if (sleepCounter >= 110) sleepCounter = 0;
        }
        super.tick();
        // Unlike the game's player, this tick never closes an open menu that is no longer valid
        // for the player.
        updatePlayerPose();
        if (!level().isClientSide() && isAlive() && !isSpectator()) {
            for (Entity entity : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                if (!entity.isRemoved()) entity.playerTouch(this);
            }
        }
        // Switching the held weapon does not reset the attack strength here, though it does in the
        // game.
        attackStrengthTicker++;
        if (!level().isClientSide()) foodData.tick(this);
        if (!level().isClientSide() && !isSleeping()) timeSinceRest++;
        cooldowns.tick();
        inventory.tick();
        if (takeXpDelay > 0) takeXpDelay--;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }

    @Override
    public void travel(Vec3 input) {
        // No swim steering here; the game's swimming player pulls its vertical speed toward its
        // look direction before moving.
        if (abilities.flying && !isPassenger()) {
            double y = getDeltaMovement().y;
            super.travel(input);
            Vec3 d = getDeltaMovement();
            setDeltaMovement(d.x, y * 0.6, d.z);
            resetFallDistance();
        } else {
            super.travel(input);
        }
    }

    @Override
    protected float getFlyingSpeed() {
        if (abilities.flying && !isPassenger()) return isSprinting() ? abilities.getFlyingSpeed() * 2.0F : abilities.getFlyingSpeed();
        return isSprinting() ? 0.025999999F : 0.02F;
    }

    @Override
    protected void serverAiStep() {
        super.serverAiStep();
        yHeadRot = getYRot();
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        if (abilities.mayfly) return false;
        if (ignoreFallDamageFromCurrentImpulse && currentImpulseImpactPos != null) {
            double below = currentImpulseImpactPos.y - getY();
            ignoreFallDamageFromCurrentImpulse = false;
            currentImpulseImpactPos = null;
            fallDistance = (float) Math.min(fallDistance, Math.max(0.0, -below));
        }
        return super.causeFallDamage(fallDistance, multiplier, source);
    }

    @Override
    public void die(DamageSource source) {
        lastDeathLocation = net.minecraft.core.GlobalPos.of(level().dimension(), blockPosition());
        super.die(source);
    }

    /** The inventory goes with the death's other drops, so the drops event sees it. */
    @Override
    protected void dropEquipment() {
        super.dropEquipment();
        if (!level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            // Items cursed with vanishing are dropped too; the game's player destroys them before
            // this drop.
            inventory.dropAll();
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        noActionTime = 0;
        if (isDeadOrDying()) return false;
        if (source.scalesWithDifficulty()) {
            switch (level().getDifficulty()) {
                case PEACEFUL -> amount = 0.0F;
                case EASY -> amount = Math.min(amount / 2.0F + 1.0F, amount);
                case HARD -> amount = amount * 3.0F / 2.0F;
                default -> {
                }
            }
        }
        return amount == 0.0F ? false : super.hurt(source, amount);
    }

    @Override
    public boolean isPushable() { return !abilities.flying && super.isPushable(); }

    // ----- saving -----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The sleep timer, enchantment seed, score, ender chest items, shoulder entities and last
        // death location are left out, though the game's player saves them.
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        foodData.addAdditionalSaveData(tag);
        abilities.addSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        foodData.readAdditionalSaveData(tag);
        abilities.loadSaveData(tag);
    }

    @Override
    public boolean shouldBeSaved() { return false; }

    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE,
        NOT_POSSIBLE_NOW(Component.translatable("block.minecraft.bed.no_sleep")),
        TOO_FAR_AWAY(Component.translatable("block.minecraft.bed.too_far_away")),
        OBSTRUCTED(Component.translatable("block.minecraft.bed.obstructed")),
        OTHER_PROBLEM,
        NOT_SAFE(Component.translatable("block.minecraft.bed.not_safe"));

        @Nullable
        private final Component message;

        BedSleepingProblem() {
            this.message = null;
        }

        BedSleepingProblem(Component message) {
            this.message = message;
        }

        @Nullable
        public Component getMessage() { return message; }
    }
}
