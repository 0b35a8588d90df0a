package com.pelnovex.binding.invasion;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;

/**
 * Base for the objectives of an invasion: parts that players have to hit while they are open.
 *
 * <p>A hit on a closed part bounces off and tells the player why. A hit that gets through is
 * capped at {@link #MOST} and scaled by {@link #bite()}. Each change is reported to the
 * {@link Invasion} the part belongs to.
 */
public abstract class ObjectiveEntity extends Entity {

    /** The most damage a single hit can deal, before {@link #bite()}. */
    public static final float MOST = 40f;

    /**
     * Synced so clients can read health and maximum; health is kept in 0 to MAX by setHealth.
     */
    private static final EntityDataAccessor<Float> HEALTH = SynchedEntityData.defineId(ObjectiveEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> MAX = SynchedEntityData.defineId(ObjectiveEntity.class, EntityDataSerializers.FLOAT);

    /** Id of the invasion this part belongs to. */
    private static final EntityDataAccessor<Integer> INVASION = SynchedEntityData.defineId(ObjectiveEntity.class, EntityDataSerializers.INT);

    /** What phase it is in, as a value the subclass owns. */
    private static final EntityDataAccessor<Byte> STATE = SynchedEntityData.defineId(ObjectiveEntity.class, EntityDataSerializers.BYTE);

    /** Game time the state was entered, masked like {@link #now()}. Keeps every client animating in step. */
    private static final EntityDataAccessor<Integer> STATE_AT = SynchedEntityData.defineId(ObjectiveEntity.class, EntityDataSerializers.INT);

    /** Game time of the last hit, for the flash. */
    private static final EntityDataAccessor<Integer> FLASH_AT = SynchedEntityData.defineId(ObjectiveEntity.class, EntityDataSerializers.INT);

    /** The last state this client drew, so it can tell when it just changed. */
    private byte seenState = -1;

    /** When each player was last told why their hit bounced, so the message is throttled. */
    private final Map<UUID, Long> told = new HashMap<>();

    protected ObjectiveEntity(EntityType<? extends ObjectiveEntity> type, Level world) {
        super(type, world);
        // No physics, so the part stays where it is placed and is not moved by collisions with
        // blocks.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HEALTH, 1f);
        builder.define(MAX, 1f);
        builder.define(INVASION, 0);
        builder.define(STATE, (byte) 0);
        builder.define(STATE_AT, 0);
        // Starts far in the past, so sinceHurt is already about 1000 ticks at spawn and no flash
        // shows.
        builder.define(FLASH_AT, -1_000);
    }

    /** Health is at least 1, so a part never starts out down. */
    public void prepare(int invasionId, float maxHealth) {
        entityData.set(INVASION, invasionId);
        // Zero or negative maxima become 1, and health starts full at the same value.
        entityData.set(MAX, Math.max(1, maxHealth));
        entityData.set(HEALTH, Math.max(1, maxHealth));
        // Also stamps STATE_AT, so stateAge restarts from zero.
        setState((byte) 0);
    }

    public int invasionId() {
        return entityData.get(INVASION);
    }

    public float health() {
        return entityData.get(HEALTH);
    }

    public float maxHealth() {
        return entityData.get(MAX);
    }

    public boolean down() {
        return health() <= 0f;
    }

    protected void setHealth(float amount) {
        // Overhealing stops at the maximum, and a part never goes below 0.
        entityData.set(HEALTH, Mth.clamp(amount, 0f, maxHealth()));
    }

    /** Heals, unless the part is already down. */
    public void mend(float amount) {
        // A part that is down cannot be raised again by healing.
        if (down()) return;
        setHealth(health() + amount);
    }

    public byte state() {
        return entityData.get(STATE);
    }

    protected void setState(byte state) {
        entityData.set(STATE, state);
        entityData.set(STATE_AT, now());
    }

    /** Ticks into the current state, and the one thing every model's animation reads off. */
    public float stateAge(float partialTick) {
        // stateAge is a difference of two masked times, e.g. entered at 1000, now 1012, partial
        // 0.5, gives 12.5.
        return (now() - entityData.get(STATE_AT)) + partialTick;
    }

    /** Ticks since the last hit took, for the flash. */
    public float sinceHurt(float partialTick) {
        return (now() - entityData.get(FLASH_AT)) + partialTick;
    }

    protected int now() {
        // Keeps the low 30 bits, so the cast to int is never negative.
        return (int) (level().getGameTime() & 0x3FFF_FFFF);
    }

    /** Whether the state changed since this was last asked. */
    public boolean stateChanged() {
        // Reading resets the memory, so a second caller in the same frame would see false; the
        // first call reports a change.
        byte s = state();
        boolean changed = s != seenState;
        seenState = s;
        return changed;
    }

    @Nullable
    protected Invasion invasion() {
        // Always null on the client.
        if (!(level() instanceof ServerLevel server)) return null;
        return InvasionData.get(server.getServer()).invasion(invasionId());
    }

    @Override
    public void tick() {
        super.tick();

        Level level = level();
        if (level.isClientSide) {
            clientTick();
            return;
        }

        ServerLevel server = (ServerLevel) level;
        Invasion invasion = invasion();

        // Loaded without an invasion, so it has nothing to do and must not linger.
        if (invasion == null) {
            // Idles for its first 40 ticks with no invasion, then discards itself.
            if (tickCount > 40) discard();
            return;
        }

        // An ending invasion winds its parts down.
        if (invasion.state() == Invasion.State.ENDING) finish(server, invasion.dealt());

        serverTick(server, invasion);
    }

    protected abstract void serverTick(ServerLevel level, Invasion invasion);

    protected void clientTick() {
    }

    /** Whether a hit can get through right now. */
    protected abstract boolean open();

    /** Why a hit bounced, shown to whoever is doing the hitting. */
    protected abstract String closedWhy();

    /** How much of a hit gets through when it lands. */
    protected float bite() {
        return 1f;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || down()) return false;
        // getEntity is the causing entity, so a player's projectiles count too; all other damage
        // is ignored.
        if (!(source.getEntity() instanceof Player attacker)) return false;
        if (isInvulnerableTo(source)) return false;

        ServerLevel level = (ServerLevel) level();
        Invasion invasion = invasion();
        // Hits only count while the invasion is OPEN.
        if (invasion == null || invasion.state() != Invasion.State.OPEN) return false;

        if (!open()) {
            if (attacker instanceof ServerPlayer sp) {
                // Throttled, as this fires on every swing.
                long t = level.getGameTime();
                Long last = told.get(sp.getUUID());
                // At most one message per player every 60 ticks of game time.
                if (last == null || t - last > 60) {
                    told.put(sp.getUUID(), t);
                    // The true flag sends it to the action bar rather than chat.
                    sp.displayClientMessage(Component.translatable(closedWhy())
                                    .withStyle(invasion.kind().lineColour(), ChatFormatting.ITALIC),
                            true);
                }
                // Called on every bounced swing, unlike the message.
                deflected(level, sp);
            }
            return false;
        }

        // Example: 55 damage with a bite of 0.5 gives min(55, 40) * 0.5 = 20; a bite of 0 or less
        // makes every hit bounce.
        float taken = Math.min(amount, MOST) * bite();
        if (taken <= 0f) return false;

        setHealth(health() - taken);
        entityData.set(FLASH_AT, now());

        if (attacker instanceof ServerPlayer sp) invasion.struckBy(sp);
        struck(level, invasion, taken, attacker);

        // down() is checked at the top of hurt, so destroyed runs once per part.
        if (down()) destroyed(level, invasion);

        // Let the invasion know this part changed.
        invasion.partChanged(this);
        return true;
    }

    /** Takes damage without an attacker and without the {@link #open} check, for testing. */
    public void testHurt(ServerLevel level, Invasion invasion, float amount) {
        // No cap, bite or invasion-state check here.
        if (down()) return;
        setHealth(health() - amount);
        entityData.set(FLASH_AT, now());
        if (down()) destroyed(level, invasion);
        invasion.partChanged(this);
    }

    /** A hit that got through. */
    protected abstract void struck(ServerLevel level, Invasion invasion, float taken, Player attacker);

    /** A hit that bounced off a closed part. */
    protected void deflected(ServerLevel level, ServerPlayer attacker) {
    }

    protected abstract void destroyed(ServerLevel level, Invasion invasion);

    /** Called every tick while the invasion is ending, to wind the part down. */
    public abstract void finish(ServerLevel level, boolean dealt);

    @Override
    public boolean isPickable() {
        // Targetable by the crosshair only until it is down.
        return !isRemoved() && !down();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return false;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so this is 192 blocks.
        return distance < 192d * 192d;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Culling uses a box 6 blocks larger on each side than the hitbox.
        return getBoundingBox().inflate(6);
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(INVASION, tag.getInt("Invasion"));
        entityData.set(MAX, Math.max(1f, tag.getFloat("Max")));
        entityData.set(HEALTH, tag.getFloat("Health"));
        entityData.set(STATE, tag.getByte("State"));
        // Rebuild the entry time from the saved age, masked like now().
        entityData.set(STATE_AT, (int) ((level().getGameTime() - tag.getInt("StateAge")) & 0x3FFF_FFFF));
        readMore(tag);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Invasion", invasionId());
        tag.putFloat("Max", maxHealth());
        tag.putFloat("Health", health());
        tag.putByte("State", state());
        // The saved age is cut to whole ticks.
        tag.putInt("StateAge", (int) stateAge(0f));
        saveMore(tag);
    }

    protected void readMore(CompoundTag tag) {
    }

    protected void saveMore(CompoundTag tag) {
    }
}
