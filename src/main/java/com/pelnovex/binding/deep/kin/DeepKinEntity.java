package com.pelnovex.binding.deep.kin;

import com.pelnovex.binding.disguise.DisguiseAi;
import com.pelnovex.binding.entity.IchorGlobEntity;
import com.pelnovex.binding.entity.MawEntity;
import com.pelnovex.binding.entity.MireStalkerEntity;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.registry.ModEffects;

import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.GameEventTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.gameevent.DynamicGameEventListener;
import net.minecraft.world.level.gameevent.EntityPositionSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.level.gameevent.vibrations.VibrationSystem;

/**
 * Base for the Eldritch Deep's own hunters. Every one hunts by sound
 * ({@link VibrationSystem}), listening for the same events as the Warden.
 */
public abstract class DeepKinEntity extends Monster implements VibrationSystem {
    /**
     * This listener wraps this entity as a VibrationSystem and is handed to the level only through
     * updateDynamicGameEventListener.
     */
    private final DynamicGameEventListener<VibrationSystem.Listener> listener;
    private final VibrationSystem.User ears = new Ears();
    /**
     * This is not final because readAdditionalSaveData replaces it with the saved state.
     */
    private Data vibrationData = new Data();
    /**
     * 40 ticks is two seconds.
     */
    protected static final long DECOY_QUIET = 40L;
    protected static final double DECOY_APART = 6.0;

    protected DeepKinEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.listener = new DynamicGameEventListener<>(new VibrationSystem.Listener(this));
    }

    /** Hearing range in blocks; past it the vibration is simply not felt. */
    protected abstract int hearingRange();

    /** A vibration landed within earshot. {@code source} may be null. */
    protected abstract void heard(ServerLevel level, BlockPos at, @Nullable Entity source,
                                  @Nullable Entity cause, float distance);

    /** Whether this hunter is listening for anything at all right now. */
    protected boolean listening() {
        return true;
    }

    /** Whether {@code entity} belongs to the Deep: a deep-kin, a Mire Stalker or the Maw. */
    public static boolean isDeepKin(@Nullable Entity entity) {
        // The Maw and Mire Stalkers count as kin without extending this class.
        return entity instanceof DeepKinEntity || entity instanceof MireStalkerEntity
                || entity instanceof MawEntity;
    }

    /**
     * Whether this hunter may chase {@code entity} at all. Used both for targeting
     * and for deciding which vibrations are worth hearing.
     */
    public boolean canHunt(@Nullable Entity entity) {
        // A null entity fails the instanceof check, so it is never hunted.
        if (!(entity instanceof LivingEntity living) || !living.isAlive()
                || living == this || isDeepKin(living)) return false;
        // Deepborn are left alone like kin
        if (living.hasEffect(ModEffects.DEEPBORN)) return false;
        // Creative, spectators and players passing as kin are not hunted
        if (living instanceof Player player
                && (player.isCreative() || player.isSpectator()
                    || DisguiseAi.passesAsKin(player, this))) return false;
        // Nothing outside the world border is hunted
        return level().getWorldBorder().isWithinBounds(living.getBoundingBox());
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // canHunt runs first, so the vanilla check only sees entities this hunter may chase.
        return canHunt(target) && super.canAttack(target);
    }

    // --- Spawning ---

    /**
     * The spawn gate every deep-kin shares: natural and chunk-generation spawns
     * are allowed only in the Eldritch Deep; other spawn types are not affected.
     */
    protected static boolean allowedHere(ServerLevelAccessor level,
                                         MobSpawnType spawnType) {
        // Spawn eggs, commands, spawners and other spawn types pass everywhere. Only wild spawns
        // are tied to the Deep.
        final boolean wild = spawnType == MobSpawnType.NATURAL
                || spawnType == MobSpawnType.CHUNK_GENERATION;
        return !wild || level.getLevel().dimension() == ModDimensions.ELDRITCH_DEEP;
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel server) {
            // The vibration state advances once per server tick and never on the client.
            Ticker.tick(server, vibrationData, ears);
        }
    }

    @Override
    public boolean dampensVibrations() {
        return true;
    }

    // --- VibrationSystem ---

    @Override
    public void updateDynamicGameEventListener(
            BiConsumer<DynamicGameEventListener<?>, ServerLevel> registrar) {
        if (level() instanceof ServerLevel server) {
            // This is registered only on the server, matching the server-only ticking in tick().
            registrar.accept(listener, server);
        }
    }

    @Override public Data getVibrationData() { return vibrationData; }
    @Override public User getVibrationUser() { return ears; }

    /** Ichor globs from other deep-kin do not hurt this one. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Globs are ignored only when their shooter is kin. Globs fired by anything else hurt
        // normally.
        if (source.getDirectEntity() instanceof IchorGlobEntity
                && isDeepKin(source.getEntity())) return false;
        return super.hurt(source, amount);
    }

    /** Effects applied by anything of the Deep do not land on deep-kin. */
    @Override
    public boolean addEffect(MobEffectInstance effect,
                             @Nullable Entity source) {
        // A null source is not kin, so effects with no source still apply.
        if (isDeepKin(source)) return false;
        return super.addEffect(effect, source);
    }

    private class Ears implements VibrationSystem.User {
        /**
         * Eye height is read once at construction, so the listening point does not follow later
         * changes to it.
         */
        private final PositionSource position =
                new EntityPositionSource(
                        DeepKinEntity.this, DeepKinEntity.this.getEyeHeight());

        @Override
        public int getListenerRadius() {
            // This is read on every call, so a subclass may change its range at runtime.
            return hearingRange();
        }

        @Override
        public PositionSource getPositionSource() {
            return position;
        }

        @Override
        public TagKey<GameEvent> getListenableEvents() {
            // The Warden's own list
            return GameEventTags.WARDEN_CAN_LISTEN;
        }

        @Override
        public boolean canTriggerAvoidVibration() {
            return true;
        }

        @Override
        public boolean canReceiveVibration(ServerLevel level, BlockPos vibrationPos,
                                           Holder<GameEvent> event, GameEvent.Context context) {
            // These checks run before the vibration travels. onReceiveVibration checks dying again
            // on arrival.
            if (isNoAi() || isDeadOrDying() || !listening()) return false;
            if (!level.getWorldBorder().isWithinBounds(vibrationPos)) return false;
            // Sounds made by living things this hunter may not chase are ignored
            if (context.sourceEntity() instanceof LivingEntity living && !canHunt(living)) return false;
            return true;
        }

        @Override
        public void onReceiveVibration(ServerLevel level, BlockPos vibrationPos,
                                       Holder<GameEvent> event, @Nullable Entity source,
                                       @Nullable Entity cause, float distance) {
            // The hunter may have died while the vibration was still travelling.
            if (isDeadOrDying()) return;
            heard(level, vibrationPos, source, cause, distance);
        }
    }

    // --- Saving: the vibration listener state survives a restart ---

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Encoding errors are dropped, and the tag then simply has no "listener" entry.
        Data.CODEC.encodeStart(registryAccess().createSerializationContext(NbtOps.INSTANCE),
                        vibrationData)
                .resultOrPartial(e -> {}).ifPresent(t -> tag.put("listener", t));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Saves without the entry keep the fresh Data made at construction.
        if (tag.contains("listener", Tag.TAG_COMPOUND)) {
            Data.CODEC.parse(registryAccess().createSerializationContext(NbtOps.INSTANCE),
                            tag.getCompound("listener"))
                    .resultOrPartial(e -> {}).ifPresent(d -> this.vibrationData = d);
        }
    }
}
