/*
 * A short-lived crescent blade that a player flings from eye height: it flies straight for a few
 * ticks, damages each living entity its swept edge crosses, and then slows and fades away. fling
 * builds and spawns it on the server, and tick moves it each tick. On the server, tick also clips
 * each step against blocks, sweeps the crescent through cut to strike entities, and calls breakOn
 * at a wall. The synched LEFT and BROKE values let client and server compute the same tilt, frame,
 * edge shape and fade timing. The cut set and the spared id stop any entity from being struck
 * twice in one flight, and stop the entity passed to fling from being struck at all.
 */
package com.pelnovex.binding.spoils;

import com.pelnovex.binding.backofsky.kin.Drowsy;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class SlumberSlashEntity extends Entity {

    public static final double SPEED = 1.25D; // blocks per tick
    public static final int LIFE = 8;         // about 0.4 seconds of flight
    /**
     * With no wall hit, fade runs from tick 8 to tick 12, and the server discards the entity once
     * tickCount reaches 12.
     */
    public static final int FADE = 4;         // ticks the arc takes to fade out

    public static final double REACH = 10.0D;
    /**
     * strike doubles this to 12 against a sleeping target that is not immovable.
     */
    public static final float DAMAGE = 6.0F;
    public static final float WIDTH = 2.6F;   // length of the edge from tip to tip
    public static final float BOW = 0.45F;    // how far the middle of the crescent bows out
    public static final float SWEEP = 0.3F;   // how far the tips trail behind the middle
    public static final float THICK = 0.7F;

    /**
     * The angle is negated for left slashes.
     */
    public static final float TILT = 38.0F;   // cant of the crescent off horizontal

    private static final DustParticleOptions DUSK =
            new DustParticleOptions(new Vector3f(0.46F, 0.32F, 0.78F), 1.1F);
    private static final DustParticleOptions MOTES =
            new DustParticleOptions(new Vector3f(0.82F, 0.80F, 1.0F), 0.8F);

    /**
     * Synched so that clients cant the crescent the same way the server does.
     */
    private static final EntityDataAccessor<Boolean> LEFT =
            SynchedEntityData.defineId(SlumberSlashEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Holds the tick on which the arc met a wall, or -1 while it has not. Clients read it to start
     * the fade on the same tick.
     */
    private static final EntityDataAccessor<Integer> BROKE =
            SynchedEntityData.defineId(SlumberSlashEntity.class, EntityDataSerializers.INT);

    /**
     * Stored as a UUID and looked up again on every cut. If the player is not found, hits use
     * magic damage instead of the owner's source.
     */
    @Nullable
    private UUID owner;
    /**
     * The id of the entity passed to fling as struck, which the sweep skips; -1 when there is
     * none.
     */
    private int spared = -1;
    /**
     * Ids already hit during this flight, so each entity is damaged at most once across all ticks.
     */
    private final IntSet cut = new IntOpenHashSet();

    public SlumberSlashEntity(EntityType<? extends SlumberSlashEntity> type, Level level) {
        super(type, level);
        // The entity moves only through setPos in tick and finds walls with its own clip.
        this.noPhysics = true;
    }

    public static SlumberSlashEntity fling(ServerLevel level, ServerPlayer player, boolean left, @Nullable Entity struck) {
        SlumberSlashEntity slash = new SlumberSlashEntity(FirstdarkArmsEntities.SLUMBER_SLASH.get(), level);
        Vec3 look = player.getLookAngle();
        Vec3 side = SlumberSplit.side(player);
        // Starts 0.32 below the eyes, 0.55 ahead along the look, and 0.18 to one side, so left and
        // right slashes begin apart.
        Vec3 from = player.getEyePosition().add(0.0D, -0.32D, 0.0D)
                .add(look.scale(0.55D))
                .add(side.scale(left ? -0.18D : 0.18D));

        slash.setPos(from.x, from.y, from.z);
        slash.setYRot(player.getYRot());
        slash.setXRot(player.getXRot());
        // Setting the previous rotations equal to the current ones keeps the first rendered frame
        // from interpolating from zero.
        slash.yRotO = slash.getYRot();
        slash.xRotO = slash.getXRot();
        // Besides moving the slash, this velocity becomes the forward axis in frame.
        slash.setDeltaMovement(look.scale(SPEED));
        slash.owner = player.getUUID();
        slash.spared = struck == null ? -1 : struck.getId();
        slash.entityData.set(LEFT, left);

        level.addFreshEntity(slash);
        level.playSound(null, from.x, from.y, from.z,
                FirstdarkArmsSounds.SLUMBER_SLASH.get(), SoundSource.PLAYERS, 0.9F,
                (left ? 1.06F : 0.96F) + level.random.nextFloat() * 0.08F);
        return slash;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(LEFT, false);
        builder.define(BROKE, -1);
    }

    public boolean left() {
        return entityData.get(LEFT);
    }

    public float tilt() {
        return left() ? -TILT : TILT;
    }

    /**
     * Example, with no wall hit: at tickCount 10 and partialTick 0, (10 - 8) / 4 gives 0.5. Any
     * value before fadeFrom clamps to 0.
     */
    public float fade(float partialTick) {
        return Mth.clamp((tickCount + partialTick - fadeFrom()) / FADE, 0.0F, 1.0F);
    }

    private int fadeFrom() {
        int broke = entityData.get(BROKE);
        return broke >= 0 ? broke : LIFE;
    }

    public boolean flying() {
        // With LIFE 8, ticks 0 through 8 fly, unless BROKE has been set.
        return entityData.get(BROKE) < 0 && tickCount <= LIFE;
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();

        if (!flying()) {
            // The arc is spent or has met something: slow down and die out.
            setDeltaMovement(v.scale(0.55D));
            // Speed shrinks to 55% each tick while the arc fades. Only the server discards it,
            // because the server owns removal.
            setPos(position().add(getDeltaMovement()));
            if (!level().isClientSide && tickCount >= fadeFrom() + FADE) {
                discard();
            }
            return;
        }

        Vec3 from = position();
        Vec3 to = from.add(v);

        if (level() instanceof ServerLevel level) {
            // Stop the arc at a wall; the sweep below still picks up what it already crossed.
            BlockHitResult wall = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            if (wall.getType() != HitResult.Type.MISS) {
                to = wall.getLocation();
            }

            // The sweep must run before setPos so it covers the whole step from from to to. The
            // trail runs after it so particles appear at the new position.
            cut(level, from, to);
            setPos(to);
            trail(level);

            if (wall.getType() != HitResult.Type.MISS) {
                // This runs after cut, so entities on the clipped path are still hit on the tick
                // the arc breaks.
                breakOn(level, wall.getLocation());
            }
        } else {
            setPos(to);
        }
    }

    /**
     * The point of the blade edge at offset k along the arc (-1..1): spread across,
     * bowed out at the middle, and drawn back toward the tips.
     */
    public Vec3 edge(Vec3 at, double k) {
        // Example: at k = 0 the point sits 0.45 out along square. At k = ±1 it sits ±1.3 across,
        // with no bow, and 0.3 back along forward.
        Vec3[] frame = frame();
        return at.add(frame[1].scale(k * WIDTH * 0.5D))
                .add(frame[2].scale(BOW * (1.0D - k * k)))
                .add(frame[0].scale(-SWEEP * k * k));
    }

    /** {forward, across, square}: flight direction, the cant of the crescent, the axis the crescent bows along. */
    public Vec3[] frame() {
        // Uses velocity while the slash moves faster than 0.001 per tick; otherwise it falls back
        // to the stored rotation.
        Vec3 f = getDeltaMovement().lengthSqr() > 1.0E-6D
                ? getDeltaMovement().normalize()
                : Vec3.directionFromRotation(getXRot(), getYRot());

        // forward × up is zero when the flight is straight up or down, so right is then rebuilt
        // from yaw alone.
        Vec3 right = f.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 1.0E-4D) {
            float yaw = getYRot() * Mth.DEG_TO_RAD;
            right = new Vec3(-Mth.cos(yaw), 0.0D, -Mth.sin(yaw));
        }
        right = right.normalize();
        Vec3 up = right.cross(f).normalize();

        float t = tilt() * Mth.DEG_TO_RAD;
        // Turns right toward up by the tilt angle around forward; square comes out perpendicular
        // to both across and forward.
        Vec3 across = right.scale(Mth.cos(t)).add(up.scale(Mth.sin(t)));
        Vec3 square = across.cross(f).normalize();
        return new Vec3[]{f, across, square};
    }

    private void cut(ServerLevel level, Vec3 from, Vec3 to) {
        Player by = owner == null ? null : level.getPlayerByUUID(owner);

        List<AABB> sweeps = new ArrayList<>();
        AABB all = null;
        // Samples nine points, k = -1, -0.75, … 1. Each box spans that edge point at from and at
        // to, grown by 0.35. The union of the boxes serves as one broad query.
        for (int i = 0; i <= 8; i++) {
            double k = -1.0D + i * 0.25D;
            Vec3 a = edge(from, k);
            Vec3 b = edge(to, k);
            AABB box = new AABB(a, b).inflate(0.35F);
            sweeps.add(box);
            all = all == null ? box : all.minmax(box);
        }
        if (all == null) {
            return;
        }

        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, all,
                e -> e.getId() != spared && !cut.contains(e.getId()))) {
            AABB body = victim.getBoundingBox();

            boolean touched = false;
            for (AABB s : sweeps) {
                if (s.intersects(body)) {
                    touched = true;
                    break;
                }
            }
            // A body must touch at least one sample box, not just the union, and pass both the
            // fair check and inReach.
            if (!touched || !SpoilsHarm.fair(by, victim, null) || !inReach(level, from, to, body)) {
                continue;
            }

            // The id is recorded before the strike, so a failed hurt still counts as this flight's
            // hit.
            cut.add(victim.getId());
            strike(level, by, victim);
        }
    }

    /**
     * The point on the path nearest the body's centre reaches it unless a wall lies between them.
     */
    private boolean inReach(ServerLevel level, Vec3 from, Vec3 to, AABB body) {
        Vec3 mid = body.getCenter();
        Vec3 way = to.subtract(from);
        double len = way.lengthSqr();
        // t projects the body centre onto the path and is clamped to the segment. A zero-length
        // path uses from.
        double t = len < 1.0E-6D ? 0.0D : Mth.clamp(mid.subtract(from).dot(way) / len, 0.0D, 1.0D);
        Vec3 p = from.add(way.scale(t));

        Vec3 near = new Vec3(
                Mth.clamp(p.x, body.minX, body.maxX),
                Mth.clamp(p.y, body.minY, body.maxY),
                Mth.clamp(p.z, body.minZ, body.maxZ));
        // If p lies inside the body, it is reached with no ray test.
        if (near.distanceToSqr(p) < 1.0E-6D) {
            return true;
        }

        // Aims 20% of the way from the nearest surface point toward the centre. The ray then ends
        // just inside the body instead of on its face.
        Vec3 at = near.lerp(mid, 0.2D);
        return level.clip(new ClipContext(p, at, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    private void strike(ServerLevel level, @Nullable Player by, LivingEntity victim) {
        // Immovable targets never count as sleepers, so they take no double damage.
        boolean sleeper = Drowsy.asleep(victim) && !SpoilsHarm.immovable(victim);

        DamageSource source = by != null
                ? SpoilsDamage.source(level, FirstdarkArmsDamage.SLUMBER_SLASH, this, by)
                : level.damageSources().magic();

        boolean hurt = victim.hurt(source, DAMAGE * (sleeper ? 2.0F : 1.0F));

        // Hit effects show at 55% of body height even when hurt returned false.
        Vec3 at = victim.position().add(0.0D, victim.getBbHeight() * 0.55D, 0.0D);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 6, 0.2D, 0.25D, 0.2D, 0.08D);
        level.sendParticles(DUSK, at.x, at.y, at.z, 8, 0.25D, 0.3D, 0.25D, 0.0D);
        level.playSound(null, at.x, at.y, at.z, FirstdarkArmsSounds.SLUMBER_SLASH_HIT.get(),
                SoundSource.PLAYERS, 0.8F, 0.95F + level.random.nextFloat() * 0.1F);

        // Sleep state changes only after a hurt that landed on a living, movable target.
        if (!hurt || !victim.isAlive() || SpoilsHarm.immovable(victim)) {
            return;
        }
        // A sleeper is woken, through FirstdarkArms.wake when the owner is a server player; any
        // other target is made drowsy.
        if (sleeper) {
            if (by instanceof ServerPlayer player) {
                FirstdarkArms.wake(level, player, victim);
            } else {
                Drowsy.wake(victim);
            }
        } else {
            FirstdarkArms.drowse(level, victim);
        }
    }

    private void trail(ServerLevel level) {
        for (int i = 0; i < 3; i++) {
            // Each tick sends three specks at random points along the full edge, the first an
            // END_ROD.
            Vec3 p = edge(position(), level.random.nextDouble() * 2.0D - 1.0D);
            level.sendParticles(i == 0 ? ParticleTypes.END_ROD : DUSK,
                    p.x, p.y, p.z, 1, 0.04D, 0.04D, 0.04D, 0.0D);
        }
        if (tickCount % 2 == 0) {
            // Every other tick, one mote falls on the inner part of the edge, k in -0.8..0.8.
            Vec3 p = edge(position(), level.random.nextDouble() * 1.6D - 0.8D);
            level.sendParticles(MOTES, p.x, p.y, p.z, 1, 0.1D, 0.1D, 0.1D, 0.0D);
        }
    }

    private void breakOn(ServerLevel level, Vec3 at) {
        // Setting BROKE makes flying false from the next tick and starts the fade now. Speed drops
        // to 20%.
        entityData.set(BROKE, tickCount);
        setDeltaMovement(getDeltaMovement().scale(0.2D));

        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 10, 0.3D, 0.3D, 0.3D, 0.25D);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 6, 0.25D, 0.25D, 0.25D, 0.06D);
        level.sendParticles(DUSK, at.x, at.y, at.z, 10, 0.4D, 0.3D, 0.4D, 0.0D);
        level.playSound(null, at.x, at.y, at.z, FirstdarkArmsSounds.SLUMBER_SLASH_HIT.get(),
                SoundSource.PLAYERS, 0.6F, 0.75F + level.random.nextFloat() * 0.1F);
    }

    /**
     * The slash cannot be targeted or hit, so crosshairs and attacks pass through it.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The edge reaches 1.3 across plus the bow beyond the entity's own box, so 1.8 keeps the
        // whole crescent inside the culling bounds.
        return getBoundingBox().inflate(1.8F);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The slash renders out to 96 blocks.
        return distance < 96.0D * 96.0D;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
