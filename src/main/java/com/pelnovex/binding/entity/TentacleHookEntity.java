package com.pelnovex.binding.entity;

import com.pelnovex.binding.item.TentacleGrappleItem;
import com.pelnovex.binding.registry.ModEntities;
import com.pelnovex.binding.registry.ModSounds;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * A grapple tip. It flies where the player aims and either latches onto a
 * block, pulling the player toward it, or hooks a creature, which is pulled to
 * the player if small enough and otherwise pulls the player to it. Then it
 * retracts back to the owner.
 *
 * <p>State and the hooked entity are synced data; the one tip per player is
 * found through {@link #of}.
 */
public class TentacleHookEntity extends Projectile {

    /**
     * STATE holds one of these four values. The default branch in tick treats any other value as
     * FLYING.
     */
    public static final int FLYING = 0;
    public static final int LATCHED = 1;
    public static final int HOOKED = 2;
    public static final int RETRACTING = 3;

    /** How far the tip flies before retracting. */
    public static final double RANGE = 36.0;

    /** Latched for this long before slipping home on its own. */
    private static final int HOLD_TICKS = 70;

    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(TentacleHookEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> HOOKED_ID =
            SynchedEntityData.defineId(TentacleHookEntity.class, EntityDataSerializers.INT);

    /** The current tip per player, kept separately for each side. */
    private static final Map<Player, TentacleHookEntity> SERVER_HOOKS = new WeakHashMap<>();
    /**
     * These maps are static, so a client and server in one process would overwrite each other's
     * entry; each side therefore keeps its own. Weak keys let a player who is gone drop out of the
     * map.
     */
    private static final Map<Player, TentacleHookEntity> CLIENT_HOOKS = new WeakHashMap<>();

    @Nullable
    private BlockPos anchor;
    /**
     * Counts ticks spent in the current state. setState resets it on the server, and
     * onSyncedDataUpdated resets it on clients, so both sides time a state from its change.
     */
    private int stateTicks;

    public TentacleHookEntity(EntityType<? extends TentacleHookEntity> type, Level level) {
        super(type, level);
        this.noCulling = true;
    }

    public TentacleHookEntity(Level level, Player owner) {
        this(ModEntities.TENTACLE_HOOK.get(), level);
        setOwner(owner);
        Vec3 eye = owner.getEyePosition();
        setPos(eye.x, eye.y - 0.25, eye.z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STATE, FLYING);
        builder.define(HOOKED_ID, -1);
    }

    public int state() {
        return entityData.get(STATE);
    }

    /** Changes state and restarts the state timer. */
    private void setState(int state) {
        entityData.set(STATE, state);
        stateTicks = 0;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (STATE.equals(key)) stateTicks = 0;
    }

    /**
     * This player's tip, if they have one out.
     */
    @Nullable
    public static TentacleHookEntity of(Player player) {
        TentacleHookEntity hook = (player.level().isClientSide ? CLIENT_HOOKS : SERVER_HOOKS).get(player);
        // A stored entry can be stale: the tip may have been removed or its owner may have
        // changed. Either case yields null.
        return hook != null && !hook.isRemoved() && hook.getOwner() == player ? hook : null;
    }

    private void track(Player owner) {
        (level().isClientSide ? CLIENT_HOOKS : SERVER_HOOKS).put(owner, this);
    }

    @Nullable
    public Player playerOwner() {
        return getOwner() instanceof Player player ? player : null;
    }

    /** What the tip is attached to, if anything. */
    @Nullable
    public Entity hooked() {
        int id = entityData.get(HOOKED_ID);
        // -1 means nothing is hooked. The result is also null when the id no longer resolves on
        // this side.
        return id < 0 ? null : level().getEntity(id);
    }

    @Override
    public void tick() {
        super.tick();
        Player owner = playerOwner();
        if (owner == null) {
            // Only the server discards an ownerless tip. Clients just skip the tick and wait for
            // the removal.
            if (!level().isClientSide) discard();
            return;
        }
        // The tip re-registers every tick, so the map points to it even if the owner was unknown
        // when it was added.
        track(owner);
        if (!level().isClientSide && lostHold(owner)) {
            discard();
            return;
        }
        // Incremented before the state handler runs, so the first full tick in a new state sees 1.
        stateTicks++;
        switch (state()) {
            case LATCHED -> latched(owner);
            case HOOKED -> hooked(owner);
            case RETRACTING -> retracting(owner);
            default -> fly(owner);
        }
    }

    /** Whether the owner died, left, moved too far away or stopped holding the grapple. */
    private boolean lostHold(Player owner) {
        // Squared distance avoids a square root; 52 × 52 is 2704. Holding the grapple in either
        // hand keeps the hold.
        return !owner.isAlive() || owner.isRemoved() || owner.level() != level()
                || owner.distanceToSqr(this) > 52.0 * 52.0
                || !(owner.getMainHandItem().getItem() instanceof TentacleGrappleItem
                || owner.getOffhandItem().getItem() instanceof TentacleGrappleItem);
    }

    private void fly(Player owner) {
        // Only the server tests for hits.
        if (!level().isClientSide) {
            // Hits are checked along this tick's motion before the tip moves, so it stops at the
            // surface instead of passing through.
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() == HitResult.Type.BLOCK) {
                latchInto((BlockHitResult) hit);
                return;
            }
            if (hit.getType() == HitResult.Type.ENTITY) {
                hookInto((EntityHitResult) hit, owner);
                return;
            }
        }
        Vec3 motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        // Each tick keeps 99% of speed and adds 0.015 of downward pull.
        setDeltaMovement(motion.scale(0.99).add(0.0, -0.015, 0.0));
        updateRotation();
        // The tip retracts past RANGE or after 60 ticks of flight. Clients move it but leave that
        // decision to the server.
        if (!level().isClientSide && (distanceTo(owner) > RANGE || stateTicks > 60)) retract();
    }

    private void latchInto(BlockHitResult hit) {
        Vec3 at = hit.getLocation();
        setPos(at.x, at.y, at.z);
        setDeltaMovement(Vec3.ZERO);
        this.anchor = hit.getBlockPos();
        setState(LATCHED);
        BlockState state = level().getBlockState(anchor);
        level().playSound(null, at.x, at.y, at.z, ModSounds.GRAPPLE_LATCH.get(),
                SoundSource.PLAYERS, 1.0F, 0.9F + random.nextFloat() * 0.2F);
        if (level() instanceof ServerLevel server && !state.isAir()) {
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    at.x, at.y, at.z, 12, 0.1, 0.1, 0.1, 0.1);
        }
    }

    private void hookInto(EntityHitResult hit, Player owner) {
        Entity target = hit.getEntity();
        // The throw's strike.
        target.hurt(damageSources().thrown(this, owner), 2.0F);
        if (!target.isAlive()) {
            retract();            // the throw killed it; there is nothing left to haul
            return;
        }
        entityData.set(HOOKED_ID, target.getId());
        setDeltaMovement(Vec3.ZERO);
        setState(HOOKED);
        level().playSound(null, target.getX(), target.getY(0.5), target.getZ(),
                ModSounds.GRAPPLE_LATCH.get(), SoundSource.PLAYERS, 1.0F, 1.2F);
    }

    private void latched(Player owner) {
        // Only the owner's own client moves the player; the server just watches the hold.
        if (owner.isLocalPlayer()) haul(owner, position());
        if (level().isClientSide) return;
        owner.resetFallDistance();
        // A missing anchor also ends the hold; retract clears it, so that case is reached only
        // after a retract.
        if (this.anchor == null || level().getBlockState(this.anchor).isAir() || stateTicks > HOLD_TICKS) {
            retract();            // the anchor block is gone, or the hold ran out
        }
    }

    private void hooked(Player owner) {
        Entity target = hooked();
        if (target == null || !target.isAlive()) {
            if (!level().isClientSide) retract();
            return;
        }
        // The tip follows the target.
        setPos(target.getX(), target.getY(0.6), target.getZ());
        if (small(target)) {
            // Small targets are pulled to the owner by the server.
            if (level().isClientSide) return;
            // Aims 0.8 above the owner's feet. Speed is 0.3 + 0.07 × distance, capped at 1.1: at
            // 10 blocks it is 1.0, at 12 it is capped. A 0.06 lift is added on top.
            Vec3 to = owner.position().add(0, 0.8, 0).subtract(target.position());
            double d = to.length();
            // Stops within 2.2 blocks of the owner or after 40 ticks.
            if (d < 2.2 || stateTicks > 40) {
                retract();
                return;
            }
            target.setDeltaMovement(to.scale(1.0 / d).scale(Math.min(1.1, 0.3 + d * 0.07)).add(0, 0.06, 0));
            // Flags the entity so the server sends the new velocity to clients.
            target.hurtMarked = true;
            target.resetFallDistance();
        } else {
            // Larger targets pull the owner toward them instead, moved by the owner's own client.
            if (owner.isLocalPlayer()) haul(owner, position());
            if (level().isClientSide) return;
            owner.resetFallDistance();
            // Close enough is half the target's width plus 1.8; a target 2 wide gives 2.8.
            if (owner.distanceTo(target) < target.getBbWidth() * 0.5 + 1.8 || stateTicks > HOLD_TICKS) {
                retract();
            }
        }
    }

    private void retracting(Player owner) {
        Vec3 to = owner.getEyePosition().add(0, -0.4, 0).subtract(position());
        double d = to.length();
        // The tip arrives within 1.4 of a point 0.4 below the owner's eyes, or gives up after 40
        // ticks. The client only halts it and waits for the server to remove it.
        if (d < 1.4 || stateTicks > 40) {
            if (!level().isClientSide) discard();
            else setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Each step is at most 1.9 long. At 19 blocks the scale is 0.1; below 1.9 blocks the scale
        // is 1 and the step lands exactly.
        Vec3 step = to.scale(Math.min(1.0, 1.9 / d));
        setDeltaMovement(step);
        setPos(getX() + step.x, getY() + step.y, getZ() + step.z);
    }

    /** Wrench it back — from a block, a creature, or empty air. */
    public void retract() {
        // Repeat calls neither replay the sound nor restart the retract timer.
        if (state() == RETRACTING) return;
        if (state() != FLYING) {
            level().playSound(null, getX(), getY(), getZ(), ModSounds.GRAPPLE_RETRACT.get(),
                    SoundSource.PLAYERS, 0.8F, 1.0F + random.nextFloat() * 0.2F);
        }
        // Clearing both means later ticks no longer refer to the old block or creature.
        entityData.set(HOOKED_ID, -1);
        anchor = null;
        setState(RETRACTING);
    }

    /** Reel the holder toward a point. */
    private static void haul(Player player, Vec3 point) {
        // Distance is measured from the middle of the player's body, not the feet.
        Vec3 from = player.position().add(0, player.getBbHeight() * 0.5, 0);
        Vec3 to = point.subtract(from);
        double d = to.length();
        Vec3 v = player.getDeltaMovement();
        if (d > 1.8) {
            // Target speed is 0.45 + 0.06 × distance, capped at 1.35: at 10 blocks it is 1.05,
            // from 15 blocks on it is 1.35. Each tick closes 30% of the gap between current and
            // wanted velocity.
            Vec3 want = to.scale(1.0 / d).scale(Math.min(1.35, 0.45 + d * 0.06));
            v = v.add(want.subtract(v).scale(0.3));
            // Lift a grounded player off the ground unless the point is well below.
            if (player.onGround() && to.y > -1.0) v = v.add(0, 0.25, 0);
        } else {
            // Close: damp the motion and settle toward the point.
            v = v.scale(0.4).add(to.scale(0.15)).add(0, 0.075, 0);
        }
        player.setDeltaMovement(v);
        player.resetFallDistance();
    }

    /** Whether a target is light enough to be reeled in; bosses never are. */
    private static boolean small(Entity target) {
        if (target instanceof Player) return true;        // players are always pulled
        if (target instanceof LivingEntity living) {
            if (living.getType().is(Tags.EntityTypes.BOSSES)) return false;
            // Width² × height stands in for volume. A 0.6 × 0.6 × 1.8 body gives 0.648 and passes.
            // Max health must also be 40 or less.
            return living.getBbWidth() * living.getBbWidth() * living.getBbHeight() <= 1.3
                    && living.getMaxHealth() <= 40.0F;
        }
        return true;                                      // other entities count as small
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        Player owner = playerOwner();
        // Only living entities can be hit, never the owner or another tip. Other players count
        // only where the owner may harm them; an ownerless tip skips that check.
        return super.canHitEntity(target)
                && target != owner
                && target instanceof LivingEntity
                && !(target instanceof TentacleHookEntity)
                && (!(target instanceof Player other) || owner == null || owner.canHarmPlayer(other));
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        Player owner = playerOwner();
        if (owner != null) track(owner);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        (level().isClientSide ? CLIENT_HOOKS : SERVER_HOOKS).values().removeIf(hook -> hook == this);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 96 blocks, compared squared.
        return distance < 96.0 * 96.0;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        // Refusing dimension changes complements lostHold, which discards the tip once its owner's
        // level differs.
        return false;
    }
}
