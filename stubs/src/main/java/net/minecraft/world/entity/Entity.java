// Stand-in for Minecraft's Entity: position, motion, box, synched data, passengers, saving and attachments.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;

public abstract class Entity implements SyncedDataHolder {
    public static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    public static final String ID_TAG = "id";
    public static final String PASSENGERS_TAG = "Passengers";

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    private Level level;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;

    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean isInPowderSnow;
    public boolean wasInPowderSnow;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean noPhysics;
    public boolean noCulling;
    public boolean blocksBuilding;
    public float fallDistance;
    public float walkDist;
    public float moveDist;
    public int tickCount;
    public int invulnerableTime;
    protected boolean firstTick = true;
    protected boolean wasTouchingWater;
    protected boolean wasEyeInWater;
    private int remainingFireTicks = -1;
    private int airSupply = 300;
    private int portalCooldown;
    private int ticksFrozen;
    private float nextStep = 1.0F;
    private Vec3 stuckSpeedMultiplier = Vec3.ZERO;
    @Nullable
    private java.util.Collection<ItemEntity> captureDrops;

    @Nullable
    private RemovalReason removalReason;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean silent;
    private boolean glowingTag;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    @Nullable
    private Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new HashSet<>();
    @Nullable
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    private final List<Entity> passengers = new ArrayList<>();
    @Nullable
    private Entity vehicle;
    private int boardingCooldown;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = new UUID(random.nextLong() & -61441L | 16384L, random.nextLong() & 4611686018427387903L | Long.MIN_VALUE);
        this.dimensions = type.getDimensions();
        this.eyeHeight = this.dimensions.eyeHeight();
        // Minecraft's Entity first defines its own synched entries (shared flags, air, custom
        // name, silent, no gravity, pose, frozen ticks); this stub keeps those in plain fields, so
        // the builder holds only what subclasses add.
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // ----- identity -----

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public String getStringUUID() { return uuid.toString(); }

    public String getScoreboardName() { return getStringUUID(); }

    public SynchedEntityData getEntityData() { return entityData; }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    @Override
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
    }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    @Nullable
    public MinecraftServer getServer() { return level.getServer(); }

    public RandomSource getRandom() { return random; }

    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }

    public DamageSources damageSources() { return level.damageSources(); }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() { return type.getDescription(); }

    public Component getDisplayName() { return getName(); }

    @Nullable
    public Component getCustomName() { return customName; }

    public boolean hasCustomName() { return customName != null; }

    public void setCustomName(@Nullable Component name) { this.customName = name; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    public void sendSystemMessage(Component message) {
    }

    public boolean isSpectator() { return false; }

    /**
     * Always false here; Minecraft answers from the two entities' teams.
     */
    public boolean isAlliedTo(Entity other) { return false; }

    /**
     * Fixed white here; Minecraft returns the team's color when the entity has one.
     */
    public int getTeamColor() { return 0xFFFFFF; }

    // ----- position and rotation -----

    public Vec3 position() { return position; }

    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition); }

    private static double viewScale = 1.0;

    public static double getViewScale() { return viewScale; }

    public static void setViewScale(double scale) { viewScale = scale; }

    protected static Vec3 getCollisionHorizontalEscapeVector(double vehicleWidth, double passengerWidth, float yRot) {
        double d = (vehicleWidth + passengerWidth + 1.0E-5F) / 2.0;
        float sin = -Mth.sin(yRot * ((float) Math.PI / 180F));
        float cos = Mth.cos(yRot * ((float) Math.PI / 180F));
        float max = Math.max(Math.abs(sin), Math.abs(cos));
        return new Vec3(sin * d / max, 0.0, cos * d / max);
    }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public double getX(double scale) { return position.x + getBbWidth() * scale; }

    public double getY(double scale) { return position.y + getBbHeight() * scale; }

    public double getZ(double scale) { return position.z + getBbWidth() * scale; }

    public double getRandomX(double scale) { return getX((2.0 * random.nextDouble() - 1.0) * scale); }

    public double getRandomY() { return getY(random.nextDouble()); }

    public double getRandomZ(double scale) { return getZ((2.0 * random.nextDouble() - 1.0) * scale); }

    public BlockPos blockPosition() { return blockPosition; }

    public int getBlockX() { return blockPosition.getX(); }

    public int getBlockY() { return blockPosition.getY(); }

    public int getBlockZ() { return blockPosition.getZ(); }

    /**
     * Minecraft prefers the block it recorded as supporting the entity; this stub always takes the
     * block 0.2 below the feet.
     */
    public BlockPos getOnPos() {
        return BlockPos.containing(position.x, position.y - 0.2, position.z);
    }

    public BlockPos getBlockPosBelowThatAffectsMyMovement() {
        return BlockPos.containing(position.x, bb.minY - 0.5000001, position.z);
    }

    public BlockState getBlockStateOn() { return level.getBlockState(getOnPos()); }

    public BlockState getInBlockState() { return level.getBlockState(blockPosition()); }

    public BlockState getFeetBlockState() { return getInBlockState(); }

    /**
     * Minecraft also updates the chunk position and tells the level's callback of the move; this
     * stub only updates the two fields.
     */
    public void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            this.position = new Vec3(x, y, z);
            this.blockPosition = BlockPos.containing(x, y, z);
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }

    public AABB getBoundingBox() { return bb; }

    public void setBoundingBox(AABB box) { this.bb = box; }

    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }

    public final AABB getLocalBoundsForPose(Pose pose) {
        EntityDimensions d = getDimensions(pose);
        return new AABB(-d.width() / 2.0F, 0.0, -d.width() / 2.0F, d.width() / 2.0F, d.height(), d.width() / 2.0F);
    }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

    protected EntityDimensions getDefaultDimensions(Pose pose) { return type.getDimensions(); }

    /**
     * Minecraft also fires a size event and, when the entity grows, moves it to a free spot
     * nearby; this stub only rebuilds the box at the current position.
     */
    public void refreshDimensions() {
        this.dimensions = getDimensions(getPose());
        this.eyeHeight = dimensions.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) {
        if (this.pose != pose) {
            this.pose = pose;
            refreshDimensions();
        }
    }

    public boolean hasPose(Pose pose) { return this.pose == pose; }

    public float getEyeHeight() { return eyeHeight; }

    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }

    public double getEyeY() { return position.y + eyeHeight; }

    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partialTick) {
        double x = Mth.lerp(partialTick, xo, getX());
        double y = Mth.lerp(partialTick, yo, getY()) + eyeHeight;
        double z = Mth.lerp(partialTick, zo, getZ());
        return new Vec3(x, y, z);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()),
                Mth.lerp(partialTick, zo, getZ()));
    }

    public Vec3 getBoundingBoxCenter() { return bb.getCenter(); }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Math.clamp(xRot % 360.0F, -90.0F, 90.0F);
    }

    public float getYHeadRot() { return 0.0F; }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public float getVisualRotationYInDegrees() { return getYRot(); }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? getYRot() : Mth.lerp(partialTick, yRotO, getYRot());
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? getXRot() : Mth.lerp(partialTick, xRotO, getXRot());
    }

    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getForward() { return Vec3.directionFromRotation(getXRot(), getYRot()); }

    public final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cosYaw = Mth.cos(yaw);
        float sinYaw = Mth.sin(yaw);
        float cosPitch = Mth.cos(pitch);
        float sinPitch = Mth.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public Direction getDirection() { return Direction.fromYRot(getYRot()); }

    public Direction getMotionDirection() { return getDirection(); }

    /**
     * Minecraft also clamps xRotO to -90..90 and lets the vehicle react to the turn; this stub
     * does neither.
     */
    public void turn(double yaw, double pitch) {
        setXRot(getXRot() + (float) pitch * 0.15F);
        setYRot(getYRot() + (float) yaw * 0.15F);
        xRotO += (float) pitch * 0.15F;
        yRotO += (float) yaw * 0.15F;
    }

    public void setOldPosAndRot() {
        this.xo = getX();
        this.yo = getY();
        this.zo = getZ();
        this.xOld = xo;
        this.yOld = yo;
        this.zOld = zo;
        this.yRotO = getYRot();
        this.xRotO = getXRot();
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        absMoveTo(x, y, z);
        setYRot(yRot % 360.0F);
        setXRot(xRot);
        this.yRotO = getYRot();
        this.xRotO = getXRot();
    }

    /**
     * No clamping here; Minecraft limits x and z to ±30,000,000 before moving.
     */
    public void absMoveTo(double x, double y, double z) {
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.xOld = x;
        this.yOld = y;
        this.zOld = z;
    }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }

    public void moveTo(BlockPos pos, float yRot, float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
        setBoundingBox(makeBoundingBox());
    }

    /**
     * Minecraft moves only on a server level and places passengers through the whole chain; this
     * stub moves on either side and places only direct passengers.
     */
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
        for (Entity passenger : passengers) positionRider(passenger);
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
                              float yRot, float xRot) {
        double tx = relative.contains(RelativeMovement.X) ? getX() + x : x;
        double ty = relative.contains(RelativeMovement.Y) ? getY() + y : y;
        double tz = relative.contains(RelativeMovement.Z) ? getZ() + z : z;
        float targetYRot = relative.contains(RelativeMovement.Y_ROT) ? getYRot() + yRot : yRot;
        float targetXRot = relative.contains(RelativeMovement.X_ROT) ? getXRot() + xRot : xRot;
        if (level != this.level) {
            Entity moved = changeDimension(new net.minecraft.world.level.portal.DimensionTransition(level,
                    new Vec3(tx, ty, tz), getDeltaMovement(), targetYRot, targetXRot,
                    net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING));
            if (moved == null) return false;
            moved.setYHeadRot(targetYRot);
            return true;
        }
        // Minecraft also repositions passengers after a same-level teleport; this stub moves only
        // this entity.
        moveTo(tx, ty, tz, targetYRot, targetXRot);
        setYHeadRot(targetYRot);
        return true;
    }

    public void teleportRelative(double dx, double dy, double dz) {
        teleportTo(getX() + dx, getY() + dy, getZ() + dz);
    }

    public void dismountTo(double x, double y, double z) { teleportTo(x, y, z); }

    public void copyPosition(Entity other) {
        moveTo(other.getX(), other.getY(), other.getZ(), other.getYRot(), other.getXRot());
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void lerpHeadTo(float yaw, int steps) { setYHeadRot(yaw); }

    /** Turns this entity to look at a point from its feet or its eyes. */
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor.apply(this);
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot(Mth.wrapDegrees((float) (-(Mth.atan2(dy, horizontal) * (180F / Math.PI)))));
        setYRot(Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * (180F / Math.PI)) - 90.0F));
        setYHeadRot(getYRot());
        this.xRotO = getXRot();
        this.yRotO = getYRot();
    }

    /** The block this entity looks at within a distance, or a miss at the end of its look. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean includeFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                includeFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE,
                this));
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public boolean closerThan(Entity other, double distance) {
        return distanceToSqr(other) < distance * distance;
    }

    // ----- motion -----

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public void addDeltaMovement(Vec3 add) { setDeltaMovement(getDeltaMovement().add(add)); }

    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
        this.hasImpulse = true;
    }

    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || this.noPhysics) return;
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max >= 0.01) {
            max = Math.sqrt(max);
            dx /= max;
            dz /= max;
            double scale = Math.min(1.0, 1.0 / max) * 0.05;
            dx *= scale;
            dz *= scale;
            if (!isVehicle() && isPushable()) push(-dx, 0.0, -dz);
            if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0, dz);
        }
    }

    public void markHurt() { this.hurtMarked = true; }

    public void moveRelative(float amount, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) return;
        Vec3 v = (length > 1.0 ? input.normalize() : input).scale(amount);
        float sin = Mth.sin(getYRot() * ((float) Math.PI / 180F));
        float cos = Mth.cos(getYRot() * ((float) Math.PI / 180F));
        setDeltaMovement(getDeltaMovement().add(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }

    public boolean onGround() { return onGround; }

    /** Whether this entity is on a ladder-like block (living entities answer; others never climb). */
    public boolean onClimbable() { return false; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    protected double getDefaultGravity() { return 0.0; }

    public final double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }

    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) setDeltaMovement(getDeltaMovement().add(0.0, -g, 0.0));
    }

    /**
     * The mover type is ignored here; Minecraft limits piston moves with it, backs sneaking
     * players off edges and, after moving, scales horizontal motion by the block speed factor,
     * none of which this stub does.
     */
    public void move(MoverType mover, Vec3 motion) {
        if (noPhysics) {
            setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
            return;
        }
        if (stuckSpeedMultiplier.lengthSqr() > 1.0E-7) {
            motion = motion.multiply(stuckSpeedMultiplier);
            stuckSpeedMultiplier = Vec3.ZERO;
            setDeltaMovement(Vec3.ZERO);
        }
        // Minecraft's collision also clips against the world border and against entities that can
        // be collided with; this stub clips only against block boxes.
        Vec3 moved = collide(motion);
        if (moved.lengthSqr() > 1.0E-7) {
            setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
        }
        boolean xHit = !Mth.equal(motion.x, moved.x);
        boolean zHit = !Mth.equal(motion.z, moved.z);
        this.horizontalCollision = xHit || zHit;
        this.verticalCollision = motion.y != moved.y;
        this.verticalCollisionBelow = verticalCollision && motion.y < 0.0;
        this.onGround = verticalCollisionBelow;
        BlockPos below = getOnPos();
        checkFallDamage(moved.y, onGround, level.getBlockState(below), below);
        if (isRemoved()) return;
        if (horizontalCollision || verticalCollision) {
            Vec3 d = getDeltaMovement();
            // Minecraft lets the block landed on set the vertical motion (slime and beds bounce);
            // this stub always zeroes it.
            setDeltaMovement(xHit ? 0.0 : d.x, verticalCollision ? 0.0 : d.y, zHit ? 0.0 : d.z);
        }
        MovementEmission emission = getMovementEmission();
        if (emission.emitsAnything() && !isPassenger()) {
            double dy = onGround || onClimbable() ? moved.y : 0.0;
            this.walkDist += (float) (Math.sqrt(moved.x * moved.x + moved.z * moved.z) * 0.6);
            this.moveDist += (float) (Math.sqrt(moved.x * moved.x + dy * dy + moved.z * moved.z) * 0.6);
            BlockState under = level.getBlockState(below);
            if (moveDist > nextStep && !under.isAir()) {
                nextStep = nextStep();
                if (isInWater()) {
                    if (emission.emitsEvents()) gameEvent(net.minecraft.world.level.gameevent.GameEvent.SWIM);
                } else {
                    if (emission.emitsSounds()) playStepSound(below, under);
                    if (emission.emitsEvents()) gameEvent(net.minecraft.world.level.gameevent.GameEvent.STEP);
                }
            }
        }
        checkInsideBlocks();
    }

    /** Clips a motion against the collision boxes of the level's blocks, Y first then X and Z. */
    private Vec3 collide(Vec3 motion) {
        AABB start = getBoundingBox();
        float step = maxUpStep();
        List<AABB> solids = blockBoxes(start.expandTowards(motion).expandTowards(0.0, step, 0.0));
        Vec3 moved = collideWith(start, solids, motion);
        boolean blockedSideways = moved.x != motion.x || moved.z != motion.z;
        boolean grounded = onGround || motion.y != moved.y && motion.y < 0.0;
        if (step > 0.0F && grounded && blockedSideways) {
            Vec3 up = collideWith(start, solids, new Vec3(0.0, step, 0.0));
            Vec3 across = collideWith(start.move(up), solids, new Vec3(motion.x, 0.0, motion.z));
            Vec3 down = collideWith(start.move(up).move(across), solids, new Vec3(0.0, -up.y, 0.0));
            Vec3 stepped = up.add(across).add(down);
            if (across.horizontalDistanceSqr() > moved.horizontalDistanceSqr() + 1.0E-7) return stepped;
        }
        return moved;
    }

    private static Vec3 collideWith(AABB box, List<AABB> solids, Vec3 motion) {
        double dy = clipAxis(box, solids, 1, motion.y);
        box = box.move(0.0, dy, 0.0);
        double dx = clipAxis(box, solids, 0, motion.x);
        box = box.move(dx, 0.0, 0.0);
        double dz = clipAxis(box, solids, 2, motion.z);
        return new Vec3(dx, dy, dz);
    }

    /** How high this entity steps up when walking into a block (living entities read their attribute). */
    public float maxUpStep() { return 0.0F; }

    /** The collision boxes of the blocks in an area (none when the area is too large to scan). */
    private List<AABB> blockBoxes(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        int x0 = Mth.floor(area.minX) - 1, x1 = Mth.floor(area.maxX) + 1;
        int y0 = Mth.floor(area.minY) - 1, y1 = Mth.floor(area.maxY) + 1;
        int z0 = Mth.floor(area.minZ) - 1, z1 = Mth.floor(area.maxZ) + 1;
        // Minecraft has no such limit; here a move sweeping more than 65536 blocks finds no boxes
        // and passes through everything.
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > 65536L) return boxes;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;
                    net.minecraft.world.phys.shapes.VoxelShape shape = state.getCollisionShape(level, pos);
                    if (shape.isEmpty()) {
                        if (standsOnFluid(state.getFluidState(), pos)) boxes.add(new AABB(pos));
                        continue;
                    }
                    for (AABB part : shape.toAabbs()) boxes.add(part.move(pos));
                }
            }
        }
        return boxes;
    }

    /** A fluid's top is solid underfoot for a living entity above it that can stand on it (none of the fluid on top). */
    private boolean standsOnFluid(net.minecraft.world.level.material.FluidState fluid, BlockPos pos) {
        return !fluid.isEmpty() && getBoundingBox().minY >= pos.getY() + 1.0 - 1.0E-5
                && !level.getFluidState(pos.above()).getType().isSame(fluid.getType())
                && this instanceof LivingEntity living && living.canStandOnFluid(fluid);
    }

    private static double clipAxis(AABB box, List<AABB> solids, int axis, double d) {
        if (d == 0.0) return 0.0;
        double eps = 1.0E-7;
        for (AABB b : solids) {
            switch (axis) {
                case 0 -> {
                    if (!(b.maxY > box.minY + eps && b.minY < box.maxY - eps && b.maxZ > box.minZ + eps && b.minZ < box.maxZ - eps)) continue;
                    if (d > 0 && b.minX >= box.maxX - eps) d = Math.min(d, b.minX - box.maxX);
                    else if (d < 0 && b.maxX <= box.minX + eps) d = Math.max(d, b.maxX - box.minX);
                }
                case 1 -> {
                    if (!(b.maxX > box.minX + eps && b.minX < box.maxX - eps && b.maxZ > box.minZ + eps && b.minZ < box.maxZ - eps)) continue;
                    if (d > 0 && b.minY >= box.maxY - eps) d = Math.min(d, b.minY - box.maxY);
                    else if (d < 0 && b.maxY <= box.minY + eps) d = Math.max(d, b.maxY - box.minY);
                }
                default -> {
                    if (!(b.maxX > box.minX + eps && b.minX < box.maxX - eps && b.maxY > box.minY + eps && b.minY < box.maxY - eps)) continue;
                    if (d > 0 && b.minZ >= box.maxZ - eps) d = Math.min(d, b.minZ - box.maxZ);
                    else if (d < 0 && b.maxZ <= box.minZ + eps) d = Math.max(d, b.maxZ - box.minZ);
                }
            }
        }
        return d;
    }

    public boolean isFree(double dx, double dy, double dz) {
        AABB box = getBoundingBox().move(dx, dy, dz);
        for (AABB b : blockBoxes(box)) {
            if (b.intersects(box)) return false;
        }
        return true;
    }

    /**
     * Minecraft counts only blocks that suffocate, so glass does not; this stub counts any
     * collision box at eye level.
     */
    public boolean isInWall() {
        if (noPhysics) return false;
        Vec3 eye = getEyePosition();
        float half = getBbWidth() * 0.8F / 2.0F;
        AABB eyes = new AABB(eye.x - half, eye.y - 1.0E-6, eye.z - half, eye.x + half, eye.y + 1.0E-6, eye.z + half);
        for (AABB b : blockBoxes(eyes)) {
            if (b.intersects(eyes)) return true;
        }
        return false;
    }

    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            if (fallDistance > 0.0F) {
                state.getBlock().fallOn(level, state, pos, this, fallDistance);
                if (!state.isAir()) gameEvent(net.minecraft.world.level.gameevent.GameEvent.HIT_GROUND);
            }
            resetFallDistance();
        } else if (y < 0.0) {
            fallDistance -= (float) y;
        }
    }

    /**
     * Minecraft passes the fall on to each passenger here; this stub does nothing.
     */
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    public void resetFallDistance() { this.fallDistance = 0.0F; }

    public int getMaxFallDistance() { return 3; }

    protected MovementEmission getMovementEmission() { return MovementEmission.ALL; }

    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    protected float nextStep() { return (float) ((int) moveDist + 1); }

    public void updateDynamicGameEventListener(java.util.function.BiConsumer<
            net.minecraft.world.level.gameevent.DynamicGameEventListener<?>, ServerLevel> registrar) {
    }

    /** Whether this entity is the given one (a multipart entity's parts answer for their parent). */
    public boolean is(Entity entity) { return this == entity; }

    // ----- state flags -----

    public boolean isInWater() { return wasTouchingWater; }

    public boolean isUnderWater() { return wasEyeInWater; }

    /**
     * Minecraft finds lava anywhere in the bounding box; this stub checks only the block
     * containing the feet.
     */
    public boolean isInLava() {
        return !firstTick && isLava(level.getFluidState(blockPosition()));
    }

    private static boolean isWater(net.minecraft.world.level.material.FluidState state) {
        return state.is(net.minecraft.tags.FluidTags.WATER) || state.is(net.minecraft.world.level.material.Fluids.WATER)
                || state.is(net.minecraft.world.level.material.Fluids.FLOWING_WATER);
    }

    private static boolean isLava(net.minecraft.world.level.material.FluidState state) {
        return state.is(net.minecraft.tags.FluidTags.LAVA) || state.is(net.minecraft.world.level.material.Fluids.LAVA)
                || state.is(net.minecraft.world.level.material.Fluids.FLOWING_LAVA);
    }

    public boolean isInWaterOrRain() { return isInWater() || level.isRainingAt(blockPosition()); }

    /**
     * Minecraft also counts bubble columns in this and the next check; this stub does not.
     */
    public boolean isInWaterRainOrBubble() { return isInWaterOrRain(); }

    public boolean isInWaterOrBubble() { return isInWater(); }

    public boolean isInLiquid() { return isInWater() || isInLava(); }

    public boolean isPushedByFluid() { return true; }

    public boolean isPushedByFluid(net.neoforged.neoforge.fluids.FluidType type) { return isPushedByFluid(); }

    public boolean isInFluidType(net.neoforged.neoforge.fluids.FluidType type) {
        return level.getFluidState(blockPosition()).getFluidType() == type;
    }

    public boolean isInFluidType() { return !level.getFluidState(blockPosition()).isEmpty(); }

    public boolean isEyeInFluidType(net.neoforged.neoforge.fluids.FluidType type) {
        Vec3 eye = getEyePosition();
        return level.getFluidState(BlockPos.containing(eye.x, eye.y, eye.z)).getFluidType() == type;
    }

    public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> tag) {
        Vec3 eye = getEyePosition();
        // Minecraft also needs the eyes, less a small offset, to be below the fluid's surface in
        // that block; here any of the fluid in the eye block counts.
        net.minecraft.world.level.material.FluidState state = level.getFluidState(BlockPos.containing(eye.x, eye.y, eye.z));
        if (tag == net.minecraft.tags.FluidTags.WATER) return isWater(state);
        if (tag == net.minecraft.tags.FluidTags.LAVA) return isLava(state);
        return state.is(tag);
    }

    public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
        resetFallDistance();
        this.stuckSpeedMultiplier = multiplier;
    }

    public boolean dampensVibrations() { return false; }

    public net.minecraft.world.entity.projectile.ProjectileDeflection deflection(
            net.minecraft.world.entity.projectile.Projectile projectile) {
        return net.minecraft.world.entity.projectile.ProjectileDeflection.NONE;
    }

    /** Lets each block this entity's box overlaps act on it (cobwebs, fire, pressure plates, ...). */
    protected void checkInsideBlocks() {
        AABB box = getBoundingBox();
        int x0 = Mth.floor(box.minX + 1.0E-7), x1 = Mth.floor(box.maxX - 1.0E-7);
        int y0 = Mth.floor(box.minY + 1.0E-7), y1 = Mth.floor(box.maxY - 1.0E-7);
        int z0 = Mth.floor(box.minZ + 1.0E-7), z1 = Mth.floor(box.maxZ - 1.0E-7);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir()) state.entityInside(level, pos, this);
                    if (isRemoved()) return;
                }
            }
        }
    }

    /**
     * Always true here; Minecraft excludes entity types tagged as freeze-immune.
     */
    public boolean canFreeze() { return true; }

    public Vec3 getKnownMovement() { return getDeltaMovement(); }

    @Nullable
    public java.util.Collection<ItemEntity> captureDrops() { return captureDrops; }

    @Nullable
    public java.util.Collection<ItemEntity> captureDrops(@Nullable java.util.Collection<ItemEntity> value) {
        java.util.Collection<ItemEntity> old = captureDrops;
        this.captureDrops = value;
        return old;
    }

    @Nullable
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) {
        ServerLevel target = transition.newLevel();
        Vec3 to = transition.pos();
        Entity moved = this;
        if (target == level) {
            moveTo(to.x, to.y, to.z, transition.yRot(), transition.xRot());
        } else {
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, target.dimension())).isCanceled()) {
                return null;
            }
            moved = type.create(target);
            if (moved == null) return null;
            moved.restoreFrom(this);
            moved.moveTo(to.x, to.y, to.z, transition.yRot(), transition.xRot());
            setRemoved(RemovalReason.CHANGED_DIMENSION);
            target.addFreshEntity(moved);
        }
        moved.setDeltaMovement(transition.speed());
        transition.postDimensionTransition().onTransition(moved);
        return moved;
    }

    /**
     * Minecraft measures water across the whole box, pushes the entity along the current and
     * ignores water while the entity rides a boat above it; this stub reads only the block at the
     * feet.
     */
    protected void updateInWaterState() {
        boolean wasInWater = this.wasTouchingWater;
        this.wasTouchingWater = isWater(level.getFluidState(blockPosition()));
        if (wasTouchingWater && !wasInWater && !firstTick) {
            resetFallDistance();
            gameEvent(net.minecraft.world.level.gameevent.GameEvent.SPLASH);
        }
        Vec3 eye = getEyePosition();
        this.wasEyeInWater = isWater(level.getFluidState(BlockPos.containing(eye.x, eye.y, eye.z)));
    }

    public boolean isSwimming() { return swimming; }

    public void setSwimming(boolean swimming) { this.swimming = swimming; }

    public boolean isVisuallySwimming() { return hasPose(Pose.SWIMMING); }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    public boolean isCrouching() { return hasPose(Pose.CROUCHING); }

    public boolean isSteppingCarefully() { return isShiftKeyDown(); }

    public boolean isDiscrete() { return isShiftKeyDown(); }

    public boolean isInvisible() { return invisible; }

    /**
     * Minecraft makes the entity visible to spectators and to teammates on a team that sees
     * friendly invisibles; this stub answers from the flag alone.
     */
    public boolean isInvisibleTo(Player player) { return isInvisible(); }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public boolean hasGlowingTag() { return glowingTag; }

    public void setGlowingTag(boolean glowing) { this.glowingTag = glowing; }

    public boolean isCurrentlyGlowing() { return glowingTag; }

    public boolean isSilent() { return silent; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean isInvulnerableTo(DamageSource source) {
        // Minecraft also makes types tagged as fall-damage-immune immune to fall damage here; this
        // stub lacks that case.
        boolean invulnerableTo = isRemoved()
                || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.isCreativePlayer()
                || fireImmune() && source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE);
        net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent event =
                new net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent(this, source, invulnerableTo);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        return event.isInvulnerable();
    }

    public boolean fireImmune() { return type.fireImmune(); }

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    public void igniteForSeconds(float seconds) { igniteForTicks(Mth.floor(seconds * 20.0F)); }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) setRemainingFireTicks(ticks);
    }

    public void setSecondsOnFire(int seconds) { igniteForSeconds(seconds); }

    public void clearFire() { setRemainingFireTicks(0); }

    public void extinguishFire() { clearFire(); }

    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }

    public boolean displayFireAnimation() { return isOnFire(); }

    public int getAirSupply() { return airSupply; }

    public void setAirSupply(int air) { this.airSupply = air; }

    public int getMaxAirSupply() { return 300; }

    public int getTicksFrozen() { return ticksFrozen; }

    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }

    public boolean isFullyFrozen() { return ticksFrozen >= 140; }

    public int getPortalCooldown() { return portalCooldown; }

    public void setPortalCooldown(int cooldown) { this.portalCooldown = cooldown; }

    public void setPortalCooldown() { this.portalCooldown = 300; }

    public boolean isOnPortalCooldown() { return portalCooldown > 0; }

    public boolean canChangeDimensions(Level from, Level to) { return true; }

    public boolean canUsePortal(boolean allowPassengers) {
        return (allowPassengers || !isPassenger()) && isAlive();
    }

    /**
     * Minecraft maps the brightness through the dimension's ambient light curve and gives 0 in
     * unloaded chunks; this stub scales it linearly by 1/15.
     */
    public float getLightLevelDependentMagicValue() {
        return level.getMaxLocalRawBrightness(BlockPos.containing(getX(), getEyeY(), getZ())) / 15.0F;
    }

    // ----- interaction -----

    public boolean isPickable() { return false; }

    public float getPickRadius() { return 0.0F; }

    public boolean isControlledByLocalInstance() { return !level.isClientSide(); }

    public boolean isPushable() { return false; }

    public boolean canBeCollidedWith() { return false; }

    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other); }

    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }

    public boolean isAttackable() { return true; }

    public boolean skipAttackInteraction(Entity attacker) { return false; }

    public boolean isIgnoringBlockTriggers() { return false; }

    public boolean ignoreExplosion(net.minecraft.world.level.Explosion explosion) { return false; }

    public net.minecraft.world.level.material.PushReaction getPistonPushReaction() {
        return net.minecraft.world.level.material.PushReaction.NORMAL;
    }

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public InteractionResult interactAt(Player player, Vec3 at, InteractionHand hand) { return InteractionResult.PASS; }

    public void playerTouch(Player player) {
    }

    @Nullable
    public ItemStack getPickResult() { return null; }

    @Nullable
    public ItemStack getWeaponItem() { return null; }

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }

    /**
     * Minecraft also emits the entity-die game event; this stub only removes.
     */
    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public boolean isAlive() { return !isRemoved(); }

    public void handleEntityEvent(byte id) {
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public void playSound(SoundEvent sound) {
        playSound(sound, 1.0F, 1.0F);
    }

    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event) {
        gameEvent(event, this);
    }

    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event,
                          @Nullable Entity source) {
        level.gameEvent(event, position(), net.minecraft.world.level.gameevent.GameEvent.Context.of(source));
    }

    @Nullable
    public ItemEntity spawnAtLocation(ItemLike item) { return spawnAtLocation(item, 0); }

    @Nullable
    public ItemEntity spawnAtLocation(ItemLike item, int offsetY) {
        return spawnAtLocation(new ItemStack(item), (float) offsetY);
    }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float offsetY) {
        if (stack.isEmpty() || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + offsetY, getZ(), stack);
        item.setDefaultPickUpDelay();
        if (captureDrops != null) captureDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) size = 1.0;
        // Minecraft multiplies by the view scale too; this stub leaves viewScale out of the
        // distance.
        size *= 64.0;
        return distance < size * size;
    }

    public boolean shouldRender(double x, double y, double z) {
        return shouldRenderAtSqrDistance(distanceToSqr(x, y, z));
    }

    public boolean shouldShowName() { return isCustomNameVisible() && hasCustomName(); }

    public void startSeenByPlayer(ServerPlayer player) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    public boolean isMultipartEntity() { return false; }

    @Nullable
    public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() { return null; }

    // ----- ticking and removal -----

    public void tick() {
        baseTick();
    }

    /**
     * Minecraft's baseTick also dismounts from a removed vehicle, runs portal travel and syncs the
     * on-fire flag; this stub does none of these.
     */
    public void baseTick() {
        if (boardingCooldown > 0) boardingCooldown--;
        if (portalCooldown > 0) portalCooldown--;
        updateInWaterState();
        if (!level.isClientSide() && remainingFireTicks > 0) {
            if (fireImmune()) {
                setRemainingFireTicks(Math.max(0, remainingFireTicks - 4));
            } else {
                if (remainingFireTicks % 20 == 0 && !isInLava()) hurt(damageSources().onFire(), 1.0F);
                setRemainingFireTicks(remainingFireTicks - 1);
            }
        }
        if (isInLava()) {
            if (!fireImmune()) {
                igniteForSeconds(15.0F);
                if (!level.isClientSide()) hurt(damageSources().lava(), 4.0F);
            }
            fallDistance *= 0.5F;
        }
        if (isInWater() && remainingFireTicks > 0) clearFire();
        if (getY() < level.getMinBuildHeight() - 64) onBelowWorld();
        this.firstTick = false;
    }

    protected void onBelowWorld() { discard(); }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    public boolean isRemoved() { return removalReason != null; }

    @Nullable
    public RemovalReason getRemovalReason() { return removalReason; }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public void discard() { remove(RemovalReason.DISCARDED); }

    /**
     * Minecraft also tells the level's callback, so the entity leaves the level's lists; this stub
     * only records the reason and unhooks riders.
     */
    public final void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    public void unsetRemoved() { this.removalReason = null; }

    public void onAddedToLevel() {
    }

    public void onRemovedFromLevel() {
    }

    public void onClientRemoval() {
    }

    public boolean shouldBeSaved() {
        // Minecraft also declines to save a vehicle whose only passenger is a player; this stub
        // lacks that check.
        return (removalReason == null || removalReason.shouldSave()) && !isPassenger() && type.canSerialize();
    }

    public boolean isAlwaysTicking() { return false; }

    // ----- saving -----

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public boolean save(CompoundTag tag) {
        // Minecraft also refuses when the removal reason forbids saving; this stub saves a killed
        // or discarded entity that is not a passenger.
        if (isPassenger()) return false;
        String id = type.getEncodeId();
        if (id == null) return false;
        tag.putString(ID_TAG, id);
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Minecraft saves a passenger at its vehicle's position; this stub saves the entity's own.
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(getX()));
        pos.add(DoubleTag.valueOf(getY()));
        pos.add(DoubleTag.valueOf(getZ()));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x));
        motion.add(DoubleTag.valueOf(deltaMovement.y));
        motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(getYRot()));
        rotation.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        // Minecraft also saves TicksFrozen and the visual-fire flag; this stub does not.
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putInt("PortalCooldown", portalCooldown);
        tag.putUUID("UUID", uuid);
        // Minecraft stores the name as JSON text and parses it back; this stub stores plain text,
        // and load reads it as a literal, so styling and translations are flattened.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowingTag) tag.putBoolean("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag saved = serializeAttachments();
        if (!saved.isEmpty()) tag.put(ATTACHMENTS_TAG, saved);
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag list = new ListTag();
            for (Entity passenger : passengers) {
                CompoundTag p = new CompoundTag();
                if (passenger.saveAsPassenger(p)) list.add(p);
            }
            if (!list.isEmpty()) tag.put(PASSENGERS_TAG, list);
        }
        return tag;
    }

    public boolean saveAsPassenger(CompoundTag tag) {
        String id = type.getEncodeId();
        if (isRemoved() && !removalReason.shouldSave() || id == null) return false;
        tag.putString(ID_TAG, id);
        saveWithoutId(tag);
        return true;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6);
        ListTag motion = tag.getList("Motion", 6);
        ListTag rotation = tag.getList("Rotation", 5);
        // Minecraft clamps the loaded position to world limits, zeroes motion components beyond
        // ±10 and rejects non-finite values; this stub takes the values as saved.
        if (pos.size() == 3) {
            setPosRaw(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        if (motion.size() == 3) {
            setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        }
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
        }
        setOldPosAndRot();
        setYHeadRot(getYRot());
        setYBodyRot(getYRot());
        this.fallDistance = tag.getFloat("FallDistance");
        this.remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) this.airSupply = tag.getShort("Air");
        this.onGround = tag.getBoolean("OnGround");
        this.invulnerable = tag.getBoolean("Invulnerable");
        this.portalCooldown = tag.getInt("PortalCooldown");
        if (tag.hasUUID("UUID")) this.uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) this.customName = Component.literal(tag.getString("CustomName"));
        this.customNameVisible = tag.getBoolean("CustomNameVisible");
        this.silent = tag.getBoolean("Silent");
        this.noGravity = tag.getBoolean("NoGravity");
        this.glowingTag = tag.getBoolean("Glowing");
        if (tag.contains("Tags")) {
            tags.clear();
            ListTag list = tag.getList("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData")) this.persistentData = tag.getCompound("NeoForgeData").copy();
        if (tag.contains(ATTACHMENTS_TAG)) deserializeAttachments(tag.getCompound(ATTACHMENTS_TAG));
        readAdditionalSaveData(tag);
        refreshDimensions();
    }

    public void restoreFrom(Entity other) {
        CompoundTag tag = other.saveWithoutId(new CompoundTag());
        tag.remove("Dimension");
        load(tag);
        this.portalCooldown = other.portalCooldown;
    }

    @Nullable
    public String getEncodeId() { return type.getEncodeId(); }

    // ----- NeoForge attachments -----

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault(this));
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }

    public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }

    public <T> boolean hasData(Supplier<AttachmentType<T>> type) { return hasData(type.get()); }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T setData(AttachmentType<T> type, T data) { return (T) attachments.put(type, data); }

    @Nullable
    public <T> T setData(Supplier<AttachmentType<T>> type, T data) { return setData(type.get(), data); }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T removeData(AttachmentType<T> type) { return (T) attachments.remove(type); }

    @Nullable
    public <T> T removeData(Supplier<AttachmentType<T>> type) { return removeData(type.get()); }

    @SuppressWarnings("unchecked")
    public <T> java.util.Optional<T> getExistingData(AttachmentType<T> type) {
        return java.util.Optional.ofNullable((T) attachments.get(type));
    }

    public <T> java.util.Optional<T> getExistingData(Supplier<AttachmentType<T>> type) {
        return getExistingData(type.get());
    }

    private static final String ATTACHMENTS_TAG = "neoforge:attachments";

    /** The serializable attachments, each encoded with its codec under its registry name. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private CompoundTag serializeAttachments() {
        CompoundTag out = new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            AttachmentType type = e.getKey();
            if (!type.isSerializable() || !type.shouldSerialize(e.getValue())) continue;
            net.minecraft.resources.ResourceLocation key =
                    net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (key == null) continue;
            java.util.Optional<com.mojang.serialization.Codec> codec = type.codec();
            codec.ifPresent(c -> ((com.mojang.serialization.DataResult<net.minecraft.nbt.Tag>) c
                    .encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, e.getValue())).result()
                    .ifPresent(t -> out.put(key.toString(), t)));
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deserializeAttachments(CompoundTag in) {
        for (String name : in.getAllKeys()) {
            net.minecraft.resources.ResourceLocation key = net.minecraft.resources.ResourceLocation.tryParse(name);
            AttachmentType type = key == null ? null
                    : net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.get(key);
            if (type == null) continue;
            java.util.Optional<com.mojang.serialization.Codec> codec = type.codec();
            codec.ifPresent(c -> c.parse(net.minecraft.nbt.NbtOps.INSTANCE, in.get(name)).result()
                    .ifPresent(v -> attachments.put(type, v)));
        }
    }

    /** Copies the attachments marked to survive death onto a respawned copy of this entity. */
    public void copyAttachmentsOnDeathTo(Entity to) {
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            if (e.getKey().copyOnDeath()) to.attachments.put(e.getKey(), e.getValue());
        }
    }

    // ----- passengers and vehicle -----

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    @Nullable
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public boolean isPassenger() { return vehicle != null; }

    @Nullable
    public Entity getVehicle() { return vehicle; }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.isPassenger()) root = root.getVehicle();
        return root;
    }

    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }

    public boolean hasIndirectPassenger(Entity entity) {
        for (Entity passenger : passengers) {
            if (passenger.equals(entity) || passenger.hasIndirectPassenger(entity)) return true;
        }
        return false;
    }

    public List<Entity> getIndirectPassengers() {
        List<Entity> all = new ArrayList<>();
        for (Entity passenger : passengers) {
            all.add(passenger);
            all.addAll(passenger.getIndirectPassengers());
        }
        return all;
    }

    @Nullable
    public LivingEntity getControllingPassenger() { return null; }

    public boolean hasControllingPassenger() { return getControllingPassenger() != null; }

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity v = vehicle; v.vehicle != null; v = v.vehicle) {
            if (v.vehicle == this) return false;
        }
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityMountEvent(this, vehicle, level, true)).isCanceled()) {
            return false;
        }
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.gameEvent(net.minecraft.world.level.gameevent.GameEvent.ENTITY_MOUNT, this);
        return true;
    }

    protected boolean canRide(Entity vehicle) { return !isShiftKeyDown() && boardingCooldown <= 0; }

    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    /**
     * Minecraft puts a player first on the server unless the first passenger is already a player;
     * this stub always appends.
     */
    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        passengers.add(passenger);
    }

    /**
     * Minecraft throws if the passenger still names this entity as its vehicle; this stub removes
     * it regardless.
     */
    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
        passenger.boardingCooldown = 60;
    }

    public void removeVehicle() {
        if (vehicle != null) {
            if (!vehicle.isRemoved() && !isRemoved() && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.EntityMountEvent(this, vehicle, level, false)).isCanceled()) {
                return;
            }
            Entity old = vehicle;
            this.vehicle = null;
            old.removePassenger(this);
            old.gameEvent(net.minecraft.world.level.gameevent.GameEvent.ENTITY_DISMOUNT, this);
        }
    }

    public void stopRiding() { removeVehicle(); }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    public boolean shouldRiderSit() { return true; }

    public boolean canRiderInteract() { return false; }

    public final void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }

    protected void positionRider(Entity passenger, MoveFunction callback) {
        if (!hasPassenger(passenger)) return;
        Vec3 at = getPassengerRidingPosition(passenger);
        Vec3 offset = passenger.getVehicleAttachmentPoint(this);
        callback.accept(passenger, at.x - offset.x, at.y - offset.y, at.z - offset.z);
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        // Minecraft rotates the attachment point by this entity's yaw before adding it; this stub
        // adds it unrotated.
        return position().add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F));
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0.0, dimensions.height(), 0.0);
    }

    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y="
                + getY() + ", z=" + getZ() + "]";
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }

        public boolean shouldSave() { return save; }
    }

    public enum MovementEmission {
        NONE(false, false),
        SOUNDS(true, false),
        EVENTS(false, true),
        ALL(true, true);

        private final boolean sounds;
        private final boolean events;

        MovementEmission(boolean sounds, boolean events) {
            this.sounds = sounds;
            this.events = events;
        }

        public boolean emitsAnything() { return sounds || events; }

        public boolean emitsEvents() { return events; }

        public boolean emitsSounds() { return sounds; }
    }
}
