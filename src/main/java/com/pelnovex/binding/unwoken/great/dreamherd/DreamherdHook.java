package com.pelnovex.binding.unwoken.great.dreamherd;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Dreamherd's hook, cast from the tip of its crook. It flies straight at where its mark was,
 * at {@link DreamherdEntity#HOOK_SPEED}; the first living thing it touches (not the Dreamherd, not
 * its flock) is caught and reported to its owner, who hauls it, while the hook rides on the catch.
 * A block, or flying past {@link DreamherdEntity#HOOK_REACH}, is a miss. Told to {@link #recall},
 * it flies back to the crook and reports itself home. It is never saved; without its owner it is
 * discarded.
 */
public class DreamherdHook extends Entity {
    /** The owner's entity id, so clients can run the rope back to the crook. */
    private static final EntityDataAccessor<Integer> DATA_OWNER =
            SynchedEntityData.defineId(DreamherdHook.class, EntityDataSerializers.INT);

    private static final int FLYING = 0, CAUGHT = 1, RETURNING = 2;

    private int state = FLYING;
    @Nullable
    private Vec3 from;
    @Nullable
    private LivingEntity caught;

    public DreamherdHook(EntityType<? extends DreamherdHook> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** A hook cast by {@code owner} from {@code from} toward {@code at}. */
    public DreamherdHook(ServerLevel level, DreamherdEntity owner, Vec3 from, Vec3 at) {
        this(DreamherdEntities.HOOK.get(), level);
        this.entityData.set(DATA_OWNER, owner.getId());
        this.from = from;
        this.setPos(from.x, from.y - getBbHeight() / 2, from.z);
        Vec3 way = at.subtract(from);
        this.setDeltaMovement(way.lengthSqr() < 1.0E-6 ? Vec3.ZERO : way.normalize().scale(DreamherdEntity.HOOK_SPEED));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OWNER, -1);
    }

    /** The Dreamherd that cast it, or null when it is gone. */
    @Nullable
    public DreamherdEntity owner() {
        return level().getEntity(entityData.get(DATA_OWNER)) instanceof DreamherdEntity d ? d : null;
    }

    /** Reels the hook in: it lets go of any catch and flies back to the crook. */
    public void recall() {
        this.state = RETURNING;
        this.caught = null;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            // Clients just follow the positions they are sent.
            return;
        }
        DreamherdEntity owner = owner();
        if (owner == null || !owner.isAlive()) {
            discard();
            return;
        }
        switch (state) {
            case FLYING -> fly(level, owner);
            case CAUGHT -> {
                // The hook rides on its catch while it is hauled.
                if (caught == null || !caught.isAlive() || caught.level() != level) {
                    recall();
                    return;
                }
                setDeltaMovement(Vec3.ZERO);
                setPos(caught.getX(), caught.getY() + caught.getBbHeight() * 0.55 - getBbHeight() / 2, caught.getZ());
            }
            default -> {
                Vec3 tip = owner.crookTip(1.0F);
                Vec3 way = tip.subtract(position().add(0, getBbHeight() / 2, 0));
                if (way.length() < 1.0) {
                    owner.hookHome();
                    discard();
                    return;
                }
                Vec3 step = way.normalize().scale(Math.min(way.length(), DreamherdEntity.HOOK_SPEED * 1.2));
                setDeltaMovement(step);
                setPos(position().add(step));
            }
        }
    }

    private void fly(ServerLevel level, DreamherdEntity owner) {
        Vec3 here = position();
        Vec3 next = here.add(getDeltaMovement());
        // A block in the way is a miss.
        Vec3 centre = here.add(0, getBbHeight() / 2, 0);
        HitResult block = level.clip(new ClipContext(centre, centre.add(getDeltaMovement()),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The first living thing touched along the step is caught.
        Vec3 reach = block.getType() != HitResult.Type.MISS ? block.getLocation().subtract(centre) : getDeltaMovement();
        AABB swept = getBoundingBox().expandTowards(reach).inflate(0.3);
        List<LivingEntity> touched = level.getEntitiesOfClass(LivingEntity.class, swept, e -> catchable(owner, e));
        if (!touched.isEmpty()) {
            LivingEntity nearest = touched.get(0);
            for (LivingEntity e : touched) {
                if (e.distanceToSqr(here) < nearest.distanceToSqr(here)) nearest = e;
            }
            this.caught = nearest;
            this.state = CAUGHT;
            setDeltaMovement(Vec3.ZERO);
            owner.hooked(level, nearest);
            return;
        }
        if (block.getType() != HitResult.Type.MISS) {
            setPos(block.getLocation().subtract(0, getBbHeight() / 2, 0));
            miss(owner);
            return;
        }
        setPos(next);
        if (from != null && next.distanceTo(from) > DreamherdEntity.HOOK_REACH) {
            miss(owner);
        }
    }

    private void miss(DreamherdEntity owner) {
        this.state = RETURNING;
        owner.missed();
    }

    private static boolean catchable(DreamherdEntity owner, LivingEntity e) {
        if (e == owner || !e.isAlive() || e instanceof DreamherdEntity || owner.flock().has(e)) return false;
        return !(e instanceof Player p) || !(p.isSpectator() || p.isCreative());
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
