package com.pelnovex.binding.corpsepower;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.corpse.CorpseData;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.cult.CultSounds;
import com.pelnovex.binding.entity.GraspingTentacleEntity;
import com.pelnovex.binding.item.HexWardItem;
import com.pelnovex.binding.registry.ModEffects;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3f;

/**
 * The powers of the cult corpses. Each cult has two: a {@linkplain #mark mark}, held in the hand for
 * the next few blows, and a {@linkplain #chant chant}, a cast at a target that lands after a short
 * delay and leaves the cult's hex on anything not too great for it.
 */
final class CultPowers {

    private CultPowers() {}

    /** Blows a mark lands before it goes out. */
    private static final int MARK_BLOWS = 3;

    /** How long a mark holds before it goes out if its blows aren't spent. */
    private static final int MARK_TICKS = 240; // twelve seconds

    /** How long the chant runs before the cast lands. */
    private static final int CHANT_TICKS = 16;

    /** The reach of a commanded cast. */
    private static final double SPELL_RANGE = 24.0;

    /** How long the lingering hex bites after the command lands. */
    private static final int HEX_TICKS = 200;

    /** How long a blinded mob loses sight of the wearer. */
    private static final int BLIND_TICKS = 100;

    // ======================================================================
    //  The marks — a brand held in the hand for the next few blows.
    // ======================================================================

    /**
     * A gaze carried in the hand. The next blows the wearer deals make the struck glow, and leave a
     * struck player reeling.
     */
    static Power.Result eyeBrand(ServerPlayer player, CorpseData corpse) {
        return mark(player, Cult.WATCHFUL);
    }

    /**
     * A hook fixed in the hand. The next blows slow the struck and take their breath.
     */
    static Power.Result drowningHook(ServerPlayer player, CorpseData corpse) {
        return mark(player, Cult.DROWNED);
    }

    /**
     * A cut readied in the hand. The next blows leave the struck bleeding.
     */
    static Power.Result weepingWound(ServerPlayer player, CorpseData corpse) {
        return mark(player, Cult.FLESH_WED);
    }

    /** The shared chant that braces a mark, whatever it will do. */
    private static Power.Result mark(ServerPlayer player, Cult cult) {
        Fx.play(player, cult.chant(), 1.0f, 1.2f);
        Fx.burst(player.serverLevel(),
                new DustParticleOptions(cult.colour(), 1.0f), UndeadPowers.hand(player), 10, 0.15, 0.02);

        // The mark is held open before the result goes back. CorpsePowers then starts the rest
        // with the same 240-tick window for the client overlay.
        PowerState.start(player, new Mark(cult));
        return Power.Result.lasting(MARK_TICKS);
    }

    /**
     * Braced in the hand until the next few blows leave it, or until it gutters out.
     */
    private static final class Mark extends Lasting {
        private final Cult cult;
        /**
         * Counts down one per blow that qualifies in hit(). At 0 the next tick ends the mark.
         */
        private int blows = 3;

        Mark(Cult cult) {
            super(MARK_TICKS);
            this.cult = cult;
        }

        @Override
        boolean tick(ServerPlayer player) {
            // A faint trail off the hand while the mark burns — the wearer's proof it is there.
            if (age % 3 == 0) {
                Vec3 hand = UndeadPowers.hand(player);
                player.serverLevel().sendParticles(new DustParticleOptions(cult.colour(), 0.7f),
                        hand.x, hand.y, hand.z, 1, 0.05, 0.05, 0.05, 0.0);
            }
            return blows > 0; // spent once the last blow lands
        }

        @Override
        void hit(ServerPlayer player, LivingEntity victim, LivingIncomingDamageEvent event) {
            // Only the wearer's own melee blow counts. Projectiles, and damage whose direct source
            // is anything else, leave the blows untouched.
            if (blows <= 0 || event.getSource().getDirectEntity() != player
                    || !event.getSource().is(DamageTypes.PLAYER_ATTACK)) return;

            // The blow is spent before its effect, so a victim the effects cannot reach still uses
            // it up.
            blows--;
            ServerLevel level = player.serverLevel();
            switch (cult) {
                case WATCHFUL -> {
                    // The struck glows, so it can be seen through walls, and an apparition opens on
                    // it; a struck player is left reeling too.
                    victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0), player);
                    // Nausea goes only to players.
                    if (victim instanceof Player) {
                        victim.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 70, 0), player);
                    }
                    level.sendParticles(ModParticles.EYE_APPARITION.get(),
                            victim.getX(), victim.getEyeY(), victim.getZ(), 2, 0.4, 0.3, 0.4, 0.0);
                }
                case DROWNED -> {
                    // Slowed a while, and the water takes breath from anything that can't breathe it.
                    victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 0), player);
                    gulp(player, victim);
                }
                case FLESH_WED -> {
                    // Opened and bleeding.
                    victim.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 100, 0), player);
                    level.sendParticles(ModParticles.BLOOD.get(), victim.getX(), victim.getY(0.6), victim.getZ(),
                            10, 0.2, 0.3, 0.2, 0.1);
                }
            }
            level.sendParticles(new DustParticleOptions(cult.colour(), 1.0f),
                    victim.getX(), victim.getY(0.6), victim.getZ(), 8, 0.25, 0.35, 0.25, 0.0);
        }

        @Override
        void end(ServerPlayer player) {
            // Ending the mark, whether spent or run out, closes the client's window but keeps the
            // rest it started.
            Cooldowns.stopActive(player);
        }
    }

    /**
     * Forces water into the victim's throat: half its air is taken, and one already short of breath
     * takes drowning damage. Anything that can breathe water is only splashed.
     */
    private static void gulp(ServerPlayer player, LivingEntity victim) {
        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.SPLASH, victim.getX(), victim.getEyeY() - 0.2, victim.getZ(),
                8, 0.2, 0.1, 0.2, 0.1);
        // A water breather gets the splash only: no air is taken and no drowning damage is dealt.
        if (victim.canBreatheUnderwater() || MobEffectUtil.hasWaterBreathing(victim)) return;

        int air = victim.getAirSupply();
        // Takes half the maximum, floored at 0. With a maximum of 300, air 200 drops to 50.
        victim.setAirSupply(Math.max(0, air - victim.getMaxAirSupply() / 2));
        // Tests the air before the take. With a maximum of 300, a victim below 60 also takes 2
        // drowning damage.
        if (air < victim.getMaxAirSupply() / 5) victim.hurt(level.damageSources().drown(), 2.0f);
        Fx.play(level, victim.getEyePosition(), CultSounds.GULP.get(), 1.0f, Fx.pitch(level.random, 1.0f));
        level.sendParticles(ParticleTypes.BUBBLE_POP, victim.getX(), victim.getEyeY() - 0.1, victim.getZ(),
                10, 0.2, 0.15, 0.2, 0.02);
    }

    // ======================================================================
    //  The chants — a cast at a target that lands after a short chant.
    // ======================================================================

    /** The wearer looks at a chosen thing, and it looks back. */
    static Power.Result evilEye(ServerPlayer player, CorpseData corpse) {
        return chant(player, Cult.WATCHFUL);
    }

    /**
     * Tentacles rise around the chosen thing and hold it.
     */
    static Power.Result armsOfTheDeep(ServerPlayer player, CorpseData corpse) {
        return chant(player, Cult.DROWNED);
    }

    /** Thin lines drawn unerringly across a chosen thing. */
    static Power.Result flense(ServerPlayer player, CorpseData corpse) {
        return chant(player, Cult.FLESH_WED);
    }

    /**
     * Pick the target in reach and start the chant at it; the cast lands when the chant ends.
     */
    private static Power.Result chant(ServerPlayer player, Cult cult) {
        LivingEntity target = Aim.target(player, SPELL_RANGE);
        // Without a target the power did not fire, so no rest starts and nothing is spent.
        if (target == null) return Power.Result.fail("no_target");

        Fx.play(player, cult.cast(), 1.3f, Fx.pitch(player.getRandom(), 1.0f));
        // The lasting given back is CHANT_TICKS long, while the Chant itself runs one tick longer.
        PowerState.start(player, new Chant(cult, target));
        return Power.Result.lasting(CHANT_TICKS);
    }

    /**
     * Words spoken at the target, then the cast. It checks the target as it lands — still alive, in
     * the same level, in reach and in sight — and is wasted if not.
     */
    private static final class Chant extends Lasting {
        private final Cult cult;
        private final LivingEntity target;

        Chant(Cult cult, LivingEntity target) {
            // The extra tick leaves room for the landing tick that follows the 16 chanting ones.
            super(CHANT_TICKS + 1);
            this.cult = cult;
            this.target = target;
        }

        @Override
        boolean tick(ServerPlayer player) {
            ServerLevel level = player.serverLevel();
            if (age < CHANT_TICKS) {
                // A breath every other tick while chanting.
                if (age % 2 == 0) {
                    Vec3 mouth = UndeadPowers.hand(player).add(0.0, 0.3, 0.0);
                    // A breath of the cult's own colour while the words are spoken.
                    level.sendParticles(new DustParticleOptions(cult.colour(), 1.0f),
                            mouth.x, mouth.y, mouth.z, 2, 0.2, 0.2, 0.2, 0.0);
                }
                return true; // chanting; the cast lands in a breath
            }

            // The landing check allows a little slack past SPELL_RANGE (28 blocks).
            if (!target.isAlive() || target.level() != player.level()
                    || target.distanceToSqr(player) > 784.0
                    || !player.hasLineOfSight(target)) {
                // By now the rest has started and the corpse has been spent, so a wasted cast
                // still costs both.
                Fx.notify(player, PowerSounds.FIZZLE.get(), 0.6f, 1.0f);
                Fx.tell(player, "power.binding.fail.words_wasted");
                return false; // the cast is wasted
            }

            work(player, cult, target);
            // The cast has landed, and returning false ends the chant.
            return false;
        }
    }

    /**
     * What the cast does once it lands. A target too great for it still takes the damage and the
     * show, but none of the lasting effects or the hex.
     */
    private static void work(ServerPlayer player, Cult cult, LivingEntity target) {
        ServerLevel level = player.serverLevel();
        // A target too great still takes the damage, particles, sound and message. Only effects
        // and the hex are held back.
        boolean kept = Aim.tooGreat(target);
        switch (cult) {
            case WATCHFUL -> {
                // Weakened, and a player is also thrown into darkness.
                if (!kept) {
                    // Amplifier 1 is Weakness II, lasting 6 seconds.
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1), player);
                    if (target instanceof Player) target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0), player);
                }
                level.sendParticles(ModParticles.EYE_APPARITION.get(),
                        target.getX(), target.getEyeY(), target.getZ(), 7, 1.1, 0.7, 1.1, 0.0);
                Fx.play(level, target.getEyePosition(), CultSounds.GAZE.get(), 1.5f, 1.0f);
                tell(target, "message.binding.cult.gaze", ChatFormatting.DARK_PURPLE);
            }
            case DROWNED -> {
                // Four tentacles rise in a ring around the target, each a little off its quarter.
                double turn = level.random.nextDouble() * Math.PI * 2;
                for (int i = 0; i < 4; i++) {
                    double a = turn + i * Math.PI / 2 + level.random.nextDouble() * 0.5;
                    // Sits just outside the target's box. A target 0.6 wide puts them 0.9 blocks
                    // from its centre.
                    double reach = 0.6 + target.getBbWidth() * 0.5;
                    level.addFreshEntity(GraspingTentacleEntity.rising(level,
                            target.getX() + Math.cos(a) * reach, target.getY(),
                            target.getZ() + Math.sin(a) * reach, target, 60));
                }

                // Held fast, and hurt by the grasp.
                if (!kept) target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 5, false, false, true), player);
                // Applies even to a target too great for the hex.
                target.hurt(Fx.harm(player, "grasp"), 2.0f);

                // Reads the block 0.2 below the feet. A target in the air raises no dust.
                BlockState felt = level.getBlockState(
                        BlockPos.containing(target.getX(), target.getY() - 0.2, target.getZ()));
                if (!felt.isAir()) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, felt),
                            target.getX(), target.getY() + 0.1, target.getZ(), 30, 0.6, 0.1, 0.6, 0.15);
                }
                Fx.play(level, target.position(), ModSounds.TENTACLE_EMERGE.get(), 1.4f, 0.85f);
                tell(target, "message.binding.cult.grasp", ChatFormatting.DARK_AQUA);
            }
            case FLESH_WED -> {
                // Thin lines drawn unerringly, and the cuts keep bleeding.
                target.hurt(Fx.harm(player, "cult_flay"), 4.0f);
                // Bleeding for 8 seconds, longer than a mark's 5.
                if (!kept) target.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 160, 0), player);
                level.sendParticles(ModParticles.BLOOD.get(), target.getX(), target.getY(0.6), target.getZ(),
                        24, 0.25, 0.35, 0.25, 0.15);
                Fx.play(level, target.position().add(0.0, target.getBbHeight() * 0.6, 0.0),
                        CultSounds.FLAY.get(), 1.3f, Fx.pitch(level.random, 1.0f));
                tell(target, "message.binding.cult.flay", ChatFormatting.DARK_RED);
            }
        }

        // The hex lingers on a target not too great for it that lived through the cast.
        if (!kept && target.isAlive()) hex(player, cult, target);
    }

    /**
     * Leave the cult's hex on the target. A warded player turns it aside; the watchful hex on a mob
     * blinds it to the wearer instead.
     */
    private static void hex(ServerPlayer player, Cult cult, LivingEntity target) {
        ServerLevel level = player.serverLevel();

        // A warded player turns the hex aside.
        Binding curse = cult.hex();
        // A ward that turns the hex aside stops everything here, including the particles, the
        // sound and the message.
        if (target instanceof ServerPlayer victim && HexWardItem.turnAside(victim, curse)) return;

        // On a non-player the watchful hex only blinds, and only if the target is a Mob. Any other
        // creature gets no hex effect at all.
        if (cult == Cult.WATCHFUL && !(target instanceof Player)) {
            // The eye's hex on a creature: it loses sight of the wearer for a while.
            if (target instanceof Mob mob) blind(player, mob);
        } else {
            // Every other target takes the hex's effects.
            for (Binding.Spec spec : curse.effects()) {
                // Each effect of the cult's binding runs 10 seconds, with visible particles and an
                // icon.
                target.addEffect(new MobEffectInstance(spec.effect(), HEX_TICKS, spec.amplifier(), false, true, true), player);
            }
        }

        Vector3f colour = cult.colour();
        for (int i = 0; i < 16; i++) {
            // 16 points at π/4 apart make two full turns, climbing from the feet to 15/16 of the
            // height.
            double a = (Math.PI / 4) * i;
            double y = target.getY() + target.getBbHeight() * (i / 16.0);
            level.sendParticles(new DustParticleOptions(colour, 1.2f),
                    target.getX() + Math.cos(a) * 0.6, y, target.getZ() + Math.sin(a) * 0.6, 1, 0.0, 0.0, 0.0, 0.0);
        }
        level.sendParticles(ParticleTypes.SCULK_SOUL, target.getX(), target.getY(0.6), target.getZ(),
                6, 0.3, 0.4, 0.3, 0.02);
        Fx.play(level, target.position().add(0.0, target.getBbHeight() * 0.6, 0.0),
                CultSounds.HEX.get(), 1.3f, 1.0f);

        if (target instanceof ServerPlayer victim) {
            victim.displayClientMessage(Component.translatable("message.binding.cult.hex",
                            curse.name().withStyle(curse.textColor()))
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    /**
     * Blind a mob to the wearer for a while: it drops the wearer if it was hunting them, and stays
     * blind to them until the lasting ends.
     */
    private static void blind(ServerPlayer player, Mob mob) {
        // The mob drops its target only if it was hunting the wearer. Otherwise it is just kept
        // blind from now on.
        if (mob.getTarget() == player) WaterPowers.lose(mob);
        PowerState.start(player, new Lasting(BLIND_TICKS) {
            @Override
            boolean hides(ServerPlayer p, Mob hunter) {
                // Hides the wearer from this one mob only, and no other hunter.
                return hunter == mob;
            }

            @Override
            boolean outlivesSkin() {
                return true; // kept even once the corpse comes off
            }
        });
    }

    // ----- shared: talk to the player -----

    /** Flavour goes to a player; a creature under the cast has no words to be spoken at it. */
    private static void tell(LivingEntity target, String key, ChatFormatting colour) {
        // Only a server player can receive the action-bar line. Any other target gets no message.
        if (target instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable(key)
                    .withStyle(colour, ChatFormatting.ITALIC), true);
        }
    }
}
