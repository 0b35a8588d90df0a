/*
 * Runs a wound entity that carries players into or out of a womb arena. The server tick drives a
 * state machine (OPENING, then OPEN, optionally WIDE, then CLOSING, then discard), timed by a
 * synced state-start game time. It looks up the arena in WombArenas and hands each player inside
 * the mouth box to Mothers. The client only reads the synced state, facing and inner flag to spawn
 * particles. Static helpers let other code open wounds, widen an arena's inner wounds and keep
 * positions clear of any mouth.
 */
package com.pelnovex.binding.oldone.mother;

import com.pelnovex.binding.registry.ModParticles;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A wound that serves a womb arena.  Outer wounds take players in ({@link Mothers#takeIn});
 * inner wounds take them out ({@link Mothers#takeOut}).  A wound opens, stays open (or is
 * opened wide), and finally closes and removes itself.
 */
public class WombWoundEntity extends Entity {

    /**
     * The order matters: loading clamps a stored byte between OPENING and CLOSING.
     */
    public static final byte OPENING = 0;
    public static final byte OPEN = 1;
    public static final byte WIDE = 2;    // set by openWide
    public static final byte CLOSING = 3;

    /**
     * Besides timing the opening, OPEN_TICKS is how far the state start is backdated for inner
     * wounds and for loaded wounds.
     */
    public static final int OPEN_TICKS = 60;
    public static final int CLOSE_TICKS = 50;

    /** An outer wound closes by itself if nobody has entered within 60 seconds and no fight has started. */
    public static final int WAIT_LIMIT = 1200;

    /**
     * Used by mouth(): WIDTH runs across the facing and HEIGHT runs up from the foot.
     */
    public static final float WIDTH = 2.0F;
    public static final float HEIGHT = 3.5F;

    /**
     * Synced so the client's openness and particles follow the server's state.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.defineId(WombWoundEntity.class, EntityDataSerializers.BYTE);
    /**
     * The game time at which the current state began; stateAge measures from it.
     */
    private static final EntityDataAccessor<Long> DATA_STATE_AT =
            SynchedEntityData.defineId(WombWoundEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Boolean> DATA_INNER =
            SynchedEntityData.defineId(WombWoundEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * An angle in radians whose (sin, cos) is the mouth's normal in x and z.
     */
    private static final EntityDataAccessor<Float> DATA_FACING =
            SynchedEntityData.defineId(WombWoundEntity.class, EntityDataSerializers.FLOAT);

    /** Which womb arena this wound serves; {@code -1} until set. */
    private int arenaIndex = -1;
    /** Whether a player has been taken in through this wound. */
    private boolean entered;
    /** Ticks since this wound appeared, for the wait limit. */
    private int age;
    /** Whether this wound's chunk was force-loaded for it and must be released when it closes. */
    private boolean holdsChunk;

    /**
     * With no physics and no gravity, the wound stays exactly where it was placed.
     */
    public WombWoundEntity(EntityType<? extends WombWoundEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STATE, OPENING);
        builder.define(DATA_STATE_AT, 0L);
        builder.define(DATA_INNER, false);
        builder.define(DATA_FACING, 0F);
    }

    /** Open a wound for an arena.  {@code bottom} is the foot of its centre, at floor level. */
    static WombWoundEntity open(ServerLevel level, int arenaIndex, Vec3 bottom, float facing, boolean inner) {
        // All fields are set before addFreshEntity, so the spawned entity already carries them.
        WombWoundEntity wound = new WombWoundEntity(MotherEntities.WOMB_WOUND.get(), level);
        wound.arenaIndex = arenaIndex;
        wound.entityData.set(DATA_INNER, inner);
        wound.entityData.set(DATA_FACING, facing);
        // Inner wounds start fully open.
        wound.entityData.set(DATA_STATE, inner ? OPEN : OPENING);
        wound.entityData.set(DATA_STATE_AT, level.getGameTime() - (inner ? OPEN_TICKS : 0));
        wound.moveTo(bottom.x, bottom.y, bottom.z, 0F, 0F);
        level.addFreshEntity(wound);
        if (!inner) {
            level.playSound(null, bottom.x, bottom.y + 1.5, bottom.z, MotherSounds.WOUND_OPEN.get(),
                    SoundSource.HOSTILE, 3.0F, 1.0F);
            for (ServerPlayer player : level.players()) {
                // 256 is 16 blocks squared.
                if (player.distanceToSqr(bottom) < 256.0) {
                    player.displayClientMessage(Component.translatable("message.binding.mother.wound_opens")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);
                }
            }
        }
        return wound;
    }

    public int arenaIndex() {
        return arenaIndex;
    }

    /**
     * Set by the caller that forced this wound's chunk; only outer wounds release it, when they
     * finish closing.
     */
    void holdChunk(boolean holds) {
        this.holdsChunk = holds;
    }

    public boolean inner() {
        return entityData.get(DATA_INNER);
    }

    public byte state() {
        return entityData.get(DATA_STATE);
    }

    /** Ticks since the current state began, client-interpolated. */
    public float stateAge(float partialTick) {
        // The -1 plus partialTick makes a server call with 1F give the exact ticks elapsed.
        // Example: state set at time 100 and now 160 gives 60, which meets OPEN_TICKS. A client
        // call with 0F lags one tick, for interpolation.
        return (level().getGameTime() - entityData.get(DATA_STATE_AT)) - 1L + partialTick;
    }

    /**
     * Writing both fields restarts stateAge at zero for the new state.
     */
    private void setState(byte state) {
        entityData.set(DATA_STATE, state);
        entityData.set(DATA_STATE_AT, level().getGameTime());
    }

    public float facing() {
        return entityData.get(DATA_FACING);
    }

    /** Opening progress in {@code [0, ~1.6]}: the maw spreads open, and {@code WIDE} widens it again. */
    public float openness(float partialTick) {
        // OPENING eases up over 60 ticks, WIDE adds up to 0.6 over 40 ticks, CLOSING eases down
        // from 1 over 50 ticks, and OPEN stays at 1.
        float t = stateAge(partialTick);
        return switch (state()) {
            case OPENING -> MotherEntity.ease(t / OPEN_TICKS);
            case WIDE -> 1F + 0.6F * MotherEntity.ease(t / 40F);
            case CLOSING -> 1F - MotherEntity.ease(t / CLOSE_TICKS);
            default -> 1F;
        };
    }

    /** The wound's trigger volume. */
    public AABB mouth() {
        // The box is the axis-aligned bound of a WIDTH by 0.7 rectangle turned to the facing.
        // Example: facing 0 gives nx=0, nz=1, so ex=1.0 and ez=0.35. At 45° both extents are about
        // 0.707×1.35≈0.95.
        float f = facing();
        double nx = Math.sin(f);
        double nz = Math.cos(f);
        // WIDTH across the facing, a thin depth along it.
        double half = WIDTH * 0.5;
        double thin = 0.35;
        double ex = Math.abs(nz) * half + Math.abs(nx) * thin;
        double ez = Math.abs(nx) * half + Math.abs(nz) * thin;
        return new AABB(getX() - ex, getY(), getZ() - ez, getX() + ex, getY() + HEIGHT, getZ() + ez);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            clientTick();
            return;
        }
        // Counts server ticks only, and is saved, so the wait limit survives reloads.
        age++;

        // State is read once per tick: on the tick OPENING becomes OPEN the local stays OPENING,
        // so players are only scanned from the next tick on.
        byte state = state();
        float t = stateAge(1F);
        if (state == OPENING && t >= OPEN_TICKS) {
            setState(OPEN);
        }

        if (state == CLOSING) {
            // Block coordinates shifted right by 4 give the chunk coordinates to unforce. The
            // early return keeps closing wounds from doing anything else.
            if (t >= CLOSE_TICKS) {
                if (!inner() && holdsChunk) {
                    level.setChunkForced(blockPosition().getX() >> 4, blockPosition().getZ() >> 4, false);
                }
                discard();
            }
            return;
        }

        // A missing arena or one that is OVER closes the wound without giving anything back.
        WombArenas.Arena arena = WombArenas.get(level.getServer()).get(arenaIndex);
        if (arena == null || arena.state() == WombArenas.State.OVER) {
            close(level, false);
            return;
        }

        // The entrance closes and the arena is abandoned if nobody entered in time.
        if (!inner() && !entered && arena.state() != WombArenas.State.FIGHT && age > WAIT_LIMIT) {
            // This applies only to outer wounds nobody has entered while the arena is not
            // fighting. It fires at age 1201, and the arena is abandoned after the wound starts
            // closing.
            say(level, "message.binding.mother.never_ready");
            close(level, false);
            Mothers.abandon(level.getServer(), arenaIndex);
            return;
        }

        // An OPENING wound plays no sound and takes no one.
        if (state != OPEN && state != WIDE) {
            return;
        }

        if (tickCount % 30 == 0) {
            level.playSound(null, getX(), getY() + 1.8, getZ(), MotherSounds.AMBIENT.get(),
                    SoundSource.HOSTILE, 0.5F, 1.2F);
        }

        AABB mouth = mouth();
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, mouth.inflate(0.2))) {
            if (player.isSpectator() || !player.isAlive() || !player.getBoundingBox().intersects(mouth)) {
                continue;
            }
            // Players for whom Mothers.passing is true are skipped, so a player mid-transfer is
            // not handled again.
            if (Mothers.passing(player)) {
                continue;
            }
            // Inner wounds take players out whatever the arena state. Outer wounds take them in
            // only in READY or FIGHT. Entered is set only when takeIn succeeds, which is what
            // stops the wait limit.
            if (inner()) {
                Mothers.takeOut(player, arena);
            } else if (arena.state() == WombArenas.State.READY || arena.state() == WombArenas.State.FIGHT) {
                if (Mothers.takeIn(player, arena)) {
                    entered = true;
                }
            }
        }
    }

    private void clientTick() {
        // Blood drips and drifting ash while the wound is open.
        float open = openness(1F);
        // Below 0.05 the wound is treated as shut, so no particles appear.
        if (open <= 0.05F) {
            return;
        }
        float f = facing();
        // (cos f, -sin f) is perpendicular to the normal (sin f, cos f), so offsets spread along
        // the mouth's width.
        double ax = Math.cos(f);
        double az = -Math.sin(f);
        // Capped at 1, so a WIDE wound does not spread particles further than an open one.
        double size = Math.min(1F, open);
        // About one tick in three spawns a drip. Side drips sit 1.4 to 2.6 blocks off centre, and
        // middle drips within ±1.3 blocks.
        if (random.nextInt(3) == 0) {
            // Drips either from the sides at arm height or low across the middle.
            boolean arm = random.nextBoolean();
            double s = (arm
                    ? (random.nextBoolean() ? 1 : -1) * (1.4 + random.nextDouble() * 1.2)
                    : (random.nextDouble() - 0.5) * 2.6) * size;
            double y = getY() + (arm ? 1.15 : 0.2) * size;
            level().addParticle(ModParticles.BLOOD_DRIP.get(),
                    getX() + ax * s, y, getZ() + az * s, 0, 0, 0);
        }
        if (random.nextInt(4) == 0) {
            // About one tick in four spawns ash within ±2.7 blocks across and up to 3.9 high,
            // scaled by size.
            double s = (random.nextDouble() - 0.5) * 5.4 * size;
            level().addParticle(ParticleTypes.WHITE_ASH,
                    getX() + ax * s, getY() + random.nextDouble() * 3.9 * size, getZ() + az * s,
                    0, 0.02, 0);
        }
    }

    /**
     * Start closing the wound.  With {@code giveBack}, nearby players are told and
     * {@link Mothers#giveBack} is called at the wound.
     */
    public void close(ServerLevel level, boolean giveBack) {
        // Repeated calls return here, so the closing timer is not restarted and the sound and
        // blood burst do not repeat.
        if (state() == CLOSING) {
            return;
        }
        setState(CLOSING);
        level.playSound(null, getX(), getY() + 1.5, getZ(), MotherSounds.WOUND_CLOSE.get(),
                SoundSource.HOSTILE, 2.5F, 1.0F);
        level.sendParticles(ModParticles.BLOOD.get(), getX(), getY() + 1.7, getZ(), 30, 0.3, 1.0, 0.3, 0.2);
        if (giveBack) {
            say(level, "message.binding.mother.gives_back");
            // Mothers.giveBack is called 0.3 above the wound's foot.
            Mothers.giveBack(level, position().add(0, 0.3, 0));
        }
    }

    /** Switches the arena's inner wounds to {@code WIDE}. */
    static void openWide(ServerLevel womb, int arenaIndex) {
        // The search covers 48 blocks around the arena centre. Only inner wounds with the same
        // arena index are changed, and setState restarts the widening curve at zero.
        for (WombWoundEntity wound : womb.getEntitiesOfClass(WombWoundEntity.class,
                new AABB(WombRealm.centre(arenaIndex)).inflate(48))) {
            if (wound.inner() && wound.arenaIndex == arenaIndex) {
                wound.setState(WombWoundEntity.WIDE);
                womb.playSound(null, wound.getX(), wound.getY() + 1.5, wound.getZ(),
                        MotherSounds.WOUND_OPEN.get(), SoundSource.HOSTILE, 3.0F, 0.8F);
            }
        }
    }

    private void say(ServerLevel level, String key) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) < 1024.0) {
                player.displayClientMessage(Component.translatable(key)
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);
            }
        }
    }

    /** Whether any wound's mouth, grown by {@code margin}, overlaps {@code box}. */
    static boolean nearMouth(Level level, AABB box, double margin) {
        // The extra 4 blocks on the search let wounds be found whose mouth, rather than their own
        // position, reaches the box.
        for (WombWoundEntity wound : level.getEntitiesOfClass(WombWoundEntity.class,
                box.inflate(margin + 4.0))) {
            if (wound.mouth().inflate(margin).intersects(box)) {
                return true;
            }
        }
        return false;
    }

    /**
     * If a mouth overlaps {@code box}, moves {@code at} 1.8 blocks from that wound along its
     * facing, on the side {@code at} is already on; otherwise returns {@code at} unchanged.
     */
    static Vec3 clearOfMouth(Level level, Vec3 at, AABB box) {
        for (WombWoundEntity wound : level.getEntitiesOfClass(WombWoundEntity.class, box.inflate(6.0))) {
            if (!wound.mouth().inflate(0.4).intersects(box)) {
                continue;
            }
            double f = wound.facing();
            double nx = Math.sin(f);
            double nz = Math.cos(f);
            // The sign of the offset's dot product with the normal picks the side, and a point
            // exactly on the plane counts as +1. Example: facing 0, a wound at (10, 64, 10) and
            // at=(10.5, 65, 9) give side -1 and a result of (10, 65, 8.2).
            double side = ((at.x - wound.getX()) * nx + (at.z - wound.getZ()) * nz) >= 0 ? 1 : -1;
            return new Vec3(wound.getX() + nx * side * 1.8, at.y, wound.getZ() + nz * side * 1.8);
        }
        return at;
    }

    @Nullable
    static WombWoundEntity find(ServerLevel level, @Nullable UUID id) {
        // A null id, or an entity that is not a wound, gives null.
        return id != null && level.getEntity(id) instanceof WombWoundEntity wound ? wound : null;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The wound cannot be damaged.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Nullable
    @Override
    public ItemStack getPickResult() {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The distance compared is squared: the render range is 96 blocks times the view scale.
        double d = 96.0 * getViewScale();
        return distance < d * d;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box spans 6.5 blocks to each side and from 0.5 below to 6.5 above the foot,
        // far beyond the mouth box.
        return new AABB(getX() - 6.5, getY() - 0.5, getZ() - 6.5, getX() + 6.5, getY() + 6.5, getZ() + 6.5);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.arenaIndex = tag.getInt("Arena");
        this.entered = tag.getBoolean("Entered");
        this.age = tag.getInt("Age");
        // Older saves without HoldsChunk fall back to true for outer wounds and false for inner
        // ones.
        this.holdsChunk = tag.contains("HoldsChunk") ? tag.getBoolean("HoldsChunk") : !tag.getBoolean("Inner");
        entityData.set(DATA_INNER, tag.getBoolean("Inner"));
        entityData.set(DATA_FACING, tag.getFloat("Facing"));
        byte state = (byte) Mth.clamp(tag.getByte("State"), OPENING, CLOSING);
        // A wound saved while opening comes back already OPEN.
        entityData.set(DATA_STATE, state == OPENING ? (byte) OPEN : state);
        // The start is backdated 60 ticks, so a restored CLOSING wound has stateAge of at least
        // 60, which is past CLOSE_TICKS. It is discarded on its first server tick, releasing its
        // chunk if it holds one.
        entityData.set(DATA_STATE_AT, level().getGameTime() - OPEN_TICKS);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Arena", arenaIndex);
        tag.putBoolean("Entered", entered);
        tag.putInt("Age", age);
        tag.putBoolean("HoldsChunk", holdsChunk);
        tag.putBoolean("Inner", inner());
        tag.putFloat("Facing", facing());
        // The raw state byte is saved; loading clamps it and turns OPENING into OPEN.
        tag.putByte("State", state());
    }
}
