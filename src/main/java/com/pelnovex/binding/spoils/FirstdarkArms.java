package com.pelnovex.binding.spoils;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.backofsky.kin.Drowsy;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Event handlers for the Firstdark arms: Slumber's cumulative sleep and its
 * waking blow, Levity's lift and the damaging landing that follows, and
 * Starcaller's star-calling arrows.
 *
 * Slumber and Levity only trigger on a full-charge swing
 * (attack strength scale >= 0.9) on the struck target, in the same tick.
 */
public class FirstdarkArms {

    /** Player persistent-data key: the gameTime the Starcaller cage can next call a star. */
    public static final String STAR_AT = "binding_starcaller_star";

    /** Player persistent-data key: the gameTime the Levity cage can next LIFT. */
    public static final String LIFT_AT = "binding_levity_lift";
    /** Faller persistent-data: the player who raised them (UUID). */
    public static final String LIFTED_BY = "binding_levity_by";
    /** Faller persistent-data: gameTime the lifted drop goes uncredited after. */
    public static final String LIFTED_UNTIL = "binding_levity_until";
    /** Faller persistent-data: the damage dealt when the lifted body lands. */
    public static final String LIFTED_DROP = "binding_levity_drop";
    /** A lifted drop counts if they hit within this many ticks of the cast. */
    static final int LANDING_WINDOW = 100;

    // Pale motes for sleep and lift · darker dusk for waking and landing.
    private static final DustParticleOptions MOTES =
            new DustParticleOptions(new Vector3f(0.78f, 0.76f, 0.96f), 0.9f);
    private static final DustParticleOptions DUSK =
            new DustParticleOptions(new Vector3f(0.36f, 0.26f, 0.56f), 1.4f);

    /** A player's last swing with Slumber or Levity: charge, target id and tick. */
    private record Swing(float charge, int target, long time) {}
    /**
     * Weak keys let swings of unloaded players be collected. onLogout also removes them directly.
     */
    private final Map<Player, Swing> swings = new WeakHashMap<>();
    /** Sleepers struck by a waking blow, with the tick it was struck in; resolved in onDamage. */
    private final Map<LivingEntity, Long> waking = new WeakHashMap<>();

    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        Player attacker = event.getEntity();
        // Swings are tracked on the server only. The damage handlers that read them also run only
        // there.
        if (attacker.level().isClientSide) return;
        if (attacker.getMainHandItem().is(SpoilsItems.SLUMBER.get())
                || attacker.getMainHandItem().is(SpoilsItems.LEVITY.get())) {
            // The charge is recorded when the attack starts, because the damage events carry no
            // attack strength and fullBlow reads it from here.
            swings.put(attacker, new Swing(attacker.getAttackStrengthScale(0.5f),
                    event.getTarget().getId(), attacker.level().getGameTime()));
        }
    }

    /** A full-charge strike from the held spoil on this exact target, this tick. */
    private boolean fullBlow(DamageSource src, LivingEntity target, Item spoil) {
        // Direct and credited entity must be the same player, so projectiles and other indirect
        // damage from a player never count as a blow.
        if (!(src.getDirectEntity() instanceof Player p) || src.getEntity() != p) return false;
        if (!src.is(DamageTypes.PLAYER_ATTACK) || !p.getMainHandItem().is(spoil)) return false;
        Swing s = swings.get(p);
        // The swing must be from this tick and on this entity, so a charged swing never carries
        // over to a later hit or to a different target.
        return s != null && s.target() == target.getId()
                && s.time() == target.level().getGameTime() && s.charge() >= 0.9f;
    }

    /**
     * SLUMBER — waking a sleeper. Double the blow and mark it so onDamage
     * can wake the sleeper once the strike actually lands.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public void onIncoming(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide) return;

        // A sleeping mob deals no damage.
        if (event.getSource().getEntity() instanceof Mob m && Drowsy.asleep(m)) {
            // Cancelled before anything else, so a sleeping mob's damage never reaches the
            // invulnerability reset or the Slumber checks below.
            event.setCanceled(true);
            return;
        }

        // The arms' own damage types ignore the invulnerability window.
        if (event.getSource().is(FirstdarkDamage.WEIGHTLESS)
                || event.getSource().is(FirstdarkArmsDamage.SLUMBER_SLASH)
                || event.getSource().is(FirstdarkArmsDamage.STARCALLER_COMET)) {
            // Without this, repeated hits of these types inside the invulnerability window would
            // be reduced or ignored.
            event.setInvulnerabilityTicks(0);
        }

        // A full Slumber swing on a sleeper doubles the blow and marks it as waking.
        if (Drowsy.asleep(victim)
                && !SpoilsHarm.immovable(victim)
                && fullBlow(event.getSource(), victim, SpoilsItems.SLUMBER.get())) {
            // Doubled at HIGH priority, so normal-priority handlers see the doubled amount.
            event.setAmount(event.getAmount() * 2.0f);
            // Records the tick so onDamage can match this mark to the damage that lands in the
            // same tick.
            waking.put(victim, victim.level().getGameTime());
        }
    }

    /**
     * Resolves full-charge Slumber and Levity blows once the damage has landed:
     * a marked waking blow wakes the sleeper, any other Slumber blow deepens the
     * sleep, and a Levity blow lifts the target when the cage is ready.
     */
    @SubscribeEvent
    public void onDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Sleep, lift and particles are handled on the server only.
        if (!(victim.level() instanceof ServerLevel sl)) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)) return;

        if (fullBlow(event.getSource(), victim, SpoilsItems.SLUMBER.get())) {
            swings.remove(attacker);  // spend the charge — one swing, one blow
            Long woke = waking.remove(victim);
            // Only a mark from this same tick counts. A mark left from an earlier tick whose
            // damage never landed is discarded here rather than waking the sleeper later.
            if (woke != null && woke == sl.getGameTime()) {
                wake(sl, attacker, victim);
            } else if (victim.isAlive() && !SpoilsHarm.immovable(victim)) {
                // Not a waking blow: deepen the sleep instead.
                drowse(sl, victim);
            }
        } else if (fullBlow(event.getSource(), victim, SpoilsItems.LEVITY.get())) {
            swings.remove(attacker);  // spend the charge — one swing, one blow
            if (victim.isAlive() && !SpoilsHarm.immovable(victim)
                    && liftReady(attacker)) lift(sl, attacker, victim);
        }
    }

    /**
     * Deepen Slumber's sleep on the victim, unless it is kept awake. Players
     * get no extra hold; other targets get 60.
     */
    static void drowse(ServerLevel level, LivingEntity victim) {
        if (Drowsy.keptAwake(victim)) return;
        boolean isPlayer = victim instanceof Player;
        Drowsy.deepen(victim, 100, isPlayer ? 0 : 60);
        double top = victim.getY() + victim.getBbHeight();
        // Checked after deepen, so the full burst and sleep sound play on the blow that tips the
        // victim into sleep. A lighter drowse effect plays otherwise.
        if (Drowsy.asleep(victim)) {
            level.sendParticles(MOTES, victim.getX(), top + 0.6, victim.getZ(),
                    16, 0.35, 0.3, 0.35, 0.0);
            level.sendParticles(ParticleTypes.END_ROD, victim.getX(), top + 0.4, victim.getZ(),
                    4, 0.25, 0.1, 0.25, 0.005);
            level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                    FirstdarkSounds.SLUMBER_SLEEP.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        } else {
            level.sendParticles(MOTES, victim.getX(), top, victim.getZ(),
                    6, 0.3, 0.2, 0.3, 0.0);
            level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                    FirstdarkSounds.SLUMBER_DROWSE.get(), SoundSource.PLAYERS, 0.8f,
                    0.9f + level.random.nextFloat() * 0.2f);
        }
    }

    /**
     * Strike a sleeper awake: end the sleep, knock them away from the striker
     * and grant the waking advancement.
     */
    static void wake(ServerLevel level, ServerPlayer striker, LivingEntity victim) {
        Drowsy.wake(victim);
        victim.removeEffect(Drowsy.EFFECT);
        Vec3 away = victim.position().subtract(striker.position());
        double flat = away.horizontalDistance();
        // Only push when there is a horizontal direction to push along.
        if (flat > 0.05) {
            victim.setDeltaMovement(victim.getDeltaMovement()
                    .add(away.x / flat * 1.0, 0.35, away.z / flat * 1.0));
            victim.hasImpulse = true;
            // Flags the entity so the new velocity is sent to clients.
            victim.hurtMarked = true;
        }
        double mid = victim.getY() + victim.getBbHeight() * 0.6;
        level.sendParticles(ParticleTypes.END_ROD, victim.getX(), mid, victim.getZ(),
                18, 0.3, 0.4, 0.3, 0.15);
        level.sendParticles(DUSK, victim.getX(), mid, victim.getZ(),
                14, 0.4, 0.4, 0.4, 0.0);
        level.sendParticles(ParticleTypes.CRIT, victim.getX(), mid, victim.getZ(),
                12, 0.3, 0.3, 0.3, 0.3);
        level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                FirstdarkSounds.SLUMBER_WAKE.get(), SoundSource.PLAYERS, 1.2f, 1.0f);
        ModTriggers.fire(striker, "firstdark_rude_awakening");
    }

    /** Can this player's Levity cage raise someone again? */
    public static boolean liftReady(Player player) {
        // A player with no stored key reads 0, so the cage starts ready.
        return player.getPersistentData().getLong(LIFT_AT) <= player.level().getGameTime();
    }

    /** The gameTime the Levity cage unsticks at. */
    public static long liftAt(Player player) {
        return player.getPersistentData().getLong(LIFT_AT);
    }

    /** Push the lift gate to a player's client. */
    public static void syncLift(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new FirstdarkArmsSync(liftAt(player)));
    }

    /**
     * LEVITY — a full-charge swing raises its target with a short Levitation
     * (shorter on players), marks it for the landing damage and puts the
     * caster's lift on a 50-tick cooldown.
     */
    static void lift(ServerLevel level, ServerPlayer caster, LivingEntity target) {
        boolean fall = target instanceof Player;
        // Players get 10 ticks of Levitation and other targets 20, both at amplifier 3 (Levitation
        // IV), with particles and icon hidden.
        target.addEffect(new MobEffectInstance(MobEffects.LEVITATION,
                fall ? 10 : 20, 3, false, false, true), caster);
        // Damp horizontal motion and add a small upward push.
        target.setDeltaMovement(target.getDeltaMovement()
                .multiply(0.3, 0.0, 0.3).add(0, 0.25, 0));
        target.hasImpulse = true;
        target.hurtMarked = true;
        mark(level, caster, target, 8.0f, LANDING_WINDOW);
        // Cooldown of 50 ticks: a lift at gameTime 1000 makes the cage ready again at 1050.
        caster.getPersistentData().putLong(LIFT_AT, level.getGameTime() + 50L);
        // Sent right after the cooldown is stored so the client shows the new ready time.
        syncLift(caster);

        level.sendParticles(MOTES, target.getX(), target.getY() + 0.1, target.getZ(),
                20, 0.35, 0.05, 0.35, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + 0.2, target.getZ(),
                8, 0.3, 0.1, 0.3, 0.06);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                FirstdarkSounds.LEVITY_LIFT.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /**
     * Record a lift on someone — who raised them, until when the landing
     * counts, and how much damage it deals. Server-side.
     */
    static void mark(ServerLevel level, Player by, LivingEntity faller, float drop, int window) {
        net.minecraft.nbt.CompoundTag p = faller.getPersistentData();
        p.putUUID(LIFTED_BY, by.getUUID());
        p.putLong(LIFTED_UNTIL, level.getGameTime() + window);
        p.putFloat(LIFTED_DROP, drop);
    }

    /**
     * A lifted body landed. Clears the lift mark; if the landing is within the
     * window, the fall was at least a block and the body is alive, deals the
     * marked damage (credited to the lifter if online, plain fall damage
     * otherwise) with a landing burst.
     */
    static void brought(LivingEntity faller, float distance) {
        net.minecraft.nbt.CompoundTag p = faller.getPersistentData();
        if (!p.hasUUID(LIFTED_BY) || !(faller.level() instanceof ServerLevel level)) return;
        java.util.UUID by = p.getUUID(LIFTED_BY);
        long until = p.getLong(LIFTED_UNTIL);
        // Falls back to 8 damage if no amount was stored.
        float drop = p.contains(LIFTED_DROP) ? p.getFloat(LIFTED_DROP) : 8.0f;
        // The mark is cleared before the checks, so every landing consumes the lift, even a late,
        // short or fatal one, and nothing carries over to a later fall.
        p.remove(LIFTED_BY);
        p.remove(LIFTED_UNTIL);
        p.remove(LIFTED_DROP);

        // The window is inclusive: a landing at exactly the stored tick still deals damage.
        if (level.getGameTime() > until) return;
        if (distance < 1.0f) return;
        if (!faller.isAlive()) return;

        // Null when the lifter is not in this level. The landing then falls back to plain fall
        // damage.
        Player lifter = level.getPlayerByUUID(by);
        faller.hurt(lifter != null
                ? SpoilsDamage.source(level, FirstdarkDamage.WEIGHTLESS, lifter, lifter)
                : level.damageSources().fall(), drop);

        StarburstEntity.burst(level, faller.position().add(0, 0.05, 0), 1.6f, 8);
        level.sendParticles(DUSK, faller.getX(), faller.getY() + 0.1, faller.getZ(),
                16, 0.5, 0.05, 0.5, 0.0);
        level.sendParticles(ParticleTypes.POOF, faller.getX(), faller.getY() + 0.1, faller.getZ(),
                6, 0.4, 0.05, 0.4, 0.02);
        level.playSound(null, faller.getX(), faller.getY(), faller.getZ(),
                FirstdarkSounds.LEVITY_LAND.get(), SoundSource.PLAYERS, 1.2f, 0.9f);
    }

    /** Can this player's Starcaller cage mark another star? */
    public static boolean starReady(Player player) {
        return player.getPersistentData().getLong(STAR_AT) <= player.level().getGameTime();
    }

    /** The gameTime the Starcaller cage re-opens at. */
    public static long starAt(Player player) {
        return player.getPersistentData().getLong(STAR_AT);
    }

    /**
     * STARCALLER — a star-calling arrow leaves an End Rod trail in flight;
     * denser at higher phases.
     */
    @SubscribeEvent
    public void onArrowTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof AbstractArrow arrow
                && arrow.level() instanceof ServerLevel sl
                && arrow.getTags().contains("binding_calls_a_star"))) return;
        // Phase 2+ trails every tick, lower phases every other tick; phase 3+ doubles the count.
        int phase = StarcallerPhases.phaseOf(arrow);
        int every = phase >= 2 ? 1 : 2;
        // Phase below 2 trails only on even ticks.
        if (arrow.tickCount % every != 0) return;
        sl.sendParticles(ParticleTypes.END_ROD,
                arrow.getX(), arrow.getY(), arrow.getZ(), phase >= 3 ? 2 : 1, 0.02, 0.02, 0.02, 0.0);
    }

    /**
     * When a star-calling projectile hits something, its tag is removed and the
     * star lands on the ground beneath the hit point (or the struck entity).
     * The impact itself is not cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onImpact(ProjectileImpactEvent event) {
        Projectile proj = event.getProjectile();
        if (!(proj.level() instanceof ServerLevel sl)
                || !proj.getTags().contains("binding_calls_a_star")) return;
        HitResult hit = event.getRayTraceResult();
        // A MISS leaves the tag in place so a later real impact can still call the star.
        if (hit.getType() == HitResult.Type.MISS) return;  // still in clear air — play it out

        // Drop the tag first so the star is only called once.
        proj.removeTag("binding_calls_a_star");
        // An entity hit drops the star from the entity's feet rather than the exact hit point on
        // its body.
        Vec3 at = hit instanceof EntityHitResult ehr ? ehr.getEntity().position() : hit.getLocation();
        StarcallerPhases.land(sl,
                proj.getOwner() instanceof Player p ? p : null,
                ground(sl, at),
                proj.getDeltaMovement(),
                StarcallerPhases.phaseOf(proj));
    }

    /** The ground point below a strike, searching up to 8 blocks down. */
    static Vec3 ground(ServerLevel sl, Vec3 at) { return ground(sl, at, 8); }

    /**
     * The top of the first block with a sturdy upper face below {@code at},
     * searching {@code depth} blocks past the first; {@code at} unchanged if
     * none is found.
     */
    static Vec3 ground(ServerLevel sl, Vec3 at, int depth) {
        // The half-block lift keeps a point sunk slightly into a block top on that surface: y 63.9
        // becomes 64.4, so the search starts at block 64, finds 63 sturdy and returns 64.0 instead
        // of 63.0.
        BlockPos start = BlockPos.containing(at.x, at.y + 0.5, at.z);
        // Checks depth + 1 blocks below the start block, so the default depth of 8 scans 9 blocks.
        for (int dy = 0; dy <= depth; dy++) {
            BlockPos below = start.below(dy + 1);
            if (sl.getBlockState(below).isFaceSturdy(sl, below, Direction.UP)) {
                return new Vec3(at.x, below.getY() + 1.0, at.z);
            }
        }
        // Returns the original point when no sturdy face is found within range.
        return at;
    }


    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops a departing player's pending swing so it cannot match anything after they rejoin.
        swings.remove(event.getEntity());
    }
}
