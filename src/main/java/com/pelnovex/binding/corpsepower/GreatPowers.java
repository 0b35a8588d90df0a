/*
 * Holds the great creatures' powers, each a static method that takes the caster and corpse and
 * returns a Power.Result. slam, levitate and windBurst act at once. snowSquall and sonicBoom start
 * Lasting entries through PowerState and return lasting results sized to them, so their real work
 * happens on later ticks. Sounds, particles and the caster launch come from Fx, and targeting
 * comes from Aim. slam and boom scale knockback by one minus the victim's knockback resistance,
 * floored at zero.
 */
package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.corpse.CorpseData;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SimpleExplosionDamageCalculator;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The Great Unwoken's gifts. */
final class GreatPowers {

    private GreatPowers() {}

    /**
     * Ticks of wind-up. The same count sets the slowness duration, the Lasting's life and the
     * returned lasting time.
     */
    private static final int BOOM_CHARGE = 34;
    /**
     * Length of the bolt; the 20 one-block particle steps in boom span it exactly.
     */
    private static final double BOOM_RANGE = 20.0;

    static Power.Result slam(ServerPlayer player, CorpseData corpse) {
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        for (LivingEntity victim : Aim.around(player, 4.0)) {
            // nextInt(8) yields 0 to 7, so each victim takes 8 to 15 damage, rolled separately.
            float damage = 8.0F + player.getRandom().nextInt(8);
            // When hurt returns false, the victim is not moved.
            if (victim.hurt(player.damageSources().mobAttack(player), damage)) {
                // Knocked outward and upward, scaled by knockback resistance.
                double give = Math.max(0.0, 1.0 - victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
                Vec3 out = victim.position().subtract(at);
                // A victim standing almost on the caster gets no horizontal push, which avoids
                // normalizing a near-zero vector; it is still lifted.
                out = out.horizontalDistanceSqr() < 1.0E-4 ? Vec3.ZERO : new Vec3(out.x, 0.0, out.z).normalize();
                // Added to the current velocity rather than replacing it. With knockback
                // resistance 0.4, give is 0.6, so the push is 0.18 outward and 0.372 upward.
                victim.setDeltaMovement(victim.getDeltaMovement().add(out.x * 0.3 * give, 0.62 * give, out.z * 0.3 * give));
                victim.hurtMarked = true;
            }
        }
        Fx.play(player, SoundEvents.IRON_GOLEM_ATTACK, 1.3F, 0.85F);
        Fx.play(player, SoundEvents.PLAYER_BIG_FALL, 1.2F, 0.5F);
        // Rings of the block underfoot, thrown outward.
        BlockState ground = level.getBlockState(player.getOnPos());
        if (!ground.isAir()) {
            BlockParticleOption chunks = new BlockParticleOption(ParticleTypes.BLOCK, ground);
            // Radii come out at 0.8, 1.65, 2.5 and 3.35, with 13, 19, 25 and 31 particles, so
            // wider rings get more particles.
            for (double r = 0.8; r <= 3.4; r += 0.85) {
                Fx.ring(level, chunks, at.add(0.0, 0.1, 0.0), r, 8 + (int) (r * 7), 0.25);
            }
        }
        Fx.ring(level, ParticleTypes.POOF, at.add(0.0, 0.15, 0.0), 0.6, 20, 0.35);
        // Emits a hit-ground game event at the caster's position, which vibration listeners can
        // pick up.
        level.gameEvent(player, GameEvent.HIT_GROUND, at);
        return Power.Result.done();
    }

    // --- Snow Golem --------------------------------------------------------------------------------

    static Power.Result snowSquall(ServerPlayer player, CorpseData corpse) {
        Fx.burst(player.serverLevel(), ParticleTypes.SNOWFLAKE, Fx.middle(player), 30, 0.6, 0.05);
        for (int i = 0; i < 8; i++) {
            // Eight snowballs, with the values 1, 3, …, 15 passed to Lasting.after; the 17
            // returned is two ticks past the last.
            PowerState.start(player, Lasting.after(1 + i * 2, GreatPowers::snowball));
        }
        return Power.Result.lasting(17);
    }

    private static void snowball(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Snowball ball = new Snowball(level, player);
        PowerEvents.tag(ball, "squall");
        // Scattered a little around the caster's aim.
        ball.shootFromRotation(player, player.getXRot() + (float) level.random.nextGaussian() * 2.5F,
                player.getYRot() + (float) level.random.nextGaussian() * 4.0F, 0.0F, 1.6F, 1.0F);
        level.addFreshEntity(ball);
        // Pitch is 0.4 divided by a value from 0.8 to 1.2, so it lies roughly between 0.33 and
        // 0.5.
        Fx.play(player, SoundEvents.SNOW_GOLEM_SHOOT, 0.8F, 0.4F / (level.random.nextFloat() * 0.4F + 0.8F));
    }

    // --- Shulker -----------------------------------------------------------------------------------

    static Power.Result levitate(ServerPlayer player, CorpseData corpse) {
        // Fails with no_target and spawns nothing when Aim finds no target within 24 blocks.
        LivingEntity target = Aim.target(player, 24.0);
        if (target == null) {
            return Power.Result.fail("no_target");
        }
        ServerLevel level = player.serverLevel();
        // A shulker bullet homing in on the target; what it hits is levitated.
        level.addFreshEntity(new ShulkerBullet(level, player, target, Direction.Axis.Y));
        Fx.play(player, SoundEvents.SHULKER_SHOOT, 1.2F, Fx.pitch(level.random, 1.0F));
        Fx.burst(level, ParticleTypes.END_ROD, Fx.middle(player), 8, 0.3, 0.05);
        return Power.Result.done();
    }

    // --- Breeze ------------------------------------------------------------------------------------

    /** A wind-charge style blast: no entity damage, extra knockback, wind-charge-proof blocks spared. */
    private static ExplosionDamageCalculator wind() {
        return new SimpleExplosionDamageCalculator(
                true, false, Optional.of(1.3F),
                BuiltInRegistries.BLOCK.getTag(BlockTags.BLOCKS_WIND_CHARGE_EXPLOSIONS)
                        .map(Function.identity()));
    }

    static Power.Result windBurst(ServerPlayer player, CorpseData corpse) {
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position().add(0.0, 0.3, 0.0);
        // A wind-charge burst at the caster's feet, with the breeze's emitters and sound.
        level.explode(player, null, wind(), at.x, at.y, at.z, 3.5F, false,
                Level.ExplosionInteraction.TRIGGER, ParticleTypes.GUST_EMITTER_SMALL,
                ParticleTypes.GUST_EMITTER_LARGE, SoundEvents.BREEZE_WIND_CHARGE_BURST);
        // Then lift the caster, drifting a little along their look.
        Vec3 drift = Aim.flatLook(player).scale(0.3);
        // Fx.launch replaces the velocity outright. Because it runs after the explosion, it
        // overrides whatever push the blast gave the caster, and it spares the fall damage from
        // this impulse.
        Fx.launch(player, new Vec3(drift.x, 1.15, drift.z));
        Fx.play(player, SoundEvents.BREEZE_JUMP, 1.0F, 1.0F);
        return Power.Result.done();
    }

    // --- Warden, charging --------------------------------------------------------------------------

    static Power.Result sonicBoom(ServerPlayer player, CorpseData corpse) {
        Fx.play(player, SoundEvents.WARDEN_SONIC_CHARGE, 3.0F, 1.0F);
        // Slowness at amplifier 2, with the ambient, particle and icon flags all off.
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, BOOM_CHARGE, 2, false, false, false),
                player);
        // The anonymous Lasting is a wind-up: while age is below life it pops sculk particles
        // every fourth tick, then fires once and returns false.
        PowerState.start(player, new Lasting(BOOM_CHARGE) {
            @Override
            boolean tick(ServerPlayer p) {
                ServerLevel level = p.serverLevel();
                // Recomputed each tick, so the bolt leaves from wherever the caster stands when it
                // fires.
                Vec3 chest = p.position().add(0.0, p.getBbHeight() * 0.7, 0.0);
                if (age < life) {
                    if (age % 4 == 0) {
                        Fx.burst(level, ParticleTypes.SCULK_CHARGE_POP, chest, 3, 0.3, 0.02);
                    }
                    return true;
                }
                GreatPowers.boom(p, chest);
                return false;
            }
        });
        return Power.Result.lasting(BOOM_CHARGE);
    }

    /** Straight out along the aim, through walls, and it does not stop at what it hits. */
    private static void boom(ServerPlayer player, Vec3 from) {
        ServerLevel level = player.serverLevel();
        // Read at firing time, so turning during the wind-up changes where the bolt goes.
        Vec3 dir = player.getViewVector(1.0F);
        Vec3 to = from.add(dir.scale(BOOM_RANGE));
        for (int i = 1; i <= 20; i++) {
            Vec3 p = from.add(dir.scale(i));
            level.sendParticles(ParticleTypes.SONIC_BOOM, p.x, p.y, p.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        Fx.play(player, SoundEvents.WARDEN_SONIC_BOOM, 3.0F, 1.0F);
        // Everything along the bolt, regardless of blocks in the way.
        AABB sweep = new AABB(from, to).inflate(1.0);
        // The swept box is only a coarse filter; each candidate is then tested against the segment
        // itself.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, sweep,
                e -> Aim.hittable(player, e))) {
            AABB box = victim.getBoundingBox().inflate(0.5);
            // A victim counts if its box, grown by 0.5, holds the start point or is crossed by the
            // segment. No block check is made, so walls do not shield it.
            if (!(box.contains(from) || box.clip(from, to).isPresent())) {
                continue;
            }
            // Deals 10 damage of the sonic boom type; the push follows only when that damage
            // lands.
            if (victim.hurt(level.damageSources().sonicBoom(player), 10.0F)) {
                double give = Math.max(0.0, 1.0 - victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
                // The push is mostly horizontal. Looking level along +z with no resistance gives
                // 2.5 along z and nothing upward; looking straight up gives only 0.5 upward.
                victim.push(dir.x * 2.5 * give, dir.y * 0.5 * give, dir.z * 2.5 * give);
                victim.hurtMarked = true;
            }
        }
    }
}
