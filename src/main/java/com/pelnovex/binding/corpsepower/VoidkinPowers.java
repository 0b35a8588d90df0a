package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.endoftimes.kin.Voidkin;
import com.pelnovex.binding.endoftimes.kin.VoidkinSounds;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3f;

/**
 * The Voidkin end-of-times crown's verbs: the Hourmantis's reckoning,
 * the Voidkite's inhale, and the pendulum's kept moment. Their
 * state machines and their tuning.
 */
final class VoidkinPowers {

    private VoidkinPowers() {}

    // ── reckoning ──

    /** Stopped time: three seconds, then the saved blows answer. */
    private static final int RECKON_TICKS = 60;
    /** How far the stop reaches. */
    private static final double RECKON_RANGE = 8.0;
    /** Base strike added to the stored blows when the reckoning ends. */
    private static final float RECKON_STRIKE = 5f;
    /** Ages at which the reckoning ticks; the gaps shrink as the strike nears. */
    private static final int[] TICKING = {0, 18, 32, 42, 49, 54, 57};
    /** Radius of the ring of marks around each caught one. */
    private static final double MARKS = 0.9;
    /** Blows closer together than this only add what exceeds the previous one. */
    private static final int BLOW_GAP = 10;

    static Power.Result reckoning(ServerPlayer player, CorpseData corpse) {
        List<LivingEntity> caught = Aim.around(player, RECKON_RANGE).stream()
                .filter(e -> !Aim.tooGreat(e))
                .toList();
        if (caught.isEmpty()) return Power.Result.fail("nothing_near");

        ServerLevel level = player.serverLevel();
        Fx.burst(level, new DustColorTransitionOptions(Voidkin.VIOLET, Voidkin.GOLD, 1.2f),
                player.getEyePosition(), 16, 0.35, 0.02);
        PowerState.start(player, new Reckoning(caught));
        return Power.Result.lasting(RECKON_TICKS);
    }

    /** Each caught one merely freezes; each blow dealt in between is kept. */
    private static final class Owed {
        float total;
        /** The latest blow's amount; a blow within the gap only adds what exceeds it. */
        float last;
        /**
         * Starts far in the past, so the first blow always counts in full whatever the age.
         */
        int lastAt = -100;
    }

    private static final class Reckoning extends Lasting {

        private final Map<LivingEntity, Owed> owed = new LinkedHashMap<>();

        Reckoning(List<LivingEntity> caught) {
            super(RECKON_TICKS);
            for (LivingEntity e : caught) owed.put(e, new Owed());
        }

        @Override boolean holds(Entity entity) {
            return entity instanceof LivingEntity le && owed.containsKey(le);
        }

        @Override
        boolean tick(ServerPlayer player) {
            // Drop those that died, vanished or left the level.
            owed.keySet().removeIf(e -> !e.isAlive() || e.isRemoved() || e.level() != player.level());
            // Returning false ends the reckoning early once nobody is left to hold.
            if (owed.isEmpty()) return false;

            ServerLevel level = player.serverLevel();
            float t = age / (float) RECKON_TICKS;
            for (int at : TICKING)
                if (age == at + 1)
                    Fx.play(player, VoidkinSounds.HOURMANTIS_RECKON, 1.3f, 0.8f + 0.5f * t);

            for (LivingEntity e : owed.keySet()) {
                if (e instanceof Mob mob) mob.getNavigation().stop();
                // Swelling backwards, so a caught creeper's fuse winds down instead of going off.
                if (e instanceof Creeper creeper) creeper.setSwellDir(-1);
                Vec3 v = e.getDeltaMovement();
                // Sideways motion and rising are cancelled, but falling is kept, so the caught
                // still drop.
                e.setDeltaMovement(0, Math.min(v.y, 0), 0);
                // Player motion is only applied when hurtMarked sends it to the client.
                if (e instanceof Player) e.hurtMarked = true;
                // Five ticks, renewed every tick, so the slowness lapses soon after the reckoning
                // ends.
                e.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, 5, 6, false, false, false), player);
                if (age % 4 == 0) marks(level, e.position(), t);
            }
            return true;
        }

        @Override
        void hit(ServerPlayer player, LivingEntity victim, LivingIncomingDamageEvent event) {
            Owed o = owed.get(victim);
            // A bystander struck at the edge stays killable; only those caught
            // have their hits taken and held.
            if (o == null) return;
            event.setCanceled(true);

            float amount = event.getAmount();
            // A blow within BLOW_GAP ticks of the last full one adds only what it exceeds the
            // latest by. Blows of 6 at age 10 and then 8 at age 14 store 6 + 2 = 8, and a third
            // blow of 5 at age 16 adds nothing. Damage that bypasses the cooldown always adds in
            // full.
            if (age - o.lastAt >= BLOW_GAP
                    || event.getSource().is(DamageTypeTags.BYPASSES_COOLDOWN)) {
                o.total += amount;
                o.lastAt = age;
            } else if (amount > o.last) {
                o.total += amount - o.last;
            } else {
                // A weaker or equal blow within the gap leaves last unchanged and shows no
                // particles.
                return;
            }
            o.last = amount;
            player.serverLevel().sendParticles(new DustParticleOptions(Voidkin.GOLD, 0.8f),
                    victim.getX(), victim.getY(0.6), victim.getZ(), 4, 0.2, 0.3, 0.2, 0);
        }

        @Override void end(ServerPlayer player) {
            // Runs before the liveness check, so the cooldown stops even if the player died.
            Cooldowns.stopActive(player);
            if (!player.isAlive() || player.isRemoved()) return;
            ServerLevel level = player.serverLevel();
            Fx.play(player, VoidkinSounds.HOURMANTIS_STRIKE, 1.5f, 1f);
            for (Map.Entry<LivingEntity, Owed> e : owed.entrySet()) {
                LivingEntity victim = e.getKey();
                if (!victim.isAlive() || victim.level() != player.level()) continue;
                // Clears the hurt cooldown so the final strike is not absorbed.
                victim.invulnerableTime = 0;
                victim.hurt(player.damageSources().playerAttack(player),
                        RECKON_STRIKE + e.getValue().total);
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, victim.getX(), victim.getY(0.5),
                        victim.getZ(), 2, 0.3, 0.2, 0.3, 0);
                level.sendParticles(new DustParticleOptions(Voidkin.GOLD, 1.3f),
                        victim.getX(), victim.getY(0.5), victim.getZ(), 10, 0.35, 0.4, 0.35, 0);
            }
        }
    }

    /** A ring of dust around a caught one, shading from violet to gold as the reckoning nears. */
    private static void marks(ServerLevel level, Vec3 at, float t) {
        // t is capped at 1 so the start colour never overshoots gold.
        Vector3f from = new Vector3f(Voidkin.VIOLET).lerp(Voidkin.GOLD, Math.min(1f, t));
        DustColorTransitionOptions dust = new DustColorTransitionOptions(
                from, new Vector3f(Voidkin.GOLD), 0.8f + 0.4f * t);
        for (int k = 0; k < 12; k++) {
            // Twelve marks 30° apart; k = 0 sits on the negative z side of the caught one.
            double a = k * Math.PI / 6;
            level.sendParticles(dust, at.x + Math.sin(a) * MARKS, at.y + 0.08,
                    at.z - Math.cos(a) * MARKS, 1, 0, 0, 0, 0);
        }
    }

    // ── inhale ──

    /** Wind-up ticks before the draw starts pulling. */
    private static final int INHALE_TELL = 14;
    private static final int INHALE_TICKS = 40;
    /** How far the draw reaches for a body, and how near it must come to bite. */
    private static final double INHALE_RANGE = 12.0;
    private static final double INHALE_BITE_RANGE = 2.3;
    /** The speed the draw pulls toward the mouth. */
    private static final double INHALE_PULL = 0.38;
    /** The bite's damage. */
    private static final float INHALE_BITE = 6f;
    /** Damage taken while inhaling is multiplied by this. */
    private static final float OPEN_JAW = 1.5f;
    /** A hit from an attacker at least this strong chokes the draw. */
    private static final float CHOKE_AT = 3f;

    static Power.Result inhale(ServerPlayer player, CorpseData corpse) {
        Fx.play(player, VoidkinSounds.VOIDKITE_INHALE, 1.4f, 1.3f);
        PowerState.start(player, new Inhale());
        // Wind-up and pull together make 54 ticks.
        return Power.Result.lasting(INHALE_TELL + INHALE_TICKS);
    }

    private static final class Inhale extends Lasting {

        /** Each body is bitten at most once per draw. */
        private final Set<LivingEntity> bitten = new HashSet<>();
        private boolean choked;

        Inhale() {
            super(INHALE_TELL + INHALE_TICKS);
        }

        @Override boolean tick(ServerPlayer player) {
            // A choke set in hurt takes effect on the next tick, ending the draw early.
            if (choked) return false;
            ServerLevel level = player.serverLevel();
            Vec3 mouth = mouth(player);

            // One mote per tick during the wind-up and three once the pull begins.
            motes(level, mouth, age < INHALE_TELL ? 1 : 3);
            if (age < INHALE_TELL) return true;

            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(INHALE_RANGE),
                    e -> draws(player, e))) {
                // Aims from the box centre, while loose items below aim from their position.
                draw(e, mouth.subtract(e.getBoundingBox().getCenter()));
                e.resetFallDistance();
                e.hurtMarked = true;
                if (!bitten.contains(e)
                        && e.getBoundingBox().distanceToSqr(mouth)
                                <= INHALE_BITE_RANGE * INHALE_BITE_RANGE)
                    bite(player, e);
            }
            // Loose items and orbs in sight are drawn in too.
            for (Entity loose : level.getEntities(player, player.getBoundingBox().inflate(INHALE_RANGE),
                    e -> (e instanceof ItemEntity || e instanceof ExperienceOrb)
                            && e.distanceToSqr(player) <= INHALE_RANGE * INHALE_RANGE
                            && player.hasLineOfSight(e))) {
                draw(loose, mouth.subtract(loose.position()));
            }
            return true;
        }

        /** Eases the entity's motion toward the given direction. */
        private static void draw(Entity e, Vec3 to) {
            // Skips bodies within 0.01 of the mouth, where the direction cannot be normalised.
            if (to.lengthSqr() < 1.0e-4) return;
            // Moves the motion halfway toward a pull of 0.38 each tick rather than setting it
            // outright.
            e.setDeltaMovement(e.getDeltaMovement().lerp(to.normalize().scale(INHALE_PULL), 0.5));
        }

        private static boolean draws(ServerPlayer player, LivingEntity e) {
            if (!Aim.hittable(player, e) || Aim.tooGreat(e)) return false;
            // Crouching on the ground resists the draw.
            if (e.isShiftKeyDown() && e.onGround()) return false;
            // The box is square, so this trims it to a sphere of radius 12.
            return e.distanceToSqr(player) <= INHALE_RANGE * INHALE_RANGE
                    && player.hasLineOfSight(e);
        }

        private void bite(ServerPlayer player, LivingEntity e) {
            // Marked before hurting, so a blow that fails to land still uses up this body's one
            // bite.
            bitten.add(e);
            if (!e.hurt(player.damageSources().mobAttack(player), INHALE_BITE)) return;
            // The draw pulls; the bite flings.
            e.knockback(0.4, player.getX() - e.getX(), player.getZ() - e.getZ());
            e.hurtMarked = true;
            Fx.play(player, VoidkinSounds.VOIDKITE_SNAP, 1.2f, Fx.pitch(player.getRandom(), 1f));
            Fx.burst(player.serverLevel(), ParticleTypes.CRIT, Fx.middle(e), 8, 0.25, 0.1);
        }

        /** Damage taken mid-draw is raised; a strong enough hit from an attacker chokes it. */
        @Override void hurt(ServerPlayer player, LivingIncomingDamageEvent event) {
            float amount = event.getAmount() * OPEN_JAW;
            event.setAmount(amount);
            // Only a hit with an attacker behind it chokes the draw.
            if (!choked && amount >= CHOKE_AT && event.getSource().getEntity() != null) {
                choked = true;
                Fx.play(player, VoidkinSounds.VOIDKITE_CHOKE, 1.2f, 1f);
            }
        }

        @Override void end(ServerPlayer player) {
            Cooldowns.stopActive(player);
        }
    }

    /** The point the draw pulls toward, just below and ahead of the eyes. */
    private static Vec3 mouth(ServerPlayer player) {
        return player.getEyePosition()
                .subtract(0, 0.25, 0)
                .add(Aim.flatLook(player).scale(0.3));
    }

    /** Portal motes streaming in toward the mouth. */
    private static void motes(ServerLevel level, Vec3 mouth, int count) {
        for (int i = 0, n = count; i < n; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double b = (level.random.nextDouble() - 0.5) * Math.PI * 0.6;
            double r = 2.5 + level.random.nextDouble() * 4.0;
            Vec3 from = mouth.add(Math.cos(a) * Math.cos(b) * r,
                    Math.sin(b) * r,
                    Math.sin(a) * Math.cos(b) * r);
            Vec3 v = mouth.subtract(from);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    from.x, from.y, from.z, 0, v.x, v.y, v.z, 0.12);
        }
    }

    // ── keep a moment ──

    /** Twenty seconds: a moment held, then only released. */
    private static final int KEEP_TICKS = 400;
    /** The echo is lost beyond this distance. */
    private static final double KEEP_REACH = 48;
    /** Below this fraction of health, the hold asks to be cashed in. */
    private static final float KEEP_AT = 0.5f;

    static Power.Result keepAMoment(ServerPlayer player, CorpseData corpse) {
        ServerLevel level = player.serverLevel();
        KeptMomentEntity echo = KeptMomentEntity.of(player);
        // Fails if no echo could be made or the level refused to add it.
        if (echo == null || !level.addFreshEntity(echo)) return Power.Result.fail("nothing");

        Fx.play(player, VoidkinSounds.PENDULUM_KEEP, 1.4f, 1.05f);
        Fx.burst(level, new DustColorTransitionOptions(new Vector3f(0.85f, 0.88f, 1f),
                Voidkin.VIOLET, 1f), Fx.middle(player), 20, 0.35, 0.8, 0.35, 0);
        // The health to come back to is the health when the moment was kept.
        PowerState.start(player, new Kept(echo, player.getHealth()));
        return Power.Result.lasting(KEEP_TICKS);
    }

    private static final class Kept extends Lasting {

        private final KeptMomentEntity echo;
        private final float health;
        private boolean spent;

        Kept(KeptMomentEntity echo, float health) {
            super(KEEP_TICKS);
            this.echo = echo;
            this.health = health;
        }

        @Override boolean tick(ServerPlayer player) {
            // The hold ends if the echo is gone, in another level, or beyond 48 blocks.
            if (spent || echo.isRemoved() || echo.level() != player.level()
                    || echo.distanceToSqr(player) > KEEP_REACH * KEEP_REACH) return false;
            // Dropping below that fraction, and below the kept health, returns at once.
            if (player.getHealth() < player.getMaxHealth() * KEEP_AT
                    && player.getHealth() < health) goBack(player);
            // After any return, even one that failed for room, the hold ends.
            return !spent;
        }

        @Override boolean again(ServerPlayer player) {
            if (spent || echo.isRemoved()) return false;
            goBack(player);
            // Reports success even when the return failed for lack of room.
            return true;
        }

        private void goBack(ServerPlayer player) {
            // Set first, so a failed return still spends the hold.
            spent = true;
            ServerLevel level = player.serverLevel();
            Vec3 to = echo.position();
            // No room at the echo: the hold is spent for nothing.
            if (!level.noCollision(player, player.getDimensions(player.getPose())
                    .makeBoundingBox(to.x, to.y, to.z))) {
                Fx.notify(player, PowerSounds.FIZZLE.get(), 0.6f, 1f);
                Fx.tell(player, "power.binding.fail.no_room");
                return;
            }
            // The return goes through the ender teleport event, so it may be moved or cancelled.
            EntityTeleportEvent.EnderEntity event = EventHooks.onEnderTeleport(player, to.x, to.y, to.z);
            if (event.isCanceled()) {
                Fx.tell(player, "power.binding.fail.no_room");
                return;
            }

            Vec3 from = player.position();
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, from.x, from.y + 1, from.z,
                    30, 0.3, 0.8, 0.3, 0.05);
            // A rider is dismounted first, so the teleport moves the player alone.
            if (player.isPassenger()) player.stopRiding();

            // Uses the event's target, which listeners may have changed. Yaw comes from the echo
            // and pitch is kept.
            player.teleportTo(level, event.getTargetX(), event.getTargetY(), event.getTargetZ(),
                    echo.getYRot(), player.getXRot());
            player.resetFallDistance();
            player.setDeltaMovement(Vec3.ZERO);
            player.hurtMarked = true;
            // Health comes back up to what it was when kept, never down.
            if (player.getHealth() < health) player.setHealth(Math.min(player.getMaxHealth(), health));

            Fx.play(player, VoidkinSounds.PENDULUM_RETURN, 1.4f, 1.1f);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, to.x, to.y + 1.2, to.z,
                    50, 0.4, 1.0, 0.4, 0.15);
            level.sendParticles(new DustParticleOptions(Voidkin.GOLD, 1f),
                    to.x, to.y + 1.2, to.z, 14, 0.35, 0.9, 0.35, 0);
            // The echo is only discarded on a full return. Otherwise end fades it.
            echo.discard();
        }

        @Override void end(ServerPlayer player) {
            Cooldowns.stopActive(player);
            // Fades only an echo still present, so one discarded by a return is left alone.
            if (!echo.isRemoved()) echo.fade();
        }
    }
}
