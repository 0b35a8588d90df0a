/*
 * A fixed entity marks where a victim was pinned, and it lasts only while that victim is alive,
 * still has the PINNED effect and stays close. On the server, tick looks the victim up each tick
 * by UUID through held and counts down life. It discards the pin when the victim is gone, when
 * time runs out or when the victim strays, and straying also removes PINNED. Another player
 * reaches pull through interact, which clears PINNED and NEEDLED. Nothing is saved, so a pin never
 * survives a reload.
 */
package com.pelnovex.binding.unwoken.great.sleepless;

import com.pelnovex.binding.advancement.ModTriggers;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The needle pinning a victim in place. It lasts while the victim stays pinned,
 * close by and alive, and for at most its given ticks; anyone else may pull it.
 */
public class SleeplessPin extends Entity {

    /**
     * Kept as a UUID and resolved every tick; it is null on pins built by the type-only
     * constructor, and those discard themselves on their first server tick.
     */
    @Nullable private UUID victim;
    /**
     * Ticks left. Because tick decrements before testing, a pin given 20 ticks is discarded on its
     * 20th tick.
     */
    private int life;

    public SleeplessPin(EntityType<? extends SleeplessPin> type, Level level) {
        super(type, level);
    }

    public SleeplessPin(Level level, LivingEntity victim, int ticks) {
        this(SleeplessEntities.PIN.get(), level);
        this.victim = victim.getUUID();
        this.life = ticks;
        // Set at the victim's feet with a random yaw of 0 to 360 and a pitch of 8 to 18, so each
        // pin leans at its own angle.
        moveTo(victim.getX(), victim.getY(), victim.getZ(), level.random.nextFloat() * 360F, 8F + level.random.nextFloat() * 10F);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    /** The pinned entity's UUID, if any. */
    @Nullable
    public UUID victim() {
        return victim;
    }

    @Override
    public void tick() {
        super.tick();
        // All the hold logic runs on the server only.
        if (!(level() instanceof ServerLevel sl)) return;
        LivingEntity held = held(sl);
        if (held == null || --life <= 0) {
            discard();
            return;
        }
        // Horizontal distance is compared squared, and 1.44 is 1.2 blocks; a victim 1 block off in
        // x and 0.8 in z gives 1.64 and breaks the hold. Vertical drift is allowed up to 1.5.
        double dx = held.getX() - getX();
        double dz = held.getZ() - getZ();
        // The victim moved away from the pin: the hold breaks.
        if (dx * dx + dz * dz > 1.44D || Math.abs(held.getY() - getY()) > 1.5D) {
            held.removeEffect(SleeplessEffects.PINNED);
            sl.playSound(null, getX(), getY() + 1, getZ(), SleeplessSounds.PULL.get(), SoundSource.HOSTILE, 1.0F, 1.2F);
            discard();
        }
    }

    @Nullable
    private LivingEntity held(ServerLevel level) {
        if (victim == null) return null;
        // A victim that is unloaded, dead, not living or no longer PINNED counts as gone, which
        // ends the pin in tick and makes pull skip removing the effects.
        Entity e = level.getEntity(victim);
        return e instanceof LivingEntity le && le.isAlive() && le.hasEffect(SleeplessEffects.PINNED) ? le : null;
    }

    /** Anyone but the pinned one may pull the pin. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (victim != null && victim.equals(player.getUUID())) {
            // The pinned one cannot pull their own pin.
            return InteractionResult.PASS;
        }
        // The pull itself happens only on the server, while sidedSuccess still reports success on
        // the client side as well.
        if (!level().isClientSide && level() instanceof ServerLevel sl) pull(sl, player);
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /**
     * Unlike interact, this does not check whether player is the victim. The puller gets the
     * message, sound, particles and advancement trigger even when no victim is held, and the pin
     * is always discarded.
     */
    public void pull(ServerLevel sl, Player player) {
            LivingEntity held = held(sl);
            if (held != null) {
                held.removeEffect(SleeplessEffects.PINNED);
                held.removeEffect(SleeplessEffects.NEEDLED);
                if (held instanceof ServerPlayer target) {
                    target.displayClientMessage(Component.translatable(
                            "message.binding.sleepless.pulled_free", player.getDisplayName())
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                }
            }
            player.displayClientMessage(Component.translatable("message.binding.sleepless.pulled")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            sl.playSound(null, getX(), getY() + 1, getZ(), SleeplessSounds.PULL.get(), SoundSource.PLAYERS, 1.4F, 1.0F);
            sl.sendParticles(SleeplessEffects.GLINT, getX(), getY() + 1.2D, getZ(), 12, 0.15D, 0.5D, 0.15D, 0.02D);
            sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + 1.0D, getZ(), 8, 0.2D, 0.4D, 0.2D, 0.2D);
            ModTriggers.fire(player, "sleepless_pulled");
            discard();
    }

    /**
     * The pin standing beside {@code victim}, if any, searched within 1.5 blocks
     * around the victim's bounding box.
     */
    @Nullable
    public static SleeplessPin through(ServerLevel level, LivingEntity victim) {
        // Returns the first pin in the victim's box grown by 1.5 blocks whose stored UUID matches;
        // if two pins match, the search order decides which one is returned.
        for (SleeplessPin pin : level.getEntitiesOfClass(SleeplessPin.class,
                victim.getBoundingBox().inflate(1.5D))) {
            if (victim.getUUID().equals(pin.victim)) return pin;
        }
        return null;
    }

    @Override
    public boolean isPickable() {
        // Being pickable lets a player's crosshair target the pin, so interact can be reached.
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // All damage is ignored, so only tick, pull or a discard from elsewhere ends the pin.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
