package com.pelnovex.binding.binding.crown;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.binding.Curses;
import com.pelnovex.binding.entity.GraspingTentacleEntity;
import com.pelnovex.binding.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * The effects of the crown tiers.
 *
 * <p><b>Stillness</b>: a fully charged melee blow holds the mob it hits, on a
 * cooldown. <b>Mireguard</b>: an incoming attack is cancelled and a tentacle
 * rises to shove the striker back, on a cooldown. <b>One heart</b>: a periodic
 * pulse heals hurt players nearby. <b>Unfading</b>: beneficial effects on the
 * player (and nearby players at the highest level) are kept from running down.
 * <b>Forsaken</b>: beneficial effects the player receives are shortened.
 */
public class CrownBindings {
    /* Minimum attack charge for Stillness. */
    static final float STRONG = 0.9F;

    /* Stillness, by amplifier. */
    public static final int[] STILL_TICKS = {30, 40, 50};                    // 1.5s .. 2.5s
    /**
     * Each table is indexed by an amplifier capped at 2, so each must keep three entries.
     */
    public static final int[] STILL_REST = {160, 140, 120};                  // cooldown ticks
    public static final float[] STILL_HARDER = {1.2F, 1.3F, 1.4F};           // strength passed to Held.hold

    /* Mireguard, by amplifier: cooldown and how long a non-player striker is held. */
    public static final int[] GUARD_REST = {200, 160, 120};                  // 10s .. 6s
    public static final int[] GUARD_HOLD = {0, 20, 40};                      // striker held 0 / 1s / 2s
    static final double GUARD_SHOVE = 1.1;                                   // knockback strength

    /* One Heart, by amplifier: pulse interval, heal amount and reach. */
    public static final int[] HEART_EVERY = {60, 50, 40};                    // every 3s / 2.5s / 2s
    public static final float[] HEART_HEAL = {1.0F, 1.5F, 2.0F};             // health healed per pulse
    public static final double[] HEART_REACH = {8.0, 12.0, 16.0};            // reach in blocks

    /* Unfading: reach to other players at the highest amplifier. */
    public static final double UNFADING_REACH = 8.0;

    /* Forsaken: fraction of a beneficial effect's duration that is kept, by amplifier. */
    public static final float[] FORSAKEN_LEFT = {0.5F, 1 / 3F, 0.25F};

    /** A swing the player started, kept to match it with the damage it deals. */
    private record Swing(float charge, Entity target, long time) {}

    /**
     * Weak keys let entries go once nothing else holds the player.
     */
    private final Map<Player, Swing> swings = new WeakHashMap<>();

    /** Per effect, the last seen {duration, amplifier}, and the game time the
     *  entity was last handled (in a one-element array). */
    private record HeldEffects(Map<Holder<net.minecraft.world.effect.MobEffect>, int[]> times,
                               long[] touched) {}

    /** Effects held by Unfading, per entity. */
    private final Map<LivingEntity, HeldEffects> unfading = new WeakHashMap<>();

    /** When each player was last shown the Forsaken notice. */
    private final Map<Player, Long> slipped = new WeakHashMap<>();

    /** Set while this class applies an effect itself, so Forsaken does not catch it. */
    private static boolean ours;

    /** The effect's amplifier capped at 2, or -1 when the entity does not have it. */
    static int amplifier(LivingEntity entity, Holder<net.minecraft.world.effect.MobEffect> effect) {
        net.minecraft.world.effect.MobEffectInstance instance = entity.getEffect(effect);
        // The cap keeps the result a valid index into the three-entry tables.
        return instance == null ? -1 : Math.min(instance.getAmplifier(), 2);
    }

    /** The effect's amplifier, or, without the effect, the curse's level minus
     *  one when the player has the curse. */
    static int curseAmplifier(Player player,
                              Holder<net.minecraft.world.effect.MobEffect> effect,
                              Binding curse) {
        int amp = amplifier(player, effect);
        // The effect takes precedence. Otherwise curse level 1 gives amplifier 0.
        return amp < 0 && Curses.has(player, curse) ? Curses.level(player, curse) - 1 : amp;
    }

    /* Remember the swing's charge and target so the damage it causes can be matched. */
    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (player.level().isClientSide || !player.hasEffect(CrownEffects.STILLNESS)) return;
        // A hit on a part of a multipart entity is recorded against the parent, so it can equal
        // the victim in onDamage.
        Entity target = event.getTarget() instanceof net.neoforged.neoforge.entity.PartEntity<?> part
                ? part.getParent() : event.getTarget();
        // The charge is read here, because this event fires before the attack resets it.
        swings.put(player, new Swing(player.getAttackStrengthScale(0.5F), target, player.level().getGameTime()));
    }

    @SubscribeEvent
    public void onDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Only living mobs that take real damage on the server can be held. Players never are.
        if (!(victim.level() instanceof ServerLevel level) || event.getNewDamage() <= 0.0F
                || !(victim instanceof Mob mob) || !mob.isAlive()) return;

        DamageSource source = event.getSource();
        // Only the player's own melee counts, so projectiles fail the direct-entity check.
        if (!(source.getEntity() instanceof ServerPlayer player)
                || source.getDirectEntity() != player || !source.is(DamageTypes.PLAYER_ATTACK)) return;

        int amp = amplifier(player, CrownEffects.STILLNESS);
        if (amp < 0) return;
        // Only a strongly charged swing made this tick at this same mob counts.
        Swing swing = swings.remove(player);
        // The swing and the damage must fall in the same game tick. A swing at tick 1000 only
        // matches damage at tick 1000.
        if (swing == null || swing.time() != level.getGameTime() || swing.target() != victim
                || swing.charge() < STRONG) return;

        CompoundTag data = player.getPersistentData();
        long now = level.getGameTime();
        // A missing key reads 0, so the first use is never blocked.
        if (now < data.getLong("binding_stillness_next")) return;

        // For example, amplifier 1 holds for 40 ticks at strength 1.3, then blocks Stillness for
        // 140 ticks.
        if (Held.hold(level, mob, player, STILL_TICKS[amp], STILL_HARDER[amp], event.getOriginalDamage()))
            data.putLong("binding_stillness_next", now + STILL_REST[amp]);
        // If the hold did not take, no cooldown is started.
    }

    /**
     * HIGH priority lets the blow be cancelled before normal-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0.0F) return;
        if (!isAttack(event.getSource())) return;   // only attacks are caught

        int amp = amplifier(player, CrownEffects.MIREGUARD);
        // Creative and spectator players are left alone.
        if (amp < 0 || player.isCreative() || player.isSpectator()) return;
        // A blow the shield blocks is left to the shield.
        if (player.isDamageSourceBlocked(event.getSource())) return;

        CompoundTag data = player.getPersistentData();
        long now = player.level().getGameTime();
        if (now < data.getLong("binding_mireguard_next")) return;

        event.setCanceled(true);   // the blow is cancelled
        // For example, amplifier 0 blocks Mireguard for 200 ticks (10s).
        data.putLong("binding_mireguard_next", now + GUARD_REST[amp]);
        data.putBoolean("binding_mireguard_told", false);  // tell the player again once it is ready
        catchBlow(player, event.getSource(), amp);
    }

    static boolean isAttack(DamageSource source) {
        // A blow is an attack when it does not bypass armor and has a causing or direct entity, or
        // is an explosion.
        return !source.is(DamageTypeTags.BYPASSES_ARMOR)
                && (source.getEntity() != null || source.getDirectEntity() != null
                || source.is(DamageTypeTags.IS_EXPLOSION));
    }

    private static void catchBlow(ServerPlayer player, DamageSource source, int amp) {
        ServerLevel level = player.serverLevel();
        // Rise a short step from the player toward where the blow came from.
        Entity from = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
        // The direction is horizontal only. Without a source entity, it follows where the player
        // looks.
        Vec3 toward = from != null ? from.position().subtract(player.position()) : player.getLookAngle();
        toward = new Vec3(toward.x, 0, toward.z);
        // When the direction is near zero, the player's facing yaw is used instead. The tentacle
        // rises 0.85 blocks out.
        toward = toward.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, player.getYRot()) : toward.normalize();
        double x = player.getX() + toward.x * 0.85;
        double z = player.getZ() + toward.z * 0.85;
        // The striker is the living cause other than the player, within 6 blocks (36 is 6
        // squared).
        LivingEntity striker = source.getEntity() instanceof LivingEntity living && living != player
                && living.distanceToSqr(player) < 36 ? living : null;

        // A tentacle rises between the player and the striker.
        level.addFreshEntity(GraspingTentacleEntity.rising(level, x, player.getY(), z,
                striker != null ? striker : player, 26));

        // Ground particles appear only if the block just below the point is not air.
        BlockState ground = level.getBlockState(BlockPos.containing(x, player.getY() - 0.2, z));
        if (!ground.isAir()) level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK, ground),
                x, player.getY() + 0.1, z, 24, 0.3, 0.1, 0.3, 0.15);
        level.sendParticles(new DustParticleOptions(MIRE_GREEN, 1.1F),
                x, player.getY() + 1.0, z, 14, 0.2, 0.5, 0.2, 0);
        level.playSound(null, x, player.getY(), z, ModSounds.TENTACLE_EMERGE.get(),
                SoundSource.PLAYERS, 1.1F, 1.1F + level.random.nextFloat() * 0.15F);
        level.playSound(null, x, player.getY(), z, ModSounds.TENTACLE_GRAB.get(),
                SoundSource.PLAYERS, 0.9F, 0.9F);

        // Strikers for which Held.boss is true are neither shoved nor held.
        if (striker != null && !Held.boss(striker)) {
            // Passing player minus striker pushes the striker away from the player.
            striker.knockback(GUARD_SHOVE, player.getX() - striker.getX(), player.getZ() - striker.getZ());
            // This makes the new velocity get sent to clients.
            striker.hurtMarked = true;
            // Amplifier 0 only shoves. Players are shoved but never slowed.
            if (GUARD_HOLD[amp] > 0 && !(striker instanceof Player)) {
                // A non-player striker is slowed and gripped by two more tentacles.
                int hold = GUARD_HOLD[amp];
                // The slowness outlasts the hold by 10 ticks, and the grip tentacles outlast it by
                // 22.
                striker.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, hold + 10, 6, false, false, false));
                for (int i = 0; i < 2; i++) {
                    double a = level.random.nextDouble() * Math.PI * 2;
                    // The grip tentacles stand 0.45 blocks outside the striker's half-width.
                    double r = striker.getBbWidth() * 0.5 + 0.45;
                    level.addFreshEntity(GraspingTentacleEntity.rising(level,
                            striker.getX() + Math.cos(a) * r, striker.getY(), striker.getZ() + Math.sin(a) * r,
                            striker, hold + 22));
                }
            }
        }
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) return;
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        CompoundTag data = player.getPersistentData();

        // Tell only this player, once, when mireguard is ready again.
        if (player.hasEffect(CrownEffects.MIREGUARD) && data.contains("binding_mireguard_next")
                && !data.getBoolean("binding_mireguard_told") && now >= data.getLong("binding_mireguard_next")) {
            // The flag is set first so the notice fires once, until the next caught blow clears
            // it.
            data.putBoolean("binding_mireguard_told", true);
            player.playNotifySound(ModSounds.TENTACLE_GRAB.get(), SoundSource.PLAYERS, 0.35F, 1.5F);
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI * 2 / 12;
                level.sendParticles(player, new DustParticleOptions(MIRE_GREEN, 0.8F), false,
                        player.getX() + Math.cos(a) * 0.7, player.getY() + 0.1, player.getZ() + Math.sin(a) * 0.7,
                        1, 0, 0, 0, 0);
            }
        }
        oneHeart(player, level, now);
        // Offsetting by entity id spreads players across ticks. Unfading runs once every 20 ticks.
        if ((now + player.getId()) % 20 == 0) unfading(player, level, now);
    }

    /** Every {@link #HEART_EVERY} ticks while One Heart is on the player, heals
     *  hurt players within reach and shows a pulse around the player. */
    private static void oneHeart(ServerPlayer player, ServerLevel level, long now) {
        int amp = amplifier(player, CrownEffects.ONE_HEART);
        // The pulse uses the same id offset. For example, amplifier 2 pulses every 40 ticks.
        if (amp < 0 || (now + player.getId()) % HEART_EVERY[amp] != 0) return;
        double reach = HEART_REACH[amp];
        boolean any = false;
        for (ServerPlayer other : level.players()) {
            if (!other.isAlive() || other.isSpectator()
                    || other.distanceToSqr(player) > reach * reach) continue;
            if (other.getHealth() >= other.getMaxHealth()) continue;   // only hurt players are healed
            // The player is among level.players(), so the player heals too when hurt.
            other.heal(HEART_HEAL[amp]);
            any = true;
            level.sendParticles(new DustParticleOptions(HEART_RED, 0.8F), other.getX(), other.getY() + 1.1,
                    other.getZ(), 5, 0.25, 0.3, 0.25, 0);
        }
        // The pulse shows even when nobody was healed, just dimmer and quieter.
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI * 2 / 16;
            level.sendParticles(new DustParticleOptions(HEART_RED, any ? 1.0F : 0.6F),
                    player.getX() + Math.cos(a) * 0.8, player.getY() + 0.9, player.getZ() + Math.sin(a) * 0.8,
                    1, 0, 0, 0, 0);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.HEARTBEAT.get(), SoundSource.PLAYERS, any ? 0.55F : 0.3F, 0.95F);
    }

    /** While Unfading is on the player, keeps the player's beneficial effects
     *  from running down, and at the highest amplifier those of nearby players too. */
    private void unfading(ServerPlayer player, ServerLevel level, long now) {
        int amp = amplifier(player, CrownEffects.UNFADING);
        if (amp < 0) return;

        hold(player, now);
        // Only amplifier 2 reaches other players, within 8 blocks.
        if (amp >= 2) {
            for (ServerPlayer other : level.players()) {
                if (other == player || !other.isAlive() || other.isSpectator()
                        || other.distanceToSqr(player) > UNFADING_REACH * UNFADING_REACH) continue;
                hold(other, now);
            }
        }

        // Forget entities that have not been handled for over 40 ticks.
        Iterator<Map.Entry<LivingEntity, HeldEffects>> it = unfading.entrySet().iterator();
        while (it.hasNext()) if (now - it.next().getValue().touched()[0] > 40) it.remove();
    }

    /** Records each beneficial, finite effect on the entity (other than Unfading
     *  itself) at its duration and amplifier, and raises it back to the recorded
     *  duration once it has run down while its amplifier is unchanged. */
    private void hold(LivingEntity entity, long now) {
        HeldEffects held = unfading.computeIfAbsent(entity,
                e -> new HeldEffects(new HashMap<>(), new long[1]));
        // A gap over 40 ticks means at least one 20-tick pass was missed, so the recorded
        // durations are discarded.
        if (now - held.touched()[0] > 40) held.times().clear();   // after a gap, start over
        held.touched()[0] = now;
        // Effects the entity no longer has are forgotten.
        held.times().keySet().removeIf(effect -> !entity.hasEffect(effect));
        // The set is copied because addEffect below changes the active effects.
        for (MobEffectInstance instance : List.copyOf(entity.getActiveEffects())) {
            Holder<net.minecraft.world.effect.MobEffect> effect = instance.getEffect();
            // Infinite effects, effects that are not beneficial, and Unfading itself are skipped.
            if (instance.isInfiniteDuration()
                    || effect.value().getCategory() != net.minecraft.world.effect.MobEffectCategory.BENEFICIAL
                    || effect.is(CrownEffects.UNFADING.getKey())) continue;
            int[] was = held.times().get(effect);
            // With the same amplifier and no longer duration, the effect is restored. For example,
            // 600 recorded and 580 now brings it back to 600. A longer duration or a changed
            // amplifier is recorded anew.
            if (was != null && instance.getAmplifier() == was[1]
                    && instance.getDuration() <= was[0]) {
                if (instance.getDuration() < was[0]) {   // it has run down: raise it again
                    // The flag keeps onEffectApplicable from shortening the restored effect under
                    // Forsaken.
                    ours = true;
                    try {
                        entity.addEffect(new MobEffectInstance(effect, was[0],
                                was[1], instance.isAmbient(), instance.isVisible(), instance.showIcon()));
                    } finally {
                        ours = false;
                    }
                }
                continue;
            }
            held.times().put(effect, new int[]{instance.getDuration(), instance.getAmplifier()});
        }
    }

    /** Under Forsaken (the effect or the curse), a beneficial, finite, non-ambient
     *  effect is replaced by the same effect with its duration cut to
     *  {@link #FORSAKEN_LEFT}; the player is notified at most once every 60 ticks. */
    @SubscribeEvent
    public void onEffectApplicable(MobEffectEvent.Applicable event) {
        // The flag skips effects this class applies itself, including the shortened copy below,
        // which fires this event again.
        if (ours || !(event.getEntity() instanceof ServerPlayer player)) return;
        net.minecraft.world.effect.MobEffectInstance instance = event.getEffectInstance();
        if (instance.isInfiniteDuration() || instance.isAmbient()
                || instance.getEffect().value().getCategory() != net.minecraft.world.effect.MobEffectCategory.BENEFICIAL)
            return;

        int amp = curseAmplifier(player, CrownEffects.FORSAKEN, Bindings.FORSAKEN);
        // Creative players keep full durations.
        if (amp < 0 || player.isCreative()) return;

        // The result is never below 1 tick. For example, 600 ticks at amplifier 1 becomes 200.
        int left = Math.max(1, Math.round(instance.getDuration() * FORSAKEN_LEFT[amp]));
        // The original is refused and the shortened copy is applied in its place, with the same
        // source.
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        ours = true;
        try {
            player.addEffect(new MobEffectInstance(instance.getEffect(), left,
                    instance.getAmplifier(), instance.isAmbient(), instance.isVisible(), instance.showIcon()),
                    event.getEffectSource());
        } finally {
            ours = false;
        }
        long now = player.level().getGameTime();
        Long last = slipped.get(player);
        // The notice plays at most once per 60 ticks per player.
        if (last == null || now - last > 60) {
            slipped.put(player, now);
            player.playNotifySound(CrownSounds.FORSAKEN.get(), SoundSource.PLAYERS, 0.6F, 1.0F);
            player.serverLevel().sendParticles(new DustParticleOptions(ASH, 0.9F),
                    player.getX(), player.getY() + 1.2, player.getZ(), 10, 0.3, 0.4, 0.3, 0);
        }
    }

    private static final Vector3f MIRE_GREEN = new Vector3f(0.30F, 0.72F, 0.55F);
    private static final Vector3f HEART_RED = new Vector3f(0.88F, 0.22F, 0.30F);
    private static final Vector3f ASH = new Vector3f(0.45F, 0.42F, 0.36F);
    private static final String STILL_NEXT = "binding_stillness_next";
    private static final String GUARD_NEXT = "binding_mireguard_next";
    private static final String GUARD_TOLD = "binding_mireguard_told";
}
