package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.registry.ModEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.monster.piglin.PiglinAi;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * Powers granted by Nether-type corpses.
 *
 * <ul>
 *   <li>Blaze — a volley of three small fireballs with a little random spread.</li>
 *   <li>Ghast — one large fireball after a short wind-up.</li>
 *   <li>Piglin — barter: consume one held gold ingot and pay out from the piglin
 *       bartering table; the gold is refunded if the barter ends early.</li>
 *   <li>Hoglin / zoglin — gore: a hop forward into a short charge.</li>
 *   <li>Strider — the Deepwalker effect.</li>
 * </ul>
 */
final class NetherPowers {

    /** How long the gold is admired before the barter pays out. */
    private static final int ADMIRE_TICKS = 40;

    /** Duration of the Deepwalker effect granted by the Strider power. */
    private static final int STRIDE_TICKS = 240;

    private NetherPowers() {}

    /**
     * Fire volley — Blaze. Three small fireballs, six ticks apart, each with its
     * own slight random deviation.
     */
    static Power.Result fireVolley(ServerPlayer caster, CorpseData corpse) {
        ServerLevel level = caster.serverLevel();
        Fx.play(caster, SoundEvents.BLAZE_AMBIENT, 1.0f, 1.2f);
        Fx.burst(level, ParticleTypes.FLAME, Fx.middle(caster), 20, 0.45, 0.02);

        for (int i = 0; i < 3; i++) {
            // Shots leave at ticks 2, 8 and 14. The lasting(14) returned below ends on the last
            // shot, so change the delays and that value together.
            PowerState.start(caster, Lasting.after(2 + i * 6, NetherPowers::smallFireball));
        }

        return Power.Result.lasting(14);
    }

    private static void smallFireball(ServerPlayer caster) {
        ServerLevel level = caster.serverLevel();
        Vec3 look = caster.getViewVector(1.0f);

        // Spread the shots so the volley fans out rather than stacking in one spot.
        double spread = 0.06;
        // Vertical jitter is half the sideways jitter (0.03 against 0.06), so the volley fans out
        // more sideways than up and down. Normalizing keeps the heading a unit vector.
        Vec3 heading = look.add(
                level.random.nextGaussian() * spread,
                level.random.nextGaussian() * spread * 0.5,
                level.random.nextGaussian() * spread).normalize();

        SmallFireball fireball = new SmallFireball(level, caster, heading);
        // The fireball spawns 0.9 blocks along the look and 0.15 below eye height, ahead of the
        // caster rather than at the eyes.
        fireball.setPos(
                caster.getX() + look.x * 0.9,
                caster.getEyeY() - 0.15 + look.y * 0.9,
                caster.getZ() + look.z * 0.9);
        level.addFreshEntity(fireball);

        Fx.play(caster, SoundEvents.BLAZE_SHOOT, 1.0f, Fx.pitch(level.random, 1.0f));
    }

    /**
     * Fire bolt — Ghast. A large fireball launched after a short wind-up.
     */
    static Power.Result fireball(ServerPlayer caster, CorpseData corpse) {
        Fx.play(caster, SoundEvents.GHAST_WARN, 1.2f, Fx.pitch(caster.getRandom(), 1.0f));

        // The 10-tick wind-up matches the lasting(10) returned below. Keep the two equal.
        PowerState.start(caster, Lasting.after(10, p -> {
            ServerLevel level = p.serverLevel();
            Vec3 look = p.getViewVector(1.0f);

            // Explosion power 1.
            LargeFireball fireball = new LargeFireball(level, p, look, 1);
            // This spawns 1.4 blocks ahead and 0.3 below eye height, further out than the small
            // fireball's 0.9.
            fireball.setPos(
                    p.getX() + look.x * 1.4,
                    p.getEyeY() - 0.3 + look.y * 1.4,
                    p.getZ() + look.z * 1.4);
            PowerEvents.tag(fireball, "fireball");
            level.addFreshEntity(fireball);

            Fx.play(p, SoundEvents.GHAST_SHOOT, 1.2f, Fx.pitch(p.getRandom(), 1.0f));
        }));

        return Power.Result.lasting(10);
    }

    /**
     * Bartering — Piglin. Consumes one held bartering item and pays out once the
     * admire time has passed. The effect keeps running even if the skin is lost
     * ({@link Lasting#outlivesSkin()}); if it ends before paying, the item is
     * refunded.
     */
    static Power.Result barter(ServerPlayer caster, CorpseData corpse) {
        InteractionHand hand = null;
        // The main hand is checked first. With gold in both hands, the main-hand stack is the one
        // spent.
        if (caster.getMainHandItem().is(PiglinAi.BARTERING_ITEM)) {
            hand = InteractionHand.MAIN_HAND;
        } else if (caster.getOffhandItem().is(PiglinAi.BARTERING_ITEM)) {
            hand = InteractionHand.OFF_HAND;
        }
        if (hand == null) {
            return Power.Result.fail("no_gold");
        }

        ItemStack gold = caster.getItemInHand(hand);

        ServerLevel level = caster.serverLevel();
        // The particle copy is taken before consume, because consuming the last ingot leaves the
        // stack empty.
        Fx.burst(level, new ItemParticleOption(ParticleTypes.ITEM, gold.copyWithCount(1)),
                UndeadPowers.hand(caster), 8, 0.1, 0.05);
        gold.consume(1, caster);
        Fx.play(caster, SoundEvents.PIGLIN_ADMIRING_ITEM, 1.0f, Fx.pitch(level.random, 1.0f));

        PowerState.start(caster, new Lasting(ADMIRE_TICKS) {
            private boolean paid;

            @Override
            boolean tick(ServerPlayer player) {
                if (age % 8 == 0) {
                    Fx.burst(player.serverLevel(), ParticleTypes.WAX_ON,
                            UndeadPowers.hand(player), 2, 0.15, 0.02);
                }
                // paid allows only one payout. end() also reads it to skip the refund once paid.
                if (age >= life && !paid) {
                    paid = true;
                    pay(player);
                }
                return true;
            }

            @Override
            void end(ServerPlayer player) {
                // Ended before paying out: give the gold back.
                if (paid) {
                    return;
                }
                // This is set before refunding, so a repeated end call cannot refund twice.
                paid = true;
                // The refund is always one new bartering item, not the stack that was consumed.
                ItemStack refund = new ItemStack(PiglinAi.BARTERING_ITEM);
                // If the inventory has no room, the item is dropped instead of lost.
                if (!player.getInventory().add(refund)) {
                    player.drop(refund, false);
                }
            }

            @Override
            boolean outlivesSkin() {
                return true;
            }
        });

        return Power.Result.lasting(ADMIRE_TICKS);
    }

    /**
     * Rolls the vanilla piglin bartering loot table and throws the result ahead
     * of the player.
     */
    private static void pay(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        LootTable table = level.getServer().reloadableRegistries()
                .getLootTable(BuiltInLootTables.PIGLIN_BARTERING);

        List<ItemStack> loot = new ArrayList<>();
        // The PIGLIN_BARTER parameter set needs THIS_ENTITY, and the player is passed as that
        // entity.
        table.getRandomItems(
                new LootParams.Builder(level)
                        .withParameter(LootContextParams.THIS_ENTITY, player)
                        .create(LootContextParamSets.PIGLIN_BARTER),
                loot::add);

        // Throw toward a point in front of the player.
        Vec3 toward = player.position().add(Aim.flatLook(player).scale(2.5)).add(0.0, 1.0, 0.0);
        for (ItemStack stack : loot) {
            BehaviorUtils.throwItem(player, stack, toward);
        }

        // This always swings the off hand, whichever hand held the gold.
        player.swing(InteractionHand.OFF_HAND, true);
        Fx.play(player, SoundEvents.PIGLIN_CELEBRATE, 1.0f, Fx.pitch(level.random, 1.1f));
    }

    // ------------------------------------------------------------------
    // Charge.
    // ------------------------------------------------------------------

    /**
     * Gore — Hoglin and zoglin. A hop forward into a short charge that hurts and
     * knocks back whatever it hits.
     */
    static Power.Result gore(ServerPlayer caster, CorpseData corpse) {
        // Any corpse other than a zoglin, hoglin included, uses the hoglin sounds.
        boolean zoglin = corpse.type() == EntityType.ZOGLIN;
        ServerLevel level = caster.serverLevel();

        Fx.play(caster, zoglin ? SoundEvents.ZOGLIN_ANGRY : SoundEvents.HOGLIN_ANGRY,
                1.2f, Fx.pitch(level.random, 1.0f));

        // The hop forward that starts the charge.
        Fx.launch(caster, Aim.flatLook(caster).scale(1.15).add(0.0, 0.3, 0.0));

        PowerState.start(caster, new Lasting.Charge(14, 2, false, 0.7,
                (player, victim) -> {
                    // Damage is 6 to 9, since nextInt(4) adds 0 to 3.
                    float damage = 6.0f + player.getRandom().nextInt(4);
                    // The victim is only shoved when hurt reports damage taken. The sound and
                    // particles play either way.
                    if (victim.hurt(player.damageSources().mobAttack(player), damage)) {
                        // The shove points from the player to the victim, with strength 0.6 and
                        // lift 0.5 to 0.8.
                        Fx.shove(victim, victim.position().subtract(player.position()),
                                0.6, 0.5 + player.getRandom().nextFloat() * 0.3);
                    }
                    Fx.play(player, zoglin ? SoundEvents.ZOGLIN_ATTACK : SoundEvents.HOGLIN_ATTACK,
                            1.0f, Fx.pitch(player.getRandom(), 1.0f));
                    Fx.burst(player.serverLevel(), ParticleTypes.CRIT,
                            Fx.middle(victim), 10, 0.3, 0.3);
                }) {
            @Override
            void trail(ServerPlayer player) {
                // Leaves a puff on every other tick of the charge.
                if (age % 2 == 0) {
                    Fx.burst(player.serverLevel(), ParticleTypes.POOF,
                            player.position().add(0.0, 0.2, 0.0), 1, 0.2, 0.01);
                }
            }
        });

        return Power.Result.done();
    }

    // ------------------------------------------------------------------
    // Movement.
    // ------------------------------------------------------------------

    /**
     * Lava stride — the Strider. Grants Deepwalker III for the stride duration.
     */
    static Power.Result lavaStride(ServerPlayer player, CorpseData corpse) {
        // Amplifier 2 is level III. 240 ticks is 12 seconds at 20 ticks per second.
        player.addEffect(new MobEffectInstance(ModEffects.DEEPWALKER, STRIDE_TICKS, 2), player);

        Fx.play(player, SoundEvents.STRIDER_HAPPY, 1.2f, 1.0f);
        Fx.play(player, SoundEvents.LAVA_POP, 0.8f, 0.8f);

        ServerLevel level = player.serverLevel();
        Fx.burst(level, ParticleTypes.LAVA, player.position().add(0.0, 0.2, 0.0),
                6, 0.4, 0.0);
        Fx.burst(level, ParticleTypes.SMALL_FLAME, player.position().add(0.0, 0.2, 0.0),
                12, 0.4, 0.02);

        return Power.Result.lasting(STRIDE_TICKS);
    }
}
