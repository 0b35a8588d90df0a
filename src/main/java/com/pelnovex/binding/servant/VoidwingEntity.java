package com.pelnovex.binding.servant;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.corpse.CorpseItems;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.servant.client.ServantClient;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideable;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Voidwing: a rideable winged servant. Called at an altar it drops out of the sky; its owner
 * can mount and fly it, or fold it into a whistle.
 */
public class VoidwingEntity extends PathfinderMob implements OwnableEntity, PlayerRideable {
    /**
     * Synced so the client also knows the owner: getControllingPassenger, and through it travel
     * and tickRidden, runs on both sides.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(VoidwingEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /** Ticks left of the arrival drop; doubles as the animation clock. 0 = arrived. */
    private static final EntityDataAccessor<Integer> DATA_ARRIVING =
            SynchedEntityData.defineId(VoidwingEntity.class, EntityDataSerializers.INT);
    /** Length of the arrival fall, in ticks — the wing reads the same clock to animate. */
    public static final int ARRIVE_TICKS = 56;
    /** Highest it drops from on arrival, and the least open sky needed to drop at all. */
    private static final int DROP_FROM = 22;
    private static final int DROP_AT_LEAST = 6;
    /** Rider seat offset, rotated with the body's yaw. */
    private static final Vec3 SEAT = new Vec3(0.0, 1.28, -0.1);

    /**
     * Speeds are in blocks per tick.
     */
    private static final double TOP_SPEED = 0.9;
    private static final double CLIMB = 0.45;
    private static final double RISE = 0.4;
    private static final double SINK = 0.5;
    private static final double GLIDE_SINK = 0.07;
    /** Sideways thrust from strafing input. */
    private static final double STRAFE = 0.25;
    /** Vertical speed given when taking off from the ground. */
    private static final double TAKEOFF = 0.62;
    /** Base rate toward the target velocity while driving; BEAT_ACCEL adds on the downstroke. */
    private static final double ACCEL = 0.035;
    private static final double BEAT_ACCEL = 0.09;
    /** Rates toward the target velocity when coasting: while sinking, and while gliding. */
    private static final double SINK_RATE = 0.08;
    private static final double GLIDE_RATE = 0.04;
    /** Horizontal speed kept per tick while gliding. */
    private static final double GLIDE_DRAG = 0.992;
    /** Fastest it falls when not ridden. */
    private static final double GLIDE_FALL = 0.14;

    private static final int REGEN_EVERY = 200;

    /**
     * Read only while DATA_ARRIVING counts down. Neither value is saved.
     */
    private double dropFrom;
    private double dropTo;
    /** Sneak pressed in the air; kept until the rider is on the ground with sneak released. */
    private boolean sinkHeld;
    /** Ticks until the deferred follow after a dismount below the world; 0 = none pending. */
    private int followIn;

    /** Wing animation (client-maintained). {@code flap} is the beat phase in radians
     *  (one full beat = 2π); {@code beat} is the 0..1 wingbeat strength; {@code fold}
     *  lerps 0..1 toward folded; {@code tuck}, {@code air} are 0..1; {@code bank} in degrees. */
    /** Whether the ridden wing is flying rather than walking. */
    private boolean airborne;

    /**
     * Each *O field holds last tick's value; the getters below interpolate between the two by
     * partialTick.
     */
    private float flap;
    private float flapO;
    private float beat;
    private float beatO;
    /**
     * Starts folded, the pose of a wing on the ground.
     */
    private float fold = 1.0F;
    private float foldO = 1.0F;
    private float tuck;
    private float tuckO;
    private float air;
    private float airO;
    private float bank;
    private float bankO;
    private float stretch;
    private float stretchO;
    /** Countdown of the idle stretch; 0 = not stretching. */
    private int stretchTicks;
    /** Last tick's horizontal speed, for the acceleration term in the wingbeat effort. */
    private double lastSpeed;
    private static final int STRETCH_TICKS = 50;

    public VoidwingEntity(EntityType<? extends VoidwingEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.lookControl = new LookControl(this) {
            @Override
            protected boolean resetXRotOnTick() {
                // While ridden the look control must not pull pitch back. tickRidden sets pitch
                // from the flight path.
                return !VoidwingEntity.this.isVehicle();
            }
        };
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25) // also the ridden pace
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_OWNER, Optional.empty());
        builder.define(DATA_ARRIVING, 0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this) {
            @Override
            public boolean canUse() {
                // Not while ridden: fly handles liquids itself. This goal would make it bob on its
                // own.
                return !VoidwingEntity.this.isVehicle() && super.canUse();
            }
        });
        // Idle looking around, only while waiting (not ridden, not arriving).
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0F) {
            @Override
            public boolean canUse() {
                return VoidwingEntity.this.waiting() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return VoidwingEntity.this.waiting() && super.canContinueToUse();
            }
        });
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this) {
            @Override
            public boolean canUse() {
                return VoidwingEntity.this.waiting() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return VoidwingEntity.this.waiting() && super.canContinueToUse();
            }
        });
    }

    /** Not ridden and not mid-arrival. */
    private boolean waiting() {
        return !isVehicle() && !arriving();
    }

    // --- calling ---------------------------------------------------------------------------

    /**
     * Summons a new Voidwing for the owner near the altar: it drops from the sky if there is
     * room above, otherwise it appears in place. Gives the owner a whistle. Returns false if
     * it could not be placed.
     */
    public static boolean call(ServerLevel level, BlockPos altar, ServerPlayer owner) {
        VoidwingEntity wing = ServantEntities.VOIDWING.get().create(level);
        if (wing == null) {
            return false;
        }
        Vec3 land = wing.findRoom(level, Vec3.atBottomCenterOf(altar),
                owner.position(), new double[] {2.0, 1.5, 2.6, 3.6, 4.8, 6.2});
        if (land == null) {
            return false;
        }
        // Yaw that points the wing's face at the owner: atan2 gives the world angle toward the
        // owner, and the -90 turns it into Minecraft's yaw, where 0 faces +Z.
        float yaw = (float) (Mth.atan2(owner.getZ() - land.z, owner.getX() - land.x) * Mth.RAD_TO_DEG) - 90.0F;
        wing.setOwner(owner.getUUID());
        wing.setPersistenceRequired();
        int room = wing.roomAbove(level, land, DROP_FROM);
        // Under DROP_AT_LEAST blocks of sky it appears in place instead of dropping.
        if (room >= DROP_AT_LEAST) {
            // Enough sky: fall into place over ARRIVE_TICKS.
            wing.moveTo(land.x, land.y + room, land.z, yaw, 0.0F);
            wing.dropFrom = land.y + room;
            wing.dropTo = land.y;
            wing.entityData.set(DATA_ARRIVING, ARRIVE_TICKS);
            // Sound placed halfway up the fall.
            level.playSound(null, land.x, land.y + room * 0.5, land.z,
                    ServantSounds.VOIDWING_FOLD.get(), SoundSource.NEUTRAL, 1.6F, 0.6F);
        } else {
            // No room to fall: appear on the spot.
            wing.moveTo(land.x, land.y, land.z, yaw, 0.0F);
            wing.unfoldEffects(level);
        }
        wing.setYHeadRot(yaw);
        wing.yBodyRot = yaw;
        level.addFreshEntity(wing);
        ItemStack whistle = new ItemStack(ServantItems.VOIDWING_WHISTLE.get());
        if (!owner.getInventory().add(whistle)) {
            owner.drop(whistle, false);
        }
        owner.displayClientMessage(Component.translatable("message.binding.servant.voidwing_comes")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
        return true;
    }

    /**
     * Searches rings of the given radii around {@code center}, starting on the side facing away
     * from {@code from}, for a spot where the wing fits, out of liquid, with solid ground just
     * below. Null if there is none.
     */
    @Nullable
    private Vec3 findRoom(Level level, Vec3 center, Vec3 from, double[] radii) {
        // Heading from `from` through `center`. Rings start on the side of center facing away from
        // `from`. In call this is the far side of the altar from the owner; in
        // followThroughTheDark it is behind the owner.
        double away = Math.atan2(center.z - from.z, center.x - from.x);
        for (double r : radii) {
            for (int k = 0; k < 12; k++) {
                // Directions alternate around the away heading in 30° steps (π/6 radians): k =
                // 0..11 gives 0, -30, +30, -60, +60, … +150, -180. That is twelve headings in all,
                // with the far side tried first.
                double a = away + ((k + 1) / 2) * 0.5235987755982988 * (k % 2 == 0 ? 1 : -1);
                double x = center.x + Math.cos(a) * r;
                double z = center.z + Math.sin(a) * r;
                for (int dy : new int[] {0, 1, -1, 2, -2}) {
                    // Heights tried in the order 0, +1, -1, +2, -2 around the centre's block
                    // level.
                    double y = Math.floor(center.y) + dy;
                    AABB box = getType().getSpawnAABB(x, y, z);
                    if (!level.noCollision(this, box) || level.containsAnyLiquid(box)) {
                        continue;
                    }
                    // Something solid must be right underneath.
                    if (!level.noCollision(this, box.move(0, -0.25, 0))) {
                        return new Vec3(x, y, z);
                    }
                }
            }
        }
        return null;
    }

    /** Open air straight up from a land spot, capped — how far the wing may fall to land. */
    private int roomAbove(Level level, Vec3 spot, int most) {
        AABB box = getType().getSpawnAABB(spot.x, spot.y, spot.z);
        int up = 0;
        // Counts whole blocks of clear space. It stops at most, and before the box would reach the
        // build limit.
        while (up < most && spot.y + up + 1 + box.getYsize() < level.getMaxBuildHeight()
                && level.noCollision(this, box.move(0, up + 1, 0))) {
            up += 1;
        }
        return up;
    }

    /** Drop finished: landing sound and dust. */
    private void land() {
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        playSound(ServantSounds.VOIDWING_FLAP.get(), 1.4F, 0.75F);
        BlockState ground = level().getBlockState(getOnPos());
        if (!ground.isAir()) {
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    getX(), getY() + 0.1, getZ(), 30, 0.9, 0.05, 0.9, 0.15);
        }
        server.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.3, getZ(),
                8, 1.0, 0.1, 1.0, 0.02);
    }

    private void unfoldEffects(ServerLevel level) {
        level.playSound(null, getX(), getY(), getZ(), ServantSounds.VOIDWING_FOLD.get(),
                SoundSource.NEUTRAL, 1.0F, 0.85F);
        level.sendParticles(ParticleTypes.SQUID_INK, getX(), getY() + 0.7, getZ(), 24, 0.7, 0.5, 0.7, 0.05);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 0.7, getZ(), 30, 0.8, 0.6, 0.8, 0.1);
    }

    public boolean arriving() {
        return entityData.get(DATA_ARRIVING) > 0;
    }

    /** Progress of the arrival drop, 0 to 1; 1 once arrived. */
    public float arrival(float partialTick) {
        int left = entityData.get(DATA_ARRIVING);
        if (left <= 0) {
            return 1.0F;
        }
        // Subtracting partialTick moves the countdown smoothly between ticks. With left 28 and
        // partialTick 0, progress is 1 - 28/56 = 0.5.
        return Mth.clamp(1.0F - (left - partialTick) / ARRIVE_TICKS, 0.0F, 1.0F);
    }

    // --- folding into the whistle ----------------------------------------------------------

    /**
     * Folds the wing into the held whistle if it is an empty one: saves the creature (without
     * identity, position and motion) into the whistle and removes it from the world.
     */
    public void foldInto(Player holder, InteractionHand hand) {
        ItemStack whistle = holder.getItemInHand(hand);
        // Only an unfilled whistle of this kind takes the wing, so a filled whistle is never
        // overwritten.
        if (!whistle.is(ServantItems.VOIDWING_WHISTLE.get())
                || whistle.has(ServantComponents.FOLDED.get())) {
            return;
        }
        // Riders are put off before the creature is saved and removed.
        ejectPassengers();
        if (isLeashed()) {
            // The leash item drops unless the holder is in creative mode.
            dropLeash(true, !holder.getAbilities().instabuild);
        }
        CompoundTag tag = new CompoundTag();
        // The saved tag includes "Owner" via addAdditionalSaveData, so the folded wing keeps its
        // owner.
        saveWithoutId(tag);
        // Identity, place and motion are set fresh when it unfolds.
        for (String key : new String[] {"UUID", "Pos", "Motion", "Rotation", "FallDistance",
                "Fire", "Air", "OnGround", "PortalCooldown", "Passengers", "HurtTime",
                "HurtByTimestamp", "DeathTime"}) {
            tag.remove(key);
        }
        whistle.set(ServantComponents.FOLDED.get(), new FoldedWing(
                CustomData.of(tag), Optional.ofNullable(getCustomName()), getHealth(), getMaxHealth()));
        if (level() instanceof ServerLevel server) {
            server.playSound(null, getX(), getY(), getZ(),
                    ServantSounds.VOIDWING_FOLD.get(), SoundSource.NEUTRAL, 1.0F, 1.15F);
            server.sendParticles(ParticleTypes.SQUID_INK, getX(), getY() + 0.7, getZ(), 20, 0.6, 0.4, 0.6, 0.02);
            server.sendParticles(ParticleTypes.PORTAL, getX(), getY() + 0.7, getZ(), 40, 0.7, 0.5, 0.7, 0.6);
        }
        discard();
        ModTriggers.fire(holder, "servant_fold");
    }

    /** Recreates a folded wing at the given spot and heading; null if it doesn't fit there. */
    @Nullable
    public static VoidwingEntity unfold(ServerLevel level, FoldedWing folded, Vec3 at, float yaw) {
        VoidwingEntity wing = ServantEntities.VOIDWING.get().create(level);
        if (wing == null) {
            return null;
        }
        // The tag carries no UUID, position or motion, so the fresh entity keeps its new UUID. The
        // lines below place it.
        wing.load(folded.creature().copyTag());
        wing.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        wing.setYHeadRot(yaw);
        wing.yBodyRot = yaw;
        wing.setDeltaMovement(Vec3.ZERO);
        // Nothing is added to the world when the spot is blocked.
        if (!level.noCollision(wing, wing.getBoundingBox())) {
            return null;
        }
        level.addFreshEntity(wing);
        wing.unfoldEffects(level);
        return wing;
    }

    // --- following its master --------------------------------------------------------------

    /**
     * Teleports the unridden wing next to its online owner, across dimensions if needed.
     */
    private void followThroughTheDark() {
        UUID owner = getOwnerUUID();
        if (owner == null || isVehicle() || !(level() instanceof ServerLevel server)) {
            return;
        }
        ServerPlayer master = server.getServer().getPlayerList().getPlayer(owner);
        if (master == null || !master.isAlive() || master.isSpectator()) {
            return;
        }
        // Room near the owner, starting behind them.
        Vec3 at = findRoom(master.level(), master.position(),
                master.position().add(master.getLookAngle()), new double[] {2.5, 3.5, 5.0, 7.0});
        if (at == null) {
            return;
        }
        if (master.level() == level()) {
            teleportTo(at.x, at.y, at.z);
            setDeltaMovement(Vec3.ZERO);
            unfoldEffects(server);
        } else {
            Entity moved = changeDimension(new DimensionTransition(master.serverLevel(), at,
                    Vec3.ZERO, master.getYRot(), 0.0F, DimensionTransition.DO_NOTHING));
            // After a dimension change the effects play on the entity that arrived.
            if (moved instanceof VoidwingEntity arrived) {
                arrived.unfoldEffects(master.serverLevel());
            }
        }
    }

    /**
     * Brings the wing back to its owner, or to the fallback spot if it could not follow them.
     */
    public void comeHome(ServerLevel fallbackLevel, Vec3 fallback) {
        if (!(level() instanceof ServerLevel here)) {
            return;
        }
        ejectPassengers();
        Vec3 before = position();
        followThroughTheDark();
        // followThroughTheDark either removed this entity (dimension change) or moved it. Only
        // when it stayed in this level unmoved is the fallback used.
        if (isRemoved() || level() != here || !position().equals(before)) {
            return;
        }
        if (fallbackLevel == here) {
            teleportTo(fallback.x, fallback.y, fallback.z);
            setDeltaMovement(Vec3.ZERO);
            unfoldEffects(here);
        } else {
            Entity moved = changeDimension(new DimensionTransition(fallbackLevel, fallback,
                    Vec3.ZERO, getYRot(), 0.0F, DimensionTransition.DO_NOTHING));
            if (moved instanceof VoidwingEntity arrived) {
                arrived.unfoldEffects(fallbackLevel);
            }
        }
    }

    // --- ownership & riding ----------------------------------------------------------------

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return entityData.get(DATA_OWNER).orElse(null);
    }

    public void setOwner(@Nullable UUID owner) {
        entityData.set(DATA_OWNER, Optional.ofNullable(owner));
    }

    public boolean isOwnedBy(@Nullable Entity entity) {
        UUID owner = getOwnerUUID();
        return entity != null && owner != null && owner.equals(entity.getUUID());
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Mid-drop it has no attention for anyone, owner or no.
        if (arriving()) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.getItemInHand(hand);
        // The whistle has its own use on the wing.
        if (held.is(ServantItems.VOIDWING_WHISTLE.get())) {
            return InteractionResult.PASS;
        }
        // Only a bare hand on an unridden wing, and not while sneaking; everything else goes to
        // the default handling.
        if (held.isEmpty() && !isVehicle() && !player.isSecondaryUseActive()) {
            if (getOwnerUUID() == null) {
                // Unowned: the first bare-handed player claims it and gets a whistle.
                if (player instanceof ServerPlayer serverPlayer) {
                    setOwner(player.getUUID());
                    setPersistenceRequired();
                    ItemStack whistle = new ItemStack(ServantItems.VOIDWING_WHISTLE.get());
                    if (!serverPlayer.getInventory().add(whistle)) {
                        serverPlayer.drop(whistle, false);
                    }
                    player.displayClientMessage(Component.translatable("message.binding.servant.voidwing_claimed")
                            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
                }
                // Success on both sides, though only the server sets the owner.
                return InteractionResult.sidedSuccess(level().isClientSide);
            }
            if (!isOwnedBy(player)) {
                if (!level().isClientSide) {
                    player.displayClientMessage(Component.translatable("message.binding.servant.voidwing_not_yours")
                            .withStyle(ChatFormatting.GRAY), true);
                }
                return InteractionResult.sidedSuccess(level().isClientSide);
            }
            // Owner mounts; no saddle needed.
            if (!level().isClientSide) {
                // The rider takes the wing's heading when mounting.
                player.setYRot(getYRot());
                player.setXRot(getXRot());
                player.startRiding(this);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        return super.mobInteract(player, hand);
    }

    /** Only its owner steers it. */
    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        // A passenger who is not the owner gets no control.
        return getFirstPassenger() instanceof Player rider && isOwnedBy(rider) ? rider : null;
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        // Only the owner's mount turns gravity off. tick also keeps the flag in line each tick.
        if (!level().isClientSide && passenger instanceof ServerPlayer rider && isOwnedBy(rider)) {
            // Ridden, the wings carry it.
            setNoGravity(true);
            ModTriggers.fire(rider, "servant_ride");
        }
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // Owner got off below the world: unless it is ridden again within two ticks, the wing
        // goes after its owner.
        if (passenger instanceof ServerPlayer rider && isOwnedBy(rider) && getY() < level().getMinBuildHeight()
                && level() instanceof ServerLevel server) {
            // The follow is deferred two ticks and re-checked. If the owner mounts again in that
            // time, it stays put; if it was removed, nothing happens.
            followIn = 2;
        }
        // Fall distance built up while riding is dropped on dismount.
        passenger.resetFallDistance();
        // Once no owner is steering, flight state is reset.
        if (getControllingPassenger() == null) {
            // No rider: gravity back on, flight state reset.
            if (!level().isClientSide) {
                setNoGravity(false);
            }
            sinkHeld = false;
            airborne = false;
        }
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // The seat offset turns with the body's yaw, so the rider stays over the same point of the
        // back.
        return SEAT.yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    /** Puts the rider beside the body, main-arm side first. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Main-arm side first, then the other side.
        for (float turn : new float[] {passenger.getMainArm() == HumanoidArm.RIGHT ? 90.0F : -90.0F,
                passenger.getMainArm() == HumanoidArm.RIGHT ? -90.0F : 90.0F}) {
            Vec3 side = getCollisionHorizontalEscapeVector(getBbWidth(), passenger.getBbWidth(),
                    getYRot() + turn);
            Vec3 spot = dismountSpot(side, passenger);
            if (spot != null) {
                return spot;
            }
        }
        // Boxed in on both sides: on top.
        return position().add(0.0, getBbHeight(), 0.0);
    }

    @Nullable
    private Vec3 dismountSpot(Vec3 side, LivingEntity passenger) {
        double x = getX() + side.x;
        double z = getZ() + side.z;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, getBoundingBox().minY, z);
        // Dismount spots higher than 0.75 above the top of the body are not used.
        double top = getBoundingBox().maxY + 0.75;
        for (Pose pose : passenger.getDismountPoses()) {
            pos.set(x, getBoundingBox().minY, z);
            while (pos.getY() < top) {
                double floor = level().getBlockFloorHeight(pos);
                if (pos.getY() + floor > top) {
                    break;
                }
                if (DismountHelper.isBlockFloorValid(floor)) {
                    Vec3 spot = new Vec3(x, pos.getY() + floor, z);
                    if (DismountHelper.canDismountTo(level(), passenger, passenger.getLocalBoundsForPose(pose).move(spot))) {
                        passenger.setPose(pose);
                        return spot;
                    }
                }
                pos.move(Direction.UP);
            }
        }
        return null;
    }

    // --- flight ----------------------------------------------------------------------------

    /** Strafe and forward input from the rider; no vertical input. */
    @Override
    protected Vec3 getRiddenInput(Player rider, Vec3 input) {
        // Height is not taken from movement input. Rise and sink come from ServantClient in fly.
        return new Vec3(rider.xxa, 0.0, rider.zza);
    }

    /** Ridden pace is the movement speed attribute. */
    @Override
    protected float getRiddenSpeed(Player rider) {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    @Override
    protected void tickRidden(Player rider, Vec3 input) {
        super.tickRidden(rider, input);
        // Only where the ridden movement is computed locally is rotation set; body and head below
        // follow on both sides.
        if (isControlledByLocalInstance()) {
            // In the air a 100° gap closes by 35° this tick.
            float target = rider.getYRot();
            if (airborne) {
                // In the air it turns gradually toward the rider's facing.
                setYRot(getYRot() + Mth.wrapDegrees(target - getYRot()) * 0.35F);
            } else {
                // On the ground it turns with the rider at once.
                setYRot(target);
            }
            // Pitch follows the flight path, not the rider's look.
            Vec3 v = getDeltaMovement();
            // Nose-up is negative pitch. Climbing at 45° gives -36°, clamped to -35°. The result
            // is then eased a quarter of the way per tick.
            float pitch = airborne
                    ? Mth.clamp((float) -Mth.atan2(v.y, v.horizontalDistance()) * Mth.RAD_TO_DEG * 0.8F,
                            -35.0F, 40.0F)
                    : 0.0F;
            setXRot(getXRot() + (pitch - getXRot()) * 0.25F);
        }
        yBodyRot = getYRot();
        // The head follows the rider's look, at most 50° off the body.
        yHeadRot = getYRot() + Mth.clamp(Mth.wrapDegrees(rider.getYRot() - getYRot()), -50.0F, 50.0F);
    }

    @Override
    public void travel(Vec3 input) {
        if (arriving()) {
            return; // the drop is scripted; nothing else may move it
        }
        if (getControllingPassenger() instanceof Player rider && isAlive()) {
            fly(rider, input);
            return;
        }
        super.travel(input);
        Vec3 v = getDeltaMovement();
        // Unridden, it never falls faster than 0.14 per tick.
        if (!onGround() && v.y < -GLIDE_FALL) {
            setDeltaMovement(v.x, -GLIDE_FALL, v.z); // the wing brakes its own fall
        }
    }

    /**
     * Ridden movement. On the ground without the rise key it walks. In the air, forward flies
     * along the rider's look, back brakes, no input glides; strafe slides it sideways, the rise
     * key climbs and the sink key (or the anchor effect) descends.
     */
    private void fly(Player rider, Vec3 input) {
        boolean anchored = rider.hasEffect(ModEffects.ANCHOR);
        // The isClientSide check comes first, so ServantClient is never touched on the server.
        // There, rise and sink are always false.
        boolean rise = level().isClientSide && ServantClient.rising() && !anchored;
        boolean sink = level().isClientSide && (ServantClient.sinking() || anchored);

        double forward = input.z;
        double strafe = input.x;
        Vec3 v = getDeltaMovement();

        // Grounded and not rising: walk. Rising from the ground: take off.
        if (onGround() && !rise) {
            airborne = false;
            walk(forward, strafe);
            return;
        }
        if (onGround()) {
            v = new Vec3(v.x, TAKEOFF, v.z);
            // At phase π/2, cos is 0 and about to go negative. The downstroke pulse therefore
            // starts on the takeoff tick.
            flap = Mth.HALF_PI;
        }
        airborne = true;
        Vec3 look = Vec3.directionFromRotation(rider.getXRot(), rider.getYRot());
        float yaw = rider.getYRot() * Mth.DEG_TO_RAD;
        // Perpendicular to the rider's heading: at yaw 0, facing +Z, this is +X. Positive strafe
        // input moves toward it.
        Vec3 left = new Vec3(Mth.cos(yaw), 0.0, Mth.sin(yaw));

        // Rising counts as driving, so it gets the stronger beat-driven rate.
        boolean driving = forward > 0.01 || rise;
        boolean braking = forward < -0.01;
        // Forward flies along the look, faster when diving, with the climb capped.
        Vec3 want;
        if (forward > 0.01) {
            // Diving adds up to 35%: looking straight down (look.y = -1) gives TOP_SPEED × 1.35 ≈
            // 1.215 per tick at full forward.
            want = look.scale(TOP_SPEED * forward * (1.0 + 0.35 * Math.max(0.0, -look.y)));
            if (want.y > CLIMB) {
                want = new Vec3(want.x, CLIMB, want.z);
            }
        } else if (braking) {
            // Braking: shed horizontal speed and sink slowly.
            want = new Vec3(0.0, -GLIDE_SINK, 0.0);
        } else {
            // Gliding: keep the current heading and sink slowly.
            want = new Vec3(v.x, -GLIDE_SINK, v.z);
        }
        // Strafing slides it sideways.
        want = want.add(left.scale(strafe * STRAFE));
        if (rise) {
            // Rise lifts the target by RISE from at least level, capped at CLIMB. A glide target
            // of -0.07 becomes 0.4; a forward climb of 0.3 becomes 0.45.
            want = new Vec3(want.x, Math.min(CLIMB, Math.max(want.y, 0.0) + RISE), want.z);
        }
        if (sink) {
            // The sink key always wins over climbing.
            want = new Vec3(want.x, Math.min(want.y, -SINK), want.z);
        }
        // Steer toward the target velocity; while driving, harder on the downstroke.
        double pulse = Math.max(0.0, -Mth.cos(flap));
        // Worked rates. Driving at a full downstroke gives 0.035 + 0.09 = 0.125 of the gap closed
        // per tick, and 0.035 between strokes. Sinking with no input gives 0.08, gliding gives
        // 0.04.
        double rate = (!driving && !braking) ? (sink ? SINK_RATE : GLIDE_RATE)
                : ACCEL + BEAT_ACCEL * pulse;
        // The velocity moves a fraction `rate` of the way toward want each tick.
        Vec3 next = v.add(want.subtract(v).scale(rate));
        // While gliding, want keeps the current horizontal speed, so only this drag slows it:
        // 0.992^100 ≈ 0.45 of the speed is left after 100 ticks.
        if (!driving && !braking) {
            // Gliding slowly loses horizontal speed.
            next = new Vec3(next.x * GLIDE_DRAG, next.y, next.z * GLIDE_DRAG);
        }
        if (isInWater() || isInLava()) {
            // In liquid, 30% of the speed is lost each tick and 0.04 of lift is added.
            next = next.scale(0.7).add(0.0, 0.04, 0.0); // sluggish and buoyant in liquid
        }
        setDeltaMovement(next);
        move(MoverType.SELF, next);
        calculateEntityAnimation(true);
    }

    /** Grounded: vanilla ground physics under stick input, half speed sideways, slower backward. */
    private void walk(double forward, double strafe) {
        BlockPos below = getBlockPosBelowThatAffectsMyMovement();
        float friction = level().getBlockState(below).getFriction(level(), below, this);
        // Same ground acceleration as vanilla's friction-influenced speed.
        moveRelative(getSpeed() * (0.21600002F / (friction * friction * friction)),
                new Vec3(strafe * 0.5, 0.0, forward > 0.0 ? forward : forward * 0.35));
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        float drag = friction * 0.91F;
        // drag is 0.546 on friction 0.6. Vertical gets 0.08 gravity and 0.98 air drag every tick.
        setDeltaMovement(v.x * drag, (v.y - 0.08) * 0.98, v.z * drag);
        calculateEntityAnimation(false);
    }

    /** Server side: clears the rider's fall distance and cancels their crouch while sneak is
     *  used for sinking. */
    private void holdRider(ServerPlayer rider) {
        // Riding clears fall distance each tick, so landing from a flight does no fall damage to
        // the rider.
        rider.resetFallDistance();
        boolean sneaking = rider.isShiftKeyDown();
        if (!onGround()) {
            if (sneaking) {
                // Sneak pressed in the air counts as sinking until released on the ground.
                sinkHeld = true;
            }
        } else if (!sneaking) {
            sinkHeld = false;
        }
        // Sneak used for sinking is taken off the rider so they don't crouch. This also holds on
        // the ground while sinkHeld lasts.
        if (sneaking && (sinkHeld || !onGround())) {
            rider.setShiftKeyDown(false);
        }
    }

    // --- body ------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            tickWings();
            return;
        }
        int left = entityData.get(DATA_ARRIVING);
        // The scripted drop owns the server tick. Gravity, riding, regeneration and following are
        // all skipped until it ends. descend gets left-1, so the first call writes 55 and the last
        // writes 0.
        if (left > 0) {
            descend(left - 1);
            return;
        }
        boolean ridden = getControllingPassenger() != null;
        // Ridden, it flies without gravity. Unridden far below the world, it stops and hangs
        // there until it can follow its owner.
        boolean lost = !ridden && getY() < level().getMinBuildHeight() - 16;
        // Only changes the flag when it differs from what is wanted.
        if (isNoGravity() != (ridden || lost)) {
            setNoGravity(ridden || lost);
        }
        if (lost) {
            setDeltaMovement(Vec3.ZERO);
        }
        if (followIn > 0 && --followIn == 0 && !isVehicle()) {
            followThroughTheDark();
        }
        if (getControllingPassenger() instanceof ServerPlayer rider) {
            holdRider(rider);
        } else {
            sinkHeld = false;
        }
        // One point every 200 ticks: from 1 to its 40 maximum takes 39 × 200 = 7800 ticks.
        if (tickCount % REGEN_EVERY == 0 && isAlive() && getHealth() < getMaxHealth()) {
            heal(1.0F); // slow natural regeneration
        }
        // Retried once a second while lost. followThroughTheDark does nothing until the owner is
        // online, alive and not spectating.
        if (tickCount % 20 == 0 && getY() < level().getMinBuildHeight() - 16) {
            // Lost below the world: try to rejoin its owner.
            followThroughTheDark();
        }
    }

    /**
     * One tick of the arrival drop: eases from dropFrom down to dropTo, slowing toward the
     * ground, and lands on the last tick. The tick counter doubles as the wing animation clock.
     */
    private void descend(int left) {
        entityData.set(DATA_ARRIVING, left);
        double s = 1.0 - left / (double) ARRIVE_TICKS;
        // Quadratic ease-out: the speed shrinks as the ground nears. With a 22-block drop and
        // ARRIVE_TICKS 56, the wing is 22 above dropTo at left 56, 5.5 above at left 28, and
        // exactly on dropTo at left 0.
        double y = dropTo + (dropFrom - dropTo) * (1.0 - s) * (1.0 - s);
        double was = getY();
        setPos(getX(), y, getZ());
        // The motion carries the per-tick step of the drop, and it is cleared on the landing tick.
        setDeltaMovement(0.0, y - was, 0.0);
        if (left == 0) {
            setDeltaMovement(Vec3.ZERO);
            land();
        }
    }

    /** Runs the wing animation from outside the entity's own tick. */
    public void tickWingsAsStandIn() {
        tickWings();
    }

    private void tickWings() {
        flapO = flap;
        beatO = beat;
        foldO = fold;
        tuckO = tuck;
        airO = air;
        bankO = bank;
        stretchO = stretch;

        int arriving = entityData.get(DATA_ARRIVING);
        double vx = getX() - xo;
        double vy = getY() - yo;
        double vz = getZ() - zo;

        double speed = Math.sqrt(vx * vx + vz * vz);
        // Change in horizontal speed since last tick.
        double accel = speed - lastSpeed;
        lastSpeed = speed;
        boolean flying = arriving > 0 || (!onGround() && !isInWater() && !isPassenger());

        float effort = 0.0F;
        float tuckTo = 0.0F;
        if (arriving > 0) {
            // Tucked for most of the drop, beating hard to brake for the last part.
            boolean braking = 1.0F - arriving / (float) ARRIVE_TICKS > 0.55F;
            effort = braking ? 1.0F : 0.05F;
            tuckTo = braking ? 0.0F : 1.0F;
        } else if (flying) {
            // Climbing, speeding up and flying slowly work the wings harder; a steep fall tucks them.
            effort = (float) Mth.clamp(0.2 + vy * 2.5 + accel * 14.0 + (speed < 0.25 ? 0.35 : 0.0), 0.0, 1.0);
            // Tucking starts once it falls faster than 0.3 per tick: at -0.6 it is 0.54.
            tuckTo = (float) Mth.clamp((-vy - 0.3) * 1.8, 0.0, 1.0);
            if (tuckTo > 0.3F) {
                effort *= 0.3F; // tucked wings barely beat
            }
        }
        // At 0.15 per tick about 80% of a change shows after 10 ticks.
        beat += (effort - beat) * 0.15F; // slow settle — wings spool up, they do not snap
        tuck += (tuckTo - tuck) * 0.2F;
        air += ((flying ? 1.0F : 0.0F) - air) * 0.2F;
        // Unfolds quickly on takeoff (0.35) and folds slowly on landing (0.12).
        fold += ((flying ? 0.0F : 1.0F) - fold) * (flying ? 0.35F : 0.12F);

        float before = flap;
        if (flying) {
            // Between 0.26 and 0.6 radians per tick: a full beat of 2π takes about 24 ticks at
            // beat 0 and about 10.5 at beat 1.
            flap += 0.26F + 0.34F * beat;
        }
        // Flap sound once per beat cycle, louder with stronger beats.
        if (flying && !isSilent() && beat > 0.15F
                && Mth.cos(before) >= 0.0F && Mth.cos(flap) < 0.0F) {
            level().playLocalSound(getX(), getY() + 0.8, getZ(), ServantSounds.VOIDWING_FLAP.get(),
                    getSoundSource(), 0.35F + 0.65F * beat, 0.85F + random.nextFloat() * 0.25F, false);
        }

        // Bank into turns by how fast the yaw changes.
        float bankTo = flying ? Mth.clamp(-Mth.wrapDegrees(getYRot() - yRotO) * 2.2F, -30.0F, 30.0F) : 0.0F;
        bank += (bankTo - bank) * 0.2F;

        // Idle quirk: now and then, on the ground and unridden, it stretches its wings.
        if (!flying && !isVehicle() && stretchTicks == 0 && random.nextInt(700) == 0) {
            stretchTicks = STRETCH_TICKS;
        }
        if (stretchTicks > 0) {
            stretchTicks--;
        }
        // A half sine over STRETCH_TICKS, peaking at 1 halfway through.
        stretch = stretchTicks > 0 ? Mth.sin((1.0F - stretchTicks / (float) STRETCH_TICKS) * Mth.PI) : 0.0F;
    }

    public float flap(float partialTick) {
        return Mth.lerp(partialTick, flapO, flap);
    }

    /** 0..1 wingbeat strength. */
    public float beat(float partialTick) {
        return Mth.lerp(partialTick, beatO, beat);
    }

    public float fold(float partialTick) {
        return Mth.lerp(partialTick, foldO, fold);
    }

    public float tuck(float partialTick) {
        return Mth.lerp(partialTick, tuckO, tuck);
    }

    public float air(float partialTick) {
        return Mth.lerp(partialTick, airO, air);
    }

    public float bank(float partialTick) {
        return Mth.lerp(partialTick, bankO, bank);
    }

    /** 0..1 stretch amount. */
    public float stretch(float partialTick) {
        return Mth.lerp(partialTick, stretchO, stretch);
    }

    // --- damage, death, persistence --------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Invulnerable while arriving, except to damage that bypasses invulnerability.
        if (arriving() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        // Its owner can only hurt it directly with the flaying knife.
        if (isOwnedBy(source.getEntity())) {
            if (!(source.getEntity() instanceof Player owner)
                    || source.getDirectEntity() != owner
                    || !owner.getMainHandItem().is(CorpseItems.FLAYING_KNIFE.get())) {
                return false;
            }
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        // Its owner counts as an ally.
        return isOwnedBy(entity) || super.isAlliedTo(entity);
    }

    /** Tells the owner how it died, if death messages are shown. */
    @Override
    public void die(DamageSource source) {
        if (!level().isClientSide && level().getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)
                && getOwner() instanceof ServerPlayer owner) {
            owner.sendSystemMessage(getCombatTracker().getDeathMessage());
        }
        super.die(source);
    }

    /** No fall damage. */
    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /** The wings reach past the hitbox, so cull by a wider box. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Culling box 2.8 wider each side and 1.2 taller than the hitbox.
        return getBoundingBox().inflate(2.8, 1.2, 2.8);
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    public boolean requiresCustomPersistence() {
        return true;
    }

    public int getAmbientSoundInterval() {
        return 200;
    }

    @Nullable
    protected SoundEvent getAmbientSound() {
        // No ambient sound in the air.
        return onGround() ? ServantSounds.VOIDWING_AMBIENT.get() : null; // silent in the air
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return ServantSounds.VOIDWING_HURT.get();
    }

    protected SoundEvent getDeathSound() {
        return ServantSounds.VOIDWING_DEATH.get();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID owner = getOwnerUUID();
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without "Owner" clears the owner.
        setOwner(tag.hasUUID("Owner") ? tag.getUUID("Owner") : null);
    }
}
