package com.pelnovex.binding.unwoken.great.dreamherd;

import com.pelnovex.binding.unwoken.UnwokenEntities;
import com.pelnovex.binding.unwoken.UnwokenEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * A dreamherd's flock: the priest and acolytes it gathers, kept in formation
 * around the shepherd, woken together, and removed once orphaned.
 */
public final class Flock {
    /**
     * Entity tag marking a sheep as a flock member. The owning shepherd's UUID
     * is stored on the sheep itself under {@link #SHEPHERD}, since the
     * shepherd's own list does not outlive its chunk.
     */
    public static final String TAG = "binding.dreamherd_flock";
    private static final String SHEPHERD = "binding_dreamherd";

    /** Acolytes gathered alongside the one priest. */
    public static final int ACOLYTES = 5;

    /** Sideways and forward offsets from the shepherd per herd slot; slot 0 is the priest. */
    private static final double[][] HERD = {
            {0.0, 6.4}, {-1.3, 2.6}, {1.3, 2.6}, {-2.1, 4.5}, {0.0, 4.7}, {2.1, 4.5}};
    /**
     * Radius of the ring formation.
     */
    private static final double RING = 4.2;

    /** Radius of the kneeling circle in the dream formation. */
    private static final double DREAM_RING = 2.9;
    /** Sheep farther than this from their slot, while herding, have strayed. */
    private static final double STRAYED = 9.0;
    /** Give up on a long straggler after this many herding ticks. */
    private static final int WAIT_AT_MOST = 20 * 20;

    public enum Formation { HERD, RING, DREAM }

    private final DreamherdEntity shepherd;
    /** Priest first, then acolytes, in gather order; a member's index is its formation slot. */
    private final List<UUID> ids = new ArrayList<>();
    private final List<UnwokenEntity> live = new ArrayList<>();
    /**
     * Long.MIN_VALUE means "not resolved". Resetting to it forces the next members() call to
     * rebuild the live list within the same tick.
     */
    private long resolvedAt = Long.MIN_VALUE;
    private int waited;
    /**
     * Ticks left until the next re-steer.
     */
    private int drive;

    Flock(DreamherdEntity shepherd) {
        this.shepherd = shepherd;
    }

    /**
     * Living members loaded in the shepherd's level, resolved once per game tick.
     * A missing entity only means its chunk is unloaded, so it is kept; removed
     * or dead ones are forgotten.
     */
    public List<UnwokenEntity> members() {
        // On the client there is no flock; callers see an empty list.
        if (!(shepherd.level() instanceof ServerLevel level)) return Collections.emptyList();
        long now = level.getGameTime();
        if (now != resolvedAt) {
            resolvedAt = now;
            live.clear();
            Iterator<UUID> it = ids.iterator();
            while (it.hasNext()) {
                Entity e = level.getEntity(it.next());
                if (e instanceof UnwokenEntity u && u.isAlive()) live.add(u);
                else if (e != null && (e.isRemoved() || !e.isAlive())) it.remove();
            }
        }
        // The same list instance is returned every time and is rebuilt in place on the next game
        // tick, so hold a copy if it must outlive the tick.
        return live;
    }

    public int size() { return members().size(); }

    public int asleep() {
        int n = 0;
        for (UnwokenEntity u : members()) if (u.isAsleep()) n++;
        return n;
    }

    public int singers() {
        int n = 0;
        for (UnwokenEntity u : members())
            if (u.isAsleep() && u.isKneeling() && u.distanceToSqr(shepherd) < 36) n++;
        return n;
    }

    public boolean has(Entity entity) {
        // Checks ids rather than the live list, so an unloaded member still counts.
        return entity instanceof UnwokenEntity && ids.contains(entity.getUUID());
    }

    /**
     * The whole rite, once: five acolytes and the priest around the shepherd, on
     * solid ground, each adopted.
     */
    void gather(ServerLevel level, @Nullable BlockPos well) {
        float yaw = shepherd.getYRot();
        for (int i = 0; i <= ACOLYTES; i++) {
            EntityType<? extends UnwokenEntity> type = i == 0
                    ? UnwokenEntities.PRIEST.get() : UnwokenEntities.ACOLYTE.get();
            Vec3 at = place(level, i, Formation.HERD, yaw);
            for (int tries = 0; tries < 8 && !DreamherdSpawner.standable(level, at, type); tries++) {
                at = DreamherdEntity.ground(level,
                        shepherd.position().add(level.random.nextDouble() * 6 - 3, 0,
                                level.random.nextDouble() * 6 - 3), shepherd.position());
            }
            // After eight random tries within 3 blocks either way, the sheep falls back to the
            // shepherd's own position.
            if (!DreamherdSpawner.standable(level, at, type)) at = shepherd.position();

            UnwokenEntity sheep = type.create(level);
            if (sheep == null) continue;
            sheep.moveTo(at.x, at.y, at.z, yaw, 0);
            sheep.setYHeadRot(yaw);
            sheep.setYBodyRot(yaw);
            // Let spawn hooks finalize the mob as an event spawn.
            EventHooks.finalizeMobSpawn(sheep, level,
                    level.getCurrentDifficultyAt(BlockPos.containing(at)),
                    MobSpawnType.EVENT, null);
            adopt(sheep, well);
            sheep.setHome(BlockPos.containing(at), 0);
            // Only sheep the level accepted are recorded, so ids never holds a sheep that was
            // never spawned.
            if (level.addFreshEntity(sheep)) ids.add(sheep.getUUID());
        }
        // Re-resolve so the sheep added just now show up in members() this tick.
        resolvedAt = Long.MIN_VALUE;
    }

    private void adopt(UnwokenEntity sheep, @Nullable BlockPos well) {
        sheep.addTag(TAG);
        sheep.getPersistentData().putUUID(SHEPHERD, shepherd.getUUID());
        sheep.setPersistenceRequired(); // flock members never despawn
        if (well != null) sheep.setWell(well);
    }

    /** Where slot {@code i} belongs right now, clinging to the ground underfoot. */
    Vec3 place(ServerLevel level, int i, Formation formation, float yaw) {
        Vec3 at = shepherd.position();
        double x;
        double z;
        switch (formation) {
            case HERD -> {
                // Slots past the table reuse the last offset.
                double[] slot = HERD[Math.min(i, HERD.length - 1)];
                float a = yaw * Mth.DEG_TO_RAD;
                double fx = -Mth.sin(a);
                double fz = Mth.cos(a);
                // Yaw 0 faces +Z, so (fx, fz) is the forward unit vector and slot[0] runs
                // sideways. At yaw 0 the priest slot {0, 6.4} lands 6.4 blocks along +Z, and
                // {-1.3, 2.6} lands at x + 1.3, z + 2.6.
                x = at.x + fx * slot[1] - fz * slot[0];
                z = at.z + fz * slot[1] + fx * slot[0];
            }
            case RING, DREAM -> {
                double r = formation == Formation.RING ? RING : DREAM_RING;
                // Six slots spaced 60 degrees apart and offset by half a slot, turned with the
                // yaw. At yaw 0, slot 0 sits at 30 degrees and slot 5 at 330 degrees, so no slot
                // is straight ahead.
                double a = (i + 0.5) * Math.PI * 2 / 6 + yaw * Mth.DEG_TO_RAD;
                x = at.x + Math.sin(a) * r;
                z = at.z + Math.cos(a) * r;
            }
            default -> throw new IllegalStateException();
        }
        // Snap to the ground only when it lies within three blocks of the
        // shepherd's height; otherwise keep the shepherd's height.
        BlockPos column = BlockPos.containing(x, at.y, z);
        double y = at.y;
        if (level.isLoaded(column)) {
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    column.getX(), column.getZ());
            if (Math.abs(top - at.y) <= 3) y = top;
        }
        return new Vec3(x, y, z);
    }

    /**
     * One tick of herding. Sleeping members are walked to their formation slots,
     * re-steered every tenth tick or whenever their path is done; in the dream
     * formation they kneel facing the shepherd once close to their slot.
     *
     * @return true while a member has strayed and is still being waited for;
     *         once the wait runs out, far stragglers are faded and false is returned
     */
    boolean tick(ServerLevel level, Formation formation, float yaw) {
        List<UnwokenEntity> sheep = members();
        boolean strayed = false;
        // Counts down from 10, so steering happens every tenth tick. It starts at 0, so the first
        // tick always steers.
        boolean steer = --drive <= 0;
        if (steer) drive = 10;
        for (int i = 0; i < sheep.size(); i++) {
            UnwokenEntity u = sheep.get(i);
            // The formation slot comes from the id list, not the loop index, because members()
            // leaves out unloaded members and the two indices can differ.
            int slot = ids.indexOf(u.getUUID());
            if (!u.isAsleep()) {
                if (u.isFacingUp()) u.setFacingUp(false);
                continue;
            }
            Vec3 place = place(level, slot, formation, yaw);
            double d = u.position().distanceTo(place);
            if (formation == Formation.DREAM) {
                // Close enough: stop and kneel facing the shepherd.
                if (u.isKneeling()) continue;
                if (d < 1.8) {
                    u.getNavigation().stop();
                    float face = (float)(Mth.atan2(shepherd.getZ() - u.getZ(),
                            shepherd.getX() - u.getX()) * Mth.RAD_TO_DEG) - 90F;
                    u.setYRot(face);
                    u.setYBodyRot(face);
                    u.setYHeadRot(face);
                    u.setKneeling(true);
                    u.setFacingUp(true);
                    continue;
                }
            } else if (u.isKneeling()) {
                u.setKneeling(false);
                u.setFacingUp(false);
            }
            // Only the herd formation counts strays. Ring and dream never trigger the wait.
            if (formation == Formation.HERD && d > STRAYED) strayed = true;
            if (steer || (u.getNavigation().isDone() && d > 1.5)) {
                u.setHome(BlockPos.containing(place), 0);
                // Catch-up pace ramps with distance and is clamped.
                if (d > (formation == Formation.DREAM ? 0.9 : 1.2)) {
                    // The ramp is 0.9 at 2 blocks or less and reaches the 1.5 cap at 7 blocks. A
                    // sheep with base speed 0.12 walking 5 blocks away gets 1.0 * 1.26 = 1.26, or
                    // 1.89 in the dream formation.
                    double pace = UnwokenPace.of(u)
                            * Mth.clamp(0.9 + (d - 2) * 0.12, 0.9, 1.5)
                            * (formation == Formation.DREAM ? 1.5 : 1.0);
                    u.getNavigation().moveTo(place.x, place.y, place.z, pace);
                }
            }
        }
        if (!strayed) {
            waited = 0;
            return false;
        }
        // 400 consecutive strayed ticks is 20 seconds at 20 ticks per second. Any tick with no
        // stray resets the count at line 246.
        if (++waited < WAIT_AT_MOST) return true;
        // Sleeping stragglers more than twelve blocks from their slot are faded
        // and dropped from the flock.
        for (UnwokenEntity u : List.copyOf(sheep)) {
            int slot = ids.indexOf(u.getUUID());
            if (u.isAsleep() && u.position().distanceTo(place(level, slot, formation, yaw)) > 12) {
                fade(level, u);
                ids.remove(u.getUUID());
            }
        }
        // Dropped ids must leave the live list before anything reads it again.
        resolvedAt = Long.MIN_VALUE;
        waited = 0;
        return false;
    }

    /** Wakes the flock and everything around the shepherd; members that hunt a player cause target it. */
    void wakeAll(ServerLevel level, @Nullable LivingEntity cause) {
        for (UnwokenEntity u : members()) {
            u.setKneeling(false);
            u.setFacingUp(false);
        }
        UnwokenEntity.wakeAround(level, shepherd.position(), 24, null, false);
        if (cause instanceof Player player) {
            // This reuses the list already resolved this tick, so both loops see the same members.
            for (UnwokenEntity u : members())
                if (u.isAwake() && u.getTarget() == null && u.hunts(player)) u.setTarget(player);
        }
    }

    /** Settles every awake member; returns how many. */
    int lull() {
        int n = 0;
        for (UnwokenEntity u : members()) {
            if (!u.isAsleep()) { u.settle(); n++; }
        }
        return n;
    }

    /** Wakes sleeping members within {@code r} of {@code at}; returns how many. */
    int wakeRound(Vec3 at, double r, @Nullable LivingEntity cause) {
        int n = 0;
        for (UnwokenEntity u : members()) {
            if (u.isAsleep() && u.position().distanceToSqr(at) <= r * r) {
                u.startAwake(cause, false);
                n++;
            }
        }
        return n;
    }

    /**
     * The centre of the sleeping members near the shepherd, or a point just
     * ahead of the shepherd when fewer than two are close enough.
     */
    Vec3 fold() {
        double x = 0;
        double y = 0;
        double z = 0;
        int n = 0;
        for (UnwokenEntity u : members()) {
            // 81 is nine blocks squared. Only sheep within that range pull the centre.
            if (u.isAsleep() && u.distanceToSqr(shepherd) < 81) {
                x += u.getX();
                y += u.getY();
                z += u.getZ();
                n++;
            }
        }
        // With fewer than two sheep in range, the fallback is 2.6 blocks ahead along the same
        // forward vector used by HERD.
        if (n >= 2) return new Vec3(x / n, y / n, z / n);
        float a = shepherd.getYRot() * Mth.DEG_TO_RAD;
        return shepherd.position().add(-Mth.sin(a) * 2.6, 0, Mth.cos(a) * 2.6);
    }

    /** Turns awake members without a live target on the attacker. */
    void alert(Player attacker) {
        for (UnwokenEntity u : members()) {
            LivingEntity current = u.getTarget();
            if (u.isAwake() && (current == null || !current.isAlive()) && u.hunts(attacker))
                u.setTarget(attacker);
        }
    }

    /** Fades every member and forgets the flock. */
    void vanish(ServerLevel level) {
        for (UnwokenEntity u : members()) fade(level, u);
        ids.clear();
        live.clear();
    }

    static void fade(ServerLevel level, Entity e) {
        level.sendParticles(ParticleTypes.WHITE_SMOKE, e.getX(), e.getY(0.5), e.getZ(),
                14, 0.25, 0.6, 0.25, 0.01);
        e.discard();
    }

    /**
     * Only ids persist. The live cache, the wait counter and the steering countdown start over
     * after load.
     */
    void save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (UUID id : ids) list.add(NbtUtils.createUUID(id));
        tag.put("Flock", list);
    }

    void load(CompoundTag tag) {
        ids.clear();
        // 11 is the NBT int-array type that NbtUtils.createUUID writes. A list stored with another
        // element type reads back empty.
        for (Tag t : tag.getList("Flock", 11)) ids.add(NbtUtils.loadUUID(t));
        resolvedAt = Long.MIN_VALUE;
    }

    // --- orphaned sheep ---
    //
    // Flock members are tracked globally so that those whose shepherd is gone
    // can be removed.

    private static final Set<UnwokenEntity> SHEEP =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Per-sheep count of consecutive failed shepherd checks, stored in persistent data.
     */
    private static final String LOST = "binding_dreamherd_lost";

    static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof UnwokenEntity u)
                || !u.getTags().contains(TAG)) return;
        // A sheep joining a level starts its lost count over.
        u.getPersistentData().remove(LOST);
        SHEEP.add(u);
    }

    static void tickOrphans(MinecraftServer server) {
        // Orphan checks run once every 20 ticks, so the lost counts below count seconds of loaded
        // time.
        if (server.getTickCount() % 20 != 0 || SHEEP.isEmpty()) return;
        for (Iterator<UnwokenEntity> it = SHEEP.iterator(); it.hasNext();) {
            UnwokenEntity u = it.next();
            if (u.isRemoved() || !u.isAlive() || !(u.level() instanceof ServerLevel level)) {
                it.remove();
                continue;
            }
            CompoundTag data = u.getPersistentData();
            Entity shepherd = data.hasUUID(SHEPHERD)
                    ? level.getEntity(data.getUUID(SHEPHERD)) : null;
            // A loaded, living shepherd must also claim the sheep; one carrying a stale shepherd
            // id is counted lost.
            if (shepherd instanceof DreamherdEntity d && d.isAlive() && d.owns(u)) {
                data.remove(LOST);
                continue;
            }

            // Only count it lost while its position is entity-ticking.
            if (!level.isPositionEntityTicking(u.blockPosition())) continue;
            int lost = data.getInt(LOST) + 1;
            data.putInt(LOST, lost);
            // Fade after five checks with no shepherd loaded, or two with one
            // that is dead or does not own it.
            if (lost >= (shepherd == null ? 5 : 2)) {
                // The sheep is dropped from the set through the iterator before it is discarded.
                it.remove();
                fade(level, u);
            }
        }
    }

    /**
     * Forgets every tracked sheep without fading any.
     */
    static void clear() { SHEEP.clear(); }

    /**
     * Navigation speed multiplier that gives every sheep the same walking pace
     * whatever its base movement speed; the base is floored so it never divides
     * by zero.
     */
    static final class UnwokenPace {
        private UnwokenPace() {}

        static double of(UnwokenEntity u) {
            double awake = u.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
            // With base 0.12 this gives 1.0, and with 0.24 it gives 0.5. A base of zero or less is
            // floored to 0.05, giving 2.4.
            return 0.12 / Math.max(0.05, awake);
        }
    }
}
