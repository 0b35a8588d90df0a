// Stand-in for Minecraft's AbstractArrow: a shot arrow that flies, hits for damage, sticks and can be picked up.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Moves an arrow along its motion each tick, handles block and entity hits, sticks it in the
 * ground, where the server removes it after 1200 ground ticks, and lets a touching player pick it
 * up by the Pickup rule.
 */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    public int shakeTime;
    protected boolean inGround;
    protected int inGroundTime;
    private int life;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private byte pierceLevel;
    private ItemStack pickupItemStack;
    @Nullable
    private ItemStack firedFromWeapon;
    private SoundEvent soundEvent = getDefaultHitGroundSoundEvent();

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.pickupItemStack = getDefaultPickupItem();
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
                            ItemStack pickupItem, @Nullable ItemStack weapon) {
        this(type, level);
        this.pickupItemStack = pickupItem.copy();
        this.firedFromWeapon = weapon == null ? null : weapon.copy();
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
                            ItemStack pickupItem, @Nullable ItemStack weapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1F, owner.getZ(), level, pickupItem, weapon);
        setOwner(owner);
        if (owner instanceof Player) pickup = Pickup.ALLOWED;
    }

    /**
     * Registers no tracked data in this stub, so the crit flag and pierce level stay local fields;
     * Minecraft's arrow keeps them in synched entity data for clients.
     */
    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    protected abstract ItemStack getDefaultPickupItem();

    protected SoundEvent getDefaultHitGroundSoundEvent() { return SoundEvents.ARROW_HIT; }

    /**
     * The sound set here is never played in this stub and is not saved, unlike Minecraft, whose
     * arrow plays it on striking a block.
     */
    public void setSoundEvent(SoundEvent sound) { this.soundEvent = sound; }

    public void setBaseDamage(double damage) { this.baseDamage = damage; }

    public double getBaseDamage() { return baseDamage; }

    public void setCritArrow(boolean crit) { this.critArrow = crit; }

    public boolean isCritArrow() { return critArrow; }

    public void setPierceLevel(byte level) { this.pierceLevel = level; }

    public byte getPierceLevel() { return pierceLevel; }

    protected float getWaterInertia() { return 0.6F; }

    @Override
    protected double getDefaultGravity() { return 0.05; }

    public ItemStack getPickupItem() { return pickupItemStack.copy(); }

    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }

    @Override
    @Nullable
    public ItemStack getWeaponItem() { return firedFromWeapon; }

    public boolean isInGround() { return inGround; }

    @Override
    public void tick() {
        super.tick();
        Vec3 motion = getDeltaMovement();
        if (inGround) {
            if (!level().getBlockState(blockPosition()).isAir() || !level().getBlockState(blockPosition().below()).isAir()) {
                inGroundTime++;
                if (!level().isClientSide()) tickDespawn();
            } else {
                inGround = false;
                setDeltaMovement(motion.multiply(random.nextFloat() * 0.2F, random.nextFloat() * 0.2F,
                        random.nextFloat() * 0.2F));
            }
            return;
        }
        if (shakeTime > 0) shakeTime--;
        Vec3 from = position();
        Vec3 to = from.add(motion);
        HitResult hit = level().clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        EntityHitResult entityHit = findHitEntity(from, to);
        if (entityHit != null) hit = entityHit;
        if (hit.getType() != HitResult.Type.MISS && !noPhysics
                && !net.neoforged.neoforge.event.EventHooks.onProjectileImpact(this, hit)) {
            hitTargetOrDeflectSelf(hit);
            this.hasImpulse = true;
            if (isRemoved()) return;
        }
        motion = getDeltaMovement();
        double x = getX() + motion.x;
        double y = getY() + motion.y;
        double z = getZ() + motion.z;
        updateRotation();
        float inertia = isInWater() ? getWaterInertia() : 0.99F;
        setDeltaMovement(motion.scale(inertia));
        applyGravity();
        setPos(x, y, z);
    }

    protected void tickDespawn() {
        life++;
        if (life >= 1200) discard();
    }

    @Nullable
    protected EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        return ProjectileUtil.getEntityHitResult(level(), this, from, to,
                getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), this::canHitEntity);
    }

    /**
     * Nothing here records pierced entities: a piercing arrow survives each hit with no limit,
     * unlike Minecraft, which skips entities it already pierced and discards the arrow after
     * pierceLevel + 1 of them.
     */
    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        Entity target = result.getEntity();
        double speed = getDeltaMovement().length();
        int damage = Mth.ceil(Mth.clamp(speed * baseDamage, 0.0, 2.147483647E9));
        if (critArrow) damage += random.nextInt(damage / 2 + 2);
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner != null ? owner : this);
        if (owner instanceof LivingEntity living) living.setLastHurtMob(target);
        if (target.hurt(source, damage)) {
            if (target instanceof LivingEntity living) doPostHurtEffects(living);
            if (pierceLevel <= 0) discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            setYRot(getYRot() + 180.0F);
            yRotO += 180.0F;
        }
    }

    protected void doPostHurtEffects(LivingEntity target) {
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        Vec3 motion = result.getLocation().subtract(getX(), getY(), getZ());
        setDeltaMovement(motion);
        Vec3 back = motion.normalize().scale(0.05);
        setPosRaw(getX() + motion.x - back.x, getY() + motion.y - back.y, getZ() + motion.z - back.z);
        this.inGround = true;
        this.shakeTime = 7;
        setCritArrow(false);
        setPierceLevel((byte) 0);
    }

    @Override
    public void playerTouch(Player player) {
        if (!level().isClientSide() && (inGround || isNoPhysics()) && shakeTime <= 0) {
            if (tryPickup(player)) {
                player.take(this, 1);
                discard();
            }
        }
    }

    protected boolean tryPickup(Player player) {
        return switch (pickup) {
            case DISALLOWED -> false;
            case ALLOWED -> player.getInventory().add(getPickupItem());
            case CREATIVE_ONLY -> player.hasInfiniteMaterials();
        };
    }

    public boolean isNoPhysics() { return noPhysics; }

    public void setNoPhysics(boolean noPhysics) { this.noPhysics = noPhysics; }

    protected void doKnockback(LivingEntity target, DamageSource source) {
        Entity owner = getOwner();
        Vec3 push = getDeltaMovement().multiply(1.0, 0.0, 1.0);
        if (push.lengthSqr() > 1.0E-7 && owner != null) {
            push = push.normalize().scale(0.6);
            target.push(push.x, 0.1, push.z);
        }
    }

    @Override
    public boolean isAttackable() { return getType() == EntityType.ARROW; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putShort("life", (short) life);
        tag.putByte("shake", (byte) shakeTime);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", critArrow);
        tag.putByte("PierceLevel", pierceLevel);
        tag.put("item", pickupItemStack.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.getShort("life");
        shakeTime = tag.getByte("shake") & 255;
        inGround = tag.getBoolean("inGround");
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
        pickup = Pickup.byOrdinal(tag.getByte("pickup"));
        critArrow = tag.getBoolean("crit");
        pierceLevel = tag.getByte("PierceLevel");
        if (tag.contains("item")) {
            pickupItemStack = ItemStack.parse(registryAccess(), tag.getCompound("item")).orElse(getDefaultPickupItem());
        }
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY;

        public static Pickup byOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal > values().length) ordinal = 0;
            return values()[ordinal];
        }
    }
}
