/*
 * Rallies nearby mobs that share the worn corpse's type or family, fires a three-arrow volley, and
 * arms the player's next melee blows with an effect. A call gathers kin in a box around the player
 * and gives each one speed. It queues a delayed cry for each, sets them on the aimed foe, and then
 * starts a Horde state that keeps the surviving kin and turns them on whatever the player strikes
 * until the call runs out. Edge is a general armed-strike state that counts down its blows on
 * direct player-attack damage; witherEdge sets it up with wither.
 */
package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.corpse.CorpseKinds;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Undead corpse powers. A call rallies nearby mobs of the worn corpse's family: they gain speed
 * and turn on the aimed target, and while the call lasts they turn on whatever the player strikes.
 */
final class UndeadPowers {

    private UndeadPowers() {
    }

    /**
     * Only the horizontal reach uses this value; the vertical inflate in call is fixed at 16, so
     * kin up to 16 blocks above or below the player's box are found.
     */
    private static final double CALL_RANGE = 32.0;
    private static final double TARGET_RANGE = 32.0;
    /**
     * 400 ticks, 20 seconds at 20 ticks per second; KIN_TICKS gives 300 ticks, 15 seconds.
     */
    private static final int HORDE_TICKS = 20 * 20;
    private static final int KIN_TICKS = 15 * 20;

    /** The longer call. */
    static Power.Result hordeCall(ServerPlayer player, CorpseData corpse) {
        return call(player, corpse, HORDE_TICKS);
    }

    /** The same call, shorter. */
    static Power.Result kinCall(ServerPlayer player, CorpseData corpse) {
        return call(player, corpse, KIN_TICKS);
    }

    private static Power.Result call(ServerPlayer player, CorpseData corpse, int ticks) {
        ServerLevel level = player.serverLevel();
        String family = CorpseKinds.family(corpse.type());
        // Keeps living kin that are not owned by someone else, so the caller's own tamed kin and
        // unowned mobs both answer.
        List<Mob> kin = level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(CALL_RANGE, 16, CALL_RANGE),
                m -> m.isAlive() && isKin(m, corpse.type(), family) && !ownedByOther(m, player));
        if (kin.isEmpty()) {
            return Power.Result.fail("no_kin");
        }
        // the foe the cry finds: whatever you're aiming at, unless it is kin itself
        LivingEntity target = Aim.target(player, TARGET_RANGE);
        // Aiming at a mob that is itself kin drops the target, so the horde is never set on one of
        // its own; speed and the Horde state still follow.
        if (target != null && kin.contains(target)) {
            target = null;
        }
        Fx.cry(player, corpse, "ambient", 2.0F, 0.55F);
        Fx.cry(player, corpse, "ambient", 1.4F, 0.7F);
        Fx.burst(level, ParticleTypes.SCULK_SOUL, Fx.middle(player).add(0, 0.6, 0), 6, 0.3, 0.02);
        for (Mob mob : kin) {
            mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, ticks, 0, false, false), player);
            // kin speaks in turn
            PowerState.start(player, Lasting.after(4 + level.random.nextInt(18), p -> {
                if (mob.isAlive()) {
                    mob.playAmbientSound();
                    level.sendParticles(ParticleTypes.ANGRY_VILLAGER, mob.getX(), mob.getEyeY() + 0.45, mob.getZ(),
                            1, 0.15, 0.05, 0.15, 0);
                }
            }));
            if (target != null) {
                sic(mob, target);
            }
        }
        if (target != null) {
            mark(level, target);
        }
        // The Horde gets the same tick count that is returned below, so the state and the reported
        // duration agree.
        PowerState.start(player, new Horde(ticks, kin));
        return Power.Result.lasting(ticks);
    }

    /** A mob of the worn type, or of the same family. */
    private static boolean isKin(Mob mob, EntityType<?> worn, String family) {
        // An exact type match counts even when the family strings differ; otherwise the mob's
        // family must equal the worn corpse's family.
        return mob.getType() == worn || family.equals(CorpseKinds.family(mob.getType()));
    }

    private static boolean ownedByOther(Mob mob, ServerPlayer player) {
        // True only for an ownable mob that has an owner UUID different from the player's; ownable
        // mobs with no owner count as free.
        return mob instanceof OwnableEntity owned && owned.getOwnerUUID() != null
                && !owned.getOwnerUUID().equals(player.getUUID());
    }

    /**
     * Turns the mob on a foe: it becomes the attack target, and neutral mobs are angered at it.
     */
    static void sic(Mob mob, LivingEntity target) {
        // Refuses to set a mob on itself or on a dead target.
        if (mob == target || !target.isAlive()) {
            return;
        }
        // Both the goal target and the brain memory are set, so mobs run by goals and mobs run by
        // a brain both take up the foe.
        mob.setTarget(target);
        mob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, target);
        if (mob instanceof NeutralMob neutral) {
            // A neutral mob also needs a persistent anger target and a running anger timer to keep
            // attacking.
            neutral.setPersistentAngerTarget(target.getUUID());
            neutral.startPersistentAngerTimer();
        }
    }

    private static void mark(ServerLevel level, LivingEntity target) {
        level.sendParticles(ParticleTypes.ANGRY_VILLAGER, target.getX(), target.getEyeY() + 0.5, target.getZ(),
                3, 0.3, 0.1, 0.3, 0);
    }

    /**
     * The call as a state: the kin turn on anything the player strikes; dead or removed kin are
     * dropped every second.
     */
    private static final class Horde extends Lasting {
        private final List<Mob> kin;
        /**
         * Remembers the last marked victim so repeated hits on the same foe don't spawn the mark
         * particles again.
         */
        private LivingEntity lastMarked;

        Horde(int life, List<Mob> kin) {
            super(life);
            // A private copy, so pruning dead kin never changes the caller's list.
            this.kin = new ArrayList<>(kin);
        }

        @Override
        boolean tick(ServerPlayer player) {
            // Prunes once every 20 ticks of age. The false result once no kin remain is how this
            // state stops before its life runs out.
            if (age % 20 == 0) {
                kin.removeIf(m -> !m.isAlive() || m.isRemoved());
            }
            return !kin.isEmpty();
        }

        @Override
        void hit(ServerPlayer player, LivingEntity victim, LivingIncomingDamageEvent event) {
            // Striking one of the horde does not turn the rest against it.
            if (victim instanceof Mob mob && kin.contains(mob)) {
                return; // our kin
            }
            if (!Aim.hittable(player, victim)) {
                return;
            }
            for (Mob mob : kin) {
                // Mobs already targeting the victim are skipped, so sic does not restart their
                // anger timers on every hit.
                if (mob.isAlive() && mob.getTarget() != victim) {
                    sic(mob, victim);
                }
            }
            if (victim != lastMarked) {
                lastMarked = victim;
                mark(player.serverLevel(), victim);
            }
        }

        @Override
        boolean hides(ServerPlayer player, Mob mob) {
            return kin.contains(mob);
        }
    }

    // --- Bone volley: three critical arrows, tipped with slowness for strays and poison for bogged ---

    static Power.Result boneVolley(ServerPlayer player, CorpseData corpse) {
        ServerLevel level = player.serverLevel();
        // Strays tip with slowness and bogged with poison; any other corpse type fires untipped
        // arrows.
        Holder<MobEffect> tip = corpse.type() == EntityType.STRAY ? MobEffects.MOVEMENT_SLOWDOWN
                : corpse.type() == EntityType.BOGGED ? MobEffects.POISON : null;
        // Slowness lasts 600 ticks (30 s) and poison 100 ticks (5 s).
        int tipTicks = corpse.type() == EntityType.STRAY ? 600 : 100;
        // i runs -1, 0, 1, giving yaw offsets of -7, 0 and +7 degrees; both side arrows aim 1.5
        // degrees higher, since a lower xRot points up.
        for (int i = -1; i <= 1; i++) {
            Arrow arrow = new Arrow(level, player, new ItemStack(Items.ARROW), null);
            if (tip != null) {
                arrow.addEffect(new MobEffectInstance(tip, tipTicks));
            }
            // The arrows cannot be picked up outside creative, so the volley yields no free
            // arrows.
            arrow.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
            arrow.setCritArrow(true);
            arrow.shootFromRotation(player, player.getXRot() - (i == 0 ? 0.0F : 1.5F),
                    player.getYRot() + i * 7.0F, 0.0F, 2.6F, 1.0F);
            level.addFreshEntity(arrow);
        }
        Fx.play(player, SoundEvents.SKELETON_SHOOT, 1.0F, Fx.pitch(level.random, 0.95F));
        Fx.play(player, SoundEvents.SKELETON_SHOOT, 0.8F, Fx.pitch(level.random, 1.15F));
        Fx.cry(player, corpse, "ambient", 0.6F, 1.1F);
        Fx.burst(level, new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.BONE_MEAL)), hand(player),
                10, 0.12, 0.08);
        return Power.Result.done();
    }

    /** Wither edge: the next three melee blows wither the victim. */
    static Power.Result witherEdge(ServerPlayer player, CorpseData corpse) {
        Fx.play(player, SoundEvents.WITHER_SKELETON_AMBIENT, 1.0F, 0.75F);
        Fx.play(player, SoundEvents.WITHER_SHOOT, 0.3F, 1.7F);
        Fx.burst(player.serverLevel(), ParticleTypes.SOUL, hand(player), 8, 0.15, 0.03);
        // The state lasts 240 ticks (12 s) and holds 3 blows; each blow gives Wither II for 100
        // ticks with no extra damage, large smoke on the hit and smoke at the hand.
        PowerState.start(player, new Edge(240, 3, MobEffects.WITHER, 100, 1, 0.0F,
                SoundEvents.WITHER_SHOOT, ParticleTypes.LARGE_SMOKE, ParticleTypes.SMOKE));
        return Power.Result.lasting(240);
    }

    /**
     * An armed strike: the next {@code blows} melee hits the player lands carry the effect, and
     * particles rise from the hand until then.
     */
    static final class Edge extends Lasting {
        private final Holder<MobEffect> effect;
        private final int effectTicks;
        private final int amplifier;
        private final float extra;
        private final SoundEvent hitSound;
        private final ParticleOptions hitParticle;
        private final ParticleOptions handParticle;
        private int blows;

        Edge(int life, int blows, Holder<MobEffect> effect, int effectTicks, int amplifier, float extra,
                SoundEvent hitSound, ParticleOptions hitParticle, @Nullable ParticleOptions handParticle) {
            super(life);
            this.blows = blows;
            this.effect = effect;
            this.effectTicks = effectTicks;
            this.amplifier = amplifier;
            this.extra = extra;
            this.hitSound = hitSound;
            this.hitParticle = hitParticle;
            this.handParticle = handParticle;
        }

        @Override
        boolean tick(ServerPlayer player) {
            // A null hand particle turns the trail off; otherwise one puff every third tick.
            if (handParticle != null && age % 3 == 0) {
                Vec3 at = hand(player);
                player.serverLevel().sendParticles(handParticle, at.x, at.y, at.z, 1, 0.06, 0.06, 0.06, 0.005);
            }
            return blows > 0;
        }

        @Override
        void hit(ServerPlayer player, LivingEntity victim, LivingIncomingDamageEvent event) {
            // Requires the player as the direct entity and the player-attack damage type, so
            // arrows and other indirect damage never use up a blow.
            if (blows <= 0 || event.getSource().getDirectEntity() != player
                    || !event.getSource().is(DamageTypes.PLAYER_ATTACK)) {
                return; // direct melee hits only
            }
            blows--;
            victim.addEffect(new MobEffectInstance(effect, effectTicks, amplifier), player);
            // Extra damage is added to the incoming amount; the wither edge passes 0, so it adds
            // none.
            if (extra > 0.0F) {
                event.setAmount(event.getAmount() + extra);
            }
            ServerLevel level = player.serverLevel();
            // The spread grows with the victim's width, so large mobs get a wider burst.
            Fx.burst(level, hitParticle, Fx.middle(victim), 10, victim.getBbWidth() * 0.4, 0.04);
            Fx.play(level, Fx.middle(victim), hitSound, 0.45F, Fx.pitch(level.random, 1.5F));
        }
    }

    /** The hand a corpse power gestures with: at the main arm, at hand height. */
    static Vec3 hand(ServerPlayer player) {
        // The point sits 0.38 to the main-arm side, 0.25 forward and at 55% of the player's
        // height. For yaw 0 with the right arm, x = -0.38 and z = +0.25.
        float yaw = player.yBodyRot * Mth.DEG_TO_RAD;
        double side = player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        return player.position().add(-Mth.cos(yaw) * 0.38 * side - Mth.sin(yaw) * 0.25,
                player.getBbHeight() * 0.55, -Mth.sin(yaw) * 0.38 * side + Mth.cos(yaw) * 0.25);
    }
}
