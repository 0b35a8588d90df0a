package com.pelnovex.binding.backofsky.kin;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.registry.ModEffects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Drowsiness and sleep.
 *
 * <p>{@link #EFFECT the {@code binding:drowsy} effect} is its state: the
 * amplifier is how deep the entity has gone, and amplifier {@link #ASLEEP}
 * or more means asleep. {@link DrowsyEffect} does the slowing;
 * {@link DrowsyEvents} stops a sleeper from acting. The
 * {@link SkyKinEffects#WAKEFUL wakeful} effect keeps an entity awake.</p>
 */
public final class Drowsy {

    /**
     * Holds only static members and is never instantiated.
     */
    private Drowsy() {
    }

    /** The drowsy effect; its amplifier is the depth. */
    public static final DeferredHolder<MobEffect, MobEffect> EFFECT =
            ModEffects.EFFECTS.register("drowsy", DrowsyEffect::new);

    /** Cap on how long one sleep lasts, in ticks. */
    public static final int LONGEST_SLEEP = 60;

    /** The amplifier at which the entity is asleep. */
    public static final int ASLEEP = 3;

    /** Listener registration guard. */
    private static boolean listening;

    /** Registers the event listener on the game bus. Idempotent. */
    public static void init() {
        // Registering a second listener instance would run every drowsy handler twice per event.
        if (listening) {
            return;
        }
        listening = true;
        NeoForge.EVENT_BUS.register(new DrowsyEvents());
    }

    // =========================================================================
    //  deepening
    // =========================================================================

    /**
     * Deepens the drowsiness by one step. At the last step before sleep, the
     * entity falls asleep if {@code sleepTicks} is positive; otherwise it stays
     * at that step and only the duration is extended.
     *
     * @param entity     who is deepened
     * @param ticks      how long this step lasts
     * @param sleepTicks how long the sleep lasts once reached, or 0 for none
     */
    public static void deepen(LivingEntity entity, int ticks, int sleepTicks) {
        // Effects are changed only on the server. Entities that cannot drowse are never deepened.
        if (entity.level().isClientSide || !canDrowse(entity)) {
            return;
        }
        // A wakeful entity is not deepened. A sleeper is not deepened either, so a sleep is never
        // extended or shortened here.
        if (keptAwake(entity) || asleep(entity)) {
            return;
        }
        MobEffectInstance now = entity.getEffect(EFFECT);
        // The next depth step. With no effect it is 0; an existing amplifier of 1 gives 2.
        int amplifier = now == null ? 0 : now.getAmplifier() + 1;

        // This is reachable only when the effect exists, because a missing effect gives 0, so
        // `now` is not null below. Example: from amplifier 2, the next step is 3, which is sleep.
        if (amplifier >= ASLEEP) {
            if (sleepTicks > 0) {
                sleep(entity, sleepTicks);
            } else {
                // Stays one step short of sleep and never shortens: with `ticks` 40 and 100 ticks
                // remaining, the duration stays at 100.
                entity.addEffect(new MobEffectInstance(EFFECT, Math.max(ticks, now.getDuration()), ASLEEP - 1));
            }
            return;
        }

        // Removing first lets the new step replace the old instance, so a shorter `ticks` takes
        // effect. The old amplifier is below `ASLEEP`, so this removal never counts as a wake in
        // `DrowsyEvents`.
        if (now != null) {
            entity.removeEffect(EFFECT);
        }
        // A zero or negative `ticks` still gives a one-tick step.
        entity.addEffect(new MobEffectInstance(EFFECT, Math.max(1, ticks), amplifier));
    }

    /**
     * Puts the entity to sleep for the given ticks, capped at
     * {@link #LONGEST_SLEEP}.
     */
    public static void sleep(LivingEntity entity, int ticks) {
        // A non-positive duration means no sleep at all.
        if (entity.level().isClientSide || !canDrowse(entity) || keptAwake(entity) || ticks <= 0) {
            return;
        }
        // If the entity is already asleep, this removal records a wake in `DrowsyEvents`. The
        // headache is then skipped because the player is asleep again by the next tick.
        entity.removeEffect(EFFECT);
        // Example: a request for 200 ticks sleeps for 60.
        entity.addEffect(new MobEffectInstance(EFFECT, Math.min(ticks, LONGEST_SLEEP), ASLEEP));
    }

    /** True when the entity is asleep. */
    public static boolean asleep(LivingEntity entity) {
        MobEffectInstance now = entity.getEffect(EFFECT);
        // Any amplifier above `ASLEEP` also counts as asleep.
        return now != null && now.getAmplifier() >= ASLEEP;
    }

    /** Wakes the entity if it is asleep. */
    public static void wake(LivingEntity entity) {
        if (asleep(entity)) {
            // Removes the whole effect, so a woken entity is not left drowsy. For a player the
            // removal also queues the headache.
            entity.removeEffect(EFFECT);
        }
    }

    /** True while the wakeful effect is on the entity. */
    public static boolean keptAwake(LivingEntity entity) {
        return entity.hasEffect(SkyKinEffects.WAKEFUL);
    }

    /** How deep the entity is: 0 not drowsy, 4 asleep. */
    public static int depth(LivingEntity entity) {
        MobEffectInstance now = entity.getEffect(EFFECT);
        // Amplifier 0 gives 1 and amplifier 2 gives 3. Amplifier 3 or more gives 4.
        return now == null ? 0 : Math.min(ASLEEP, now.getAmplifier()) + 1;
    }

    /**
     * Clears drowsiness and tops up the wakeful effect to at least the given
     * duration.
     */
    public static void keepAwake(LivingEntity entity, int ticks) {
        if (entity.level().isClientSide) {
            return;
        }
        // Clearing a sleep here counts as waking, so a player still gets the headache.
        entity.removeEffect(EFFECT);
        MobEffectInstance now = entity.getEffect(SkyKinEffects.WAKEFUL);
        // Only tops up. A longer wakeful effect already present is never shortened.
        if (now == null || now.getDuration() < ticks) {
            entity.addEffect(new MobEffectInstance(SkyKinEffects.WAKEFUL, ticks, 0, false, true, true));
        }
    }

    /**
     * True for living, non-part entities that are neither bosses nor the
     * {@code binding:oldest} entity.
     */
    public static boolean canDrowse(Entity entity) {
        // Dead entities and parts of multipart entities are never drowsy.
        if (!(entity instanceof LivingEntity living) || !living.isAlive() || entity instanceof PartEntity) {
            return false;
        }
        if (entity.getType().is(Tags.EntityTypes.BOSSES)) {
            return false;
        }
        return !OLDEST.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    private static final ResourceLocation OLDEST = ResourceLocation.fromNamespaceAndPath("binding", "oldest");

    /**
     * Lets an awake player shake a sleeper awake.
     *
     * @return true when the sleeper was woken
     */
    public static boolean shake(Player shaker, LivingEntity sleeper) {
        // A player cannot shake itself, and a sleeping player cannot shake anyone.
        if (!asleep(sleeper) || shaker == sleeper || asleep(shaker)) {
            return false;
        }
        wake(sleeper);
        // `wake` runs on both sides. The sound, messages and advancement trigger happen only on
        // the server.
        if (sleeper.level() instanceof ServerLevel level) {
            level.playSound(null, sleeper.getX(), sleeper.getY() + 1.0, sleeper.getZ(),
                    SkyKinSounds.DROWSY_WAKE.get(), SoundSource.PLAYERS, 1.0F, 0.95F + level.random.nextFloat() * 0.1F);
            shaker.displayClientMessage(Component.translatable("message.binding.skykin.drowsy.shook")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            if (sleeper instanceof ServerPlayer player) {
                player.displayClientMessage(Component.translatable("message.binding.skykin.drowsy.shaken")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            }
            ModTriggers.fire(shaker, "skykin_wake_up");
        }
        return true;
    }
}
