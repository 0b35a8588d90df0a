package com.pelnovex.binding.cult.great.grafter;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.registry.ModParticles;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.joml.Vector3f;

/**
 * A sinew thread, thrown by a grafter or flung by a player.
 *
 * It flies until it catches a living thing, then stitches it to a nearby partner or,
 * failing one, to the spot where it stood, and pulls the two ends together while they
 * stand further apart than its length. A third mode hauls an acolyte to its grafter.
 */
public class SinewThread extends Entity {

    /** Travelling, looking for flesh. */
    public static final byte FLYING = 0;
    /** Holding its catch. */
    public static final byte STITCHED = 1;
    /** Pulling an acolyte to its grafter. */
    public static final byte HAULING = 2;

    /** Blocks per tick. */
    static final double SPEED = 1.5;
    /** How far past its target it flies before giving up. */
    static final double OVERSHOOT = 2.0;

    /** Slack length; beyond it the thread pulls. */
    public static final double LENGTH = 2.6;
    /** How far from the caught entity a partner may stand. */
    private static final double PARTNER_REACH = 3.5;
    /** Ticks a grafter's thread holds. */
    public static final int HOLD = 160;
    public static final int HOLD_NEEDLE = 60;
    /** Ticks a flung thread holds. */
    public static final int HOLD_SKIN = 120;

    /** Damage figures handed to {@link GrafterHarm} on a hit. */
    static final float THROUGH = 1.5F;
    static final float ARMOURED = 2.5F;

    /**
     * Both ends and the owner are kept as synced entity ids rather than references, so client and
     * server resolve the same entities. -1 means none, and every getter below turns it into null.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER = SynchedEntityData.defineId(SinewThread.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FROM = SynchedEntityData.defineId(SinewThread.class, EntityDataSerializers.INT);
    /** -1 is pinned to the ground, not to a person. */
    private static final EntityDataAccessor<Integer> DATA_TO = SynchedEntityData.defineId(SinewThread.class, EntityDataSerializers.INT);
    /** Where the caught entity stood; the anchor when there is no partner. */
    private static final EntityDataAccessor<Vector3f> DATA_KNOT = SynchedEntityData.defineId(SinewThread.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Byte> DATA_STATE = SynchedEntityData.defineId(SinewThread.class, EntityDataSerializers.BYTE);

    /**
     * Set only by the factory methods, and never synced or saved, so it is always null on the
     * client.
     */
    @Nullable
    private Entity thrower;
    private Vec3 aim = Vec3.ZERO;
    /** Distance to the aim point. */
    private double reach;
    private double flown;
    private int hold;
    private int age;
    private boolean skin;

    public SinewThread(EntityType<? extends SinewThread> type, Level level) {
        super(type, level);
        // Moves only by setPos and ignores block collision. Flight does its own clip against
        // blocks instead.
        this.noPhysics = true;
    }

    /** Thrown from one point toward another; gives up a little past the target. */
    public static SinewThread thrown(ServerLevel level, Entity thrower, Vec3 from, Vec3 at) {
        SinewThread t = new SinewThread(GrafterEntities.THREAD.get(), level);
        t.thrower = thrower;
        // Only a grafter counts as owner. A player's thread keeps -1, so owner() returns null for
        // it.
        t.entityData.set(DATA_OWNER, thrower instanceof GrafterEntity g ? thrower.getId() : -1);
        t.setPos(from);
        t.aim = at;
        Vec3 d = at.subtract(from);
        t.reach = d.length();
        t.setDeltaMovement(d.normalize().scale(SPEED));
        // The previous position starts at the launch point, so the first rendered frame does not
        // interpolate from the world origin.
        t.xo = from.x;
        t.yo = from.y;
        t.zo = from.z;
        return t;
    }

    /** Flung by a player. Catches by the player's rules rather than a grafter's. */
    public static SinewThread flung(ServerLevel level, ServerPlayer thrower, Vec3 from, Vec3 at) {
        SinewThread t = thrown(level, thrower, from, at);
        t.skin = true;
        return t;
    }

    /** Pinned where the caught entity stands, with no partner. */
    public static SinewThread stitchToGround(ServerLevel level, @Nullable Entity by, LivingEntity caught, int hold) {
        SinewThread t = new SinewThread(GrafterEntities.THREAD.get(), level);
        t.thrower = by;
        t.entityData.set(DATA_OWNER, -1);
        t.setPos(caught.position());
        // loud is false, so this makes no hit sound, but it still sprays blood and tells any
        // player involved.
        t.stitch(level, caught, null, hold, false);
        return t;
    }

    /** A strand from the acolyte to its owner. No pinning. */
    public static SinewThread haul(ServerLevel level, GrafterEntity grafter, LivingEntity acolyte) {
        SinewThread t = new SinewThread(GrafterEntities.THREAD.get(), level);
        t.thrower = grafter;
        t.entityData.set(DATA_OWNER, grafter.getId());
        t.entityData.set(DATA_FROM, acolyte.getId());
        t.entityData.set(DATA_TO, grafter.getId());
        t.entityData.set(DATA_STATE, HAULING);
        // A haul lasts at most 40 ticks unless it is ended sooner.
        t.hold = 40;
        t.setPos(acolyte.position().add(grafter.position()).scale(0.5).add(0, 1, 0));
        return t;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OWNER, -1);
        builder.define(DATA_FROM, -1);
        builder.define(DATA_TO, -1);
        builder.define(DATA_KNOT, new Vector3f());
        builder.define(DATA_STATE, FLYING);
    }

    public byte state() {
        return entityData.get(DATA_STATE);
    }

    @Nullable
    public GrafterEntity owner() {
        return level().getEntity(entityData.get(DATA_OWNER)) instanceof GrafterEntity g ? g : null;
    }

    @Nullable
    public Entity from() {
        int id = entityData.get(DATA_FROM);
        return id < 0 ? null : level().getEntity(id);
    }

    @Nullable
    public Entity to() {
        int id = entityData.get(DATA_TO);
        return id < 0 ? null : level().getEntity(id);
    }

    /** Where it is pinned, if pinned to nothing. */
    public Vec3 knot() {
        Vector3f k = entityData.get(DATA_KNOT);
        return new Vec3(k.x(), k.y(), k.z());
    }

    /** Whether this stitched strand holds this entity. */
    public boolean holds(Entity e) {
        return state() == STITCHED && (e == from() || e == to());
    }

    @Override
    public void tick() {
        super.tick();
        xo = getX();
        yo = getY();
        zo = getZ();
        // Everything below runs on the server only. The client just renders the synced state, so
        // age advances only on the server.
        if (!(level() instanceof ServerLevel level)) return;
        // Expires after a fixed lifetime whatever it is doing.
        if (++age > 400) {
            discard();
            return;
        }
        switch (state()) {
            case FLYING -> fly(level);
            case STITCHED -> tickStitched(level);
            default -> tickHaul(level);
        }
    }

    // Flight
    // -----------------------------------------------------------------------------------------

    private void fly(ServerLevel level) {
        Vec3 from = position();
        // Moves by its current velocity.
        Vec3 v = getDeltaMovement();
        Vec3 to = from.add(v);
        // Only block collision shapes stop the thread. Fluids do not.
        HitResult wall = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The path is cut short at the wall, so entities standing behind it cannot be caught.
        if (wall.getType() != HitResult.Type.MISS) to = wall.getLocation();

        LivingEntity caught = null;
        double best = Double.MAX_VALUE;
        Entity thrower = this.thrower;
        // The wide box only gathers candidates. The real test is the segment against each box
        // grown by 0.35, and the entry point nearest the start wins.
        AABB sweep = new AABB(from, to).inflate(0.6);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, sweep, e -> mayCatch(e, thrower))) {
            AABB box = e.getBoundingBox().inflate(0.35);
            Optional<Vec3> hit = box.clip(from, to);
            if (hit.isEmpty()) continue;
            double d = hit.get().distanceToSqr(from);
            if (d < best) {
                best = d;
                caught = e;
            }
        }

        if (caught != null) {
            setPos(caught.position().add(0, caught.getBbHeight() * 0.5, 0));
            // A raised shield facing the throw cuts the thread and is disabled.
            if (caught instanceof Player p && p.isBlocking() && facing(p, from)) {
                level.playSound(null, p.getX(), p.getEyeY(), p.getZ(),
                    GrafterSounds.THREAD_CUT.get(), SoundSource.HOSTILE, 1.2F, 1.2F);
                p.disableShield();
                discard();
                return;
            }
            catchIt(level, caught, thrower);
            return;
        }

        // Reached only when no entity was caught, so an entity in front of a wall takes precedence
        // over the wall.
        if (wall.getType() != HitResult.Type.MISS) {
            // Hit a block: a spatter of blood and it is gone.
            level.sendParticles(ModParticles.BLOOD.get(), to.x, to.y, to.z, 4, 0.1, 0.1, 0.1, 0.02);
            discard();
            return;
        }

        setPos(to);
        flown += v.length();
        // Gives up a little past its target.
        if (flown > reach + OVERSHOOT) discard();
    }

    /** What the thread may catch, given who threw it. */
    private boolean mayCatch(LivingEntity e, @Nullable Entity thrower) {
        // Also used to choose partners, so these exclusions apply to both ends of a stitch.
        if (!e.isAlive() || e == thrower || e.isSpectator()) return false;
        if (e instanceof Player p && p.isCreative()) return false;
        if (e.getType().is(Tags.EntityTypes.BOSSES)) return false;
        if (e.isPassenger()) return false;
        // A flung thread spares players, the Greats, the thrower's pets and allies.
        if (skin) {
            if (e instanceof Player || e.getType().is(GrafterEntity.GREATS)) return false;
            if (e instanceof OwnableEntity o && thrower != null && thrower.getUUID().equals(o.getOwnerUUID())) return false;
            // With no living thrower, everything that passed the checks above may be caught.
            return !(thrower instanceof LivingEntity t && t.isAlliedTo(e));
        }
        // A grafter's thread catches whatever the grafter would harm.
        if (thrower instanceof GrafterEntity g) return g.harms(e);
        return !(thrower instanceof LivingEntity t && t.isAlliedTo(e));
    }

    /** Whether the player is turned toward the incoming thread. */
    private static boolean facing(Player player, Vec3 from) {
        Vec3 look = player.getViewVector(1.0F);
        Vec3 to = from.subtract(player.getEyePosition()).normalize();
        return look.dot(to) > 0.3;
    }

    private void catchIt(ServerLevel level, LivingEntity caught, @Nullable Entity thrower) {
        if (thrower instanceof GrafterEntity g) {
            // A flung thread never takes this branch, because its thrower is a player. It deals
            // its own 3.0 below instead.
            GrafterHarm.deal(level, caught, GrafterHarm.STITCH, this, g, level.damageSources().mobProjectile(this, g), 1.5F, ARMOURED);
        }
        // A flung thread pins what it takes to the nearest catchable thing.
        if (skin) {
            caught.hurt(level.damageSources().thrown(this, thrower), 3.0F);
            LivingEntity partner = null;
            // Starting at the reach squared drops candidates in the corners of the inflated box,
            // which lie beyond 3.5.
            double best = PARTNER_REACH * PARTNER_REACH;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, caught.getBoundingBox().inflate(PARTNER_REACH), e -> e != caught && mayCatch(e, thrower))) {
                double d = e.distanceToSqr(caught);
                if (d < best) {
                    best = d;
                    partner = e;
                }
            }
            stitch(level, caught, partner, HOLD_SKIN, true);
            return;
        }
        // Pinned to what stands near it, or to the ground if nothing does.
        LivingEntity partner = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, caught.getBoundingBox().inflate(PARTNER_REACH),
            e -> e != caught && e != thrower && e.isAlive() && !e.isPassenger()
                && (mayCatch(e, thrower) || GrafterEntity.ownKind(e)))) {
            double d = e.distanceToSqr(caught);
            // Out of reach is no partner.
            if (d > PARTNER_REACH * PARTNER_REACH || e.getType().is(Tags.EntityTypes.BOSSES)) continue;
            // Players first, then the grafter's own kind, then anything else.
            double rank = d + (e instanceof Player ? 0 : GrafterEntity.ownKind(e) ? 20 : 40);
            if (rank < best) {
                best = rank;
                partner = e;
            }
        }
        stitch(level, caught, partner, HOLD, true);
    }

    private void stitch(ServerLevel level, LivingEntity caught, @Nullable LivingEntity partner, int hold, boolean loud) {
        // State and ends are set before place(), which reads from(), to() and the knot.
        entityData.set(DATA_STATE, STITCHED);
        entityData.set(DATA_FROM, caught.getId());
        entityData.set(DATA_TO, partner == null ? -1 : partner.getId());
        // The knot stays where the caught entity stood when it was stitched.
        Vec3 knot = caught.position();
        entityData.set(DATA_KNOT, new Vector3f((float) knot.x, (float) knot.y, (float) knot.z));
        this.hold = hold;
        setDeltaMovement(Vec3.ZERO);
        place();
        if (loud) {
            level.playSound(null, caught.getX(), caught.getY(0.5), caught.getZ(),
                GrafterSounds.THREAD_HIT.get(), SoundSource.HOSTILE, 1.4F, 0.9F + level.random.nextFloat() * 0.2F);
        }
        level.sendParticles(ModParticles.BLOOD.get(), caught.getX(), caught.getY(0.5), caught.getZ(), 10, 0.2, 0.3, 0.2, 0.05);
        if (caught instanceof ServerPlayer p) {
            MutableComponent m = partner == null
                ? Component.translatable("message.binding.grafter.stitched_ground")
                : Component.translatable("message.binding.grafter.stitched_to", partner.getDisplayName());
            p.displayClientMessage(m.withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        }
        if (partner instanceof ServerPlayer p) {
            p.displayClientMessage(Component.translatable("message.binding.grafter.stitched_to", caught.getDisplayName())
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
        }
    }

    /** Centres the entity a little below the midpoint of its two ends. */
    private void place() {
        Entity from = from();
        Entity to = to();
        if (from == null) return;
        Vec3 a = from.position().add(0, from.getBbHeight() * 0.5, 0);
        // A ground end sits 0.15 above the knot, while an entity end sits at half its height.
        Vec3 b = to != null ? to.position().add(0, to.getBbHeight() * 0.5, 0) : knot().add(0, 0.15, 0);
        Vec3 mid = a.add(b).scale(0.5);
        setPos(mid.x, mid.y - 0.25, mid.z);
    }

    // Held
    // -----------------------------------------------------------------------------------------

    private void tickStitched(ServerLevel level) {
        Entity from = from();
        Entity to = to();
        // hold is only counted down once the ends are known to be alive. Any end that has left
        // this level ends the stitch.
        if (from == null || !from.isAlive() || (to != null && !to.isAlive()) || --hold <= 0
            || from.level() != level || (to != null && to.level() != level)) {
            discard();
            return;
        }

        place();

        // Stretched past its length, the thread pulls both ends together, or the caught one back to the knot.
        Vec3 a = from.position();
        // Distances are measured between feet positions, not the mid-heights that place() uses.
        Vec3 b = to != null ? to.position() : knot();
        Vec3 way = b.subtract(a);
        double d = way.length();
        if (d > LENGTH) {
            // The pull grows with the overstretch, up to a cap.
            double over = d - LENGTH;
            // For example, at d = 3.6 the overstretch is 1.0 and the pull is 0.42. The 0.55 cap is
            // reached at about d = 4.03. With two ends, each gets 60% of the pull, in opposite
            // directions.
            double pull = Math.min(0.55, 0.12 + over * 0.3);
            Vec3 dir = way.scale(1 / d);
            if (to != null) {
                tug(from, dir.scale(pull * 0.6));
                tug(to, dir.scale(-pull * 0.6));
            } else {
                tug(from, dir.scale(pull));
            }
            if (age % 10 == 0) level.playSound(null, getX(), getY(), getZ(),
                GrafterSounds.THREAD_TUG.get(), SoundSource.HOSTILE, 0.8F, 0.9F + level.random.nextFloat() * 0.2F);
        }

        if (age % 4 == 0) {
            level.sendParticles(GrafterEntity.SINEW, getX(), getY() + 0.25, getZ(), 1, 0.1, 0.1, 0.1, 0);
        }
    }

    /**
     * Pull at something by changing its velocity. Creative and spectator players are left alone.
     */
    static void tug(Entity e, Vec3 pull) {
        // Only server players get this exemption. Every other entity is always tugged.
        if (e instanceof ServerPlayer p && (p.isCreative() || p.isSpectator())) return;
        Vec3 v = e.getDeltaMovement();
        // Horizontal speed is damped and pulled; vertical speed only ever rises.
        e.setDeltaMovement(v.x * 0.5 + pull.x, Math.max(v.y, pull.y * 0.2 + 0.04), v.z * 0.5 + pull.z);
        // Players move on their own client, and hurtMarked has the server send this new velocity
        // to them. Without it the pull would not reach a player.
        e.hurtMarked = true;
        if (e instanceof LivingEntity l) l.setSprinting(false);
    }

    private void tickHaul(ServerLevel level) {
        Entity from = from();
        GrafterEntity owner = owner();
        // The haul ends when its hold runs out or the owner's action is no longer 8.
        if (from == null || !from.isAlive() || owner == null || !owner.isAlive() || --hold <= 0
            || owner.action() != 8) {
            discard();
            return;
        }
        // The target is 1.6 above the owner's feet.
        Vec3 chest = owner.position().add(0, 1.6, 0);
        Vec3 way = chest.subtract(from.position());
        double d = way.length();
        // The pull grows with distance up to 0.9. For example, at d = 5 it is 0.65, and the cap is
        // reached at about 8.1. Inside 1 block it stops pulling.
        if (d > 1) tug(from, way.scale(Math.min(0.9, 0.25 + d * 0.08) / d));
        place();
    }

    // What has it held
    // -----------------------------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The client never applies damage here.
        if (isRemoved() || !(level() instanceof ServerLevel level)) return false;
        if (state() == STITCHED) {
            // The grafter's own kind cannot cut it.
            Entity by = source.getEntity();
            // Damage with no entity behind it, such as fire, still cuts the thread.
            if (by instanceof LivingEntity l && GrafterEntity.ownKind(l)) return false;
            level.playSound(null, getX(), getY(), getZ(), GrafterSounds.THREAD_CUT.get(), SoundSource.HOSTILE,
                1.4F, 0.95F + level.random.nextFloat() * 0.1F);
            level.sendParticles(GrafterEntity.SINEW, getX(), getY() + 0.2, getZ(), 12, 0.3, 0.3, 0.3, 0.05);
            // Cutting another player loose fires a trigger for the cutter.
            if (by instanceof ServerPlayer cutter) {
                Entity from = from(), to = to();
                // The trigger fires only if the cutter freed some other player. Cutting only
                // oneself loose does not count.
                if ((from instanceof ServerPlayer a && a != cutter) || (to instanceof ServerPlayer b && b != cutter))
                    ModTriggers.fire(cutter, "grafter_cut_loose");
                cutter.displayClientMessage(
                    Component.translatable("message.binding.grafter.cut").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            }
            discard();
            return true;
        }
        // A flying or hauling thread cannot be hurt.
        return false;
    }

    /** Whether any thread holds this entity. */
    public static boolean isStitched(ServerLevel level, Entity held) {
        return !holding(level, held).isEmpty();
    }

    /**
     * Removes every thread holding this entity.
     */
    public static void free(ServerLevel level, Entity held) {
        // Threads are found by their own position, which sits near the midpoint of their ends. The
        // 6.6 margin therefore covers ends about 13 blocks apart.
        for (SinewThread t : level.getEntitiesOfClass(SinewThread.class, held.getBoundingBox().inflate(6.6),
            t -> t.holds(held))) {
            level.sendParticles(GrafterEntity.SINEW, t.getX(), t.getY() + 0.2, t.getZ(), 6, 0.2, 0.2, 0.2, 0.03);
            t.discard();
        }
    }

    public static List<SinewThread> holding(ServerLevel level, Entity held) {
        return level.getEntitiesOfClass(SinewThread.class, held.getBoundingBox().inflate(6.6),
            t -> t.holds(held));
    }

    // The body
    // -----------------------------------------------------------------------------------------

    @Override
    public boolean isPickable() {
        // Only a stitched thread can be targeted and hit. A flying or hauling one is passed
        // through.
        return state() == STITCHED;
    }

    @Override
    public boolean canBeHitByProjectile() {
        // Only a stitched thread can be shot.
        return state() == STITCHED;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so threads vanish when their chunk unloads. The two save methods
        // are therefore empty.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Drawn out to 96 blocks.
        return distance < 96 * 96;
    }
}
