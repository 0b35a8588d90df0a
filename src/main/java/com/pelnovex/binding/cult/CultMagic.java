package com.pelnovex.binding.cult;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.eldritch.EldritchBindings;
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
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The cults' arts: the acolytes' marks, the priests' spells and hexes, and the priests' mending.
 */
public final class CultMagic {

    private CultMagic() {}

    /** Damage type of the Flesh-Wed priests' flaying. */
    public static final ResourceKey<DamageType> FLAYED =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("binding", "cult_flay"));

    /**
     * 200 ticks is 10 seconds.
     */
    public static final int HEX_TICKS = 200;

    /** How far a priest looks for wounded cultists to mend. */
    private static final double MEND_RANGE = 12.0;

    //
    // marks — the acolytes' touch
    //

    /** Lays the cultist's cult mark on the target. */
    public static void mark(CultistEntity cultist, LivingEntity target) {
        // Durations are in ticks, so 100 is 5 seconds and 70 is 3.5 seconds. Amplifier 0 is level
        // I, and the cultist is recorded as the effect's source.
        switch (cultist.cult()) {
            case WATCHFUL -> {
                // A marked stranger: lit up, and reeling.
                target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0), cultist);
                target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 70, 0), cultist);
            }
            case DROWNED -> {
                // Slowed, and the lungs flood.
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 0), cultist);
                gulp(cultist, target);
            }
            case FLESH_WED -> {
                // The wound does not stop bleeding.
                target.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 100, 0), cultist);
            }
        }
    }

    /**
     * The drowned take half the target's air; a target already short of breath also takes drowning
     * damage. Targets that can breathe underwater are spared.
     */
    private static void gulp(CultistEntity cultist, LivingEntity target) {
        // Creatures that breathe water, whether by nature or by effect, take no air loss, no
        // damage, sound or particles.
        if (target.canBreatheUnderwater() || MobEffectUtil.hasWaterBreathing(target)) return;
        // Does nothing on the client side.
        if (!(cultist.level() instanceof ServerLevel level)) return;

        int air = target.getAirSupply();
        // The loss is half the maximum air, clamped at 0. For example, with a maximum of 300, air
        // 300 drops to 150 and air 100 drops to 0.
        target.setAirSupply(Math.max(0, air - target.getMaxAirSupply() / 2));
        // under a fifth of the air left before the gulp
        if (air < target.getMaxAirSupply() / 5) {
            target.hurt(level.damageSources().drown(), 2.0F);
        }

        // Pitch varies randomly from 0.9 to 1.1.
        level.playSound(null, target.getX(), target.getEyeY(), target.getZ(), CultSounds.GULP.get(),
                SoundSource.HOSTILE, 1.0F, 0.9F + level.random.nextFloat() * 0.2F);
        level.sendParticles(ParticleTypes.BUBBLE_POP, target.getX(), target.getEyeY() - 0.1, target.getZ(),
                10, 0.2, 0.15, 0.2, 0.02);
        level.sendParticles(ParticleTypes.SPLASH, target.getX(), target.getEyeY() - 0.2, target.getZ(),
                8, 0.2, 0.1, 0.2, 0.1);
    }

    //
    // spells — the priests' attacks
    //

    public static void spell(PriestEntity priest, LivingEntity target) {
        // Spells only act on the server.
        if (!(priest.level() instanceof ServerLevel level)) return;

        switch (priest.cult()) {
            case WATCHFUL -> gaze(level, priest, target);
            case DROWNED -> grasp(level, priest, target);
            case FLESH_WED -> flay(level, priest, target);
        }
    }

    /** The Watchful darken the target's sight and weaken it. */
    private static void gaze(ServerLevel level, PriestEntity priest, LivingEntity target) {
        target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0), priest);
        // Both last 6 seconds. Amplifier 1 makes this Weakness II.
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1), priest);

        level.sendParticles(ModParticles.EYE_APPARITION.get(), target.getX(), target.getEyeY(), target.getZ(),
                7, 1.1, 0.7, 1.1, 0);
        level.playSound(null, target.getX(), target.getEyeY(), target.getZ(), CultSounds.GAZE.get(),
                SoundSource.HOSTILE, 1.5F, 1.0F);

        tell(target, "message.binding.cult.gaze", ChatFormatting.DARK_PURPLE);
    }

    /**
     * The Drowned raise {@link GraspingTentacleEntity grasping tentacles} around a player, and pin and
     * squeeze the target.
     */
    private static void grasp(ServerLevel level, PriestEntity priest, LivingEntity target) {
        // Tentacles only rise around players. Other targets still get the slowness and the damage.
        if (target instanceof Player player) {
            // four tentacles in a loose ring around the player
            double turn = level.random.nextDouble() * Math.PI * 2;
            for (int i = 0; i < 4; i++) {
                // Quarter-turn spacing from a random start, each with up to 0.5 rad of extra
                // jitter, 0.8 blocks out. The ring is uneven but never overlaps.
                double a = turn + i * Math.PI / 2 + level.random.nextDouble() * 0.5;
                double r = 0.8;
                level.addFreshEntity(GraspingTentacleEntity.rising(level,
                        player.getX() + Math.cos(a) * r, player.getY(), player.getZ() + Math.sin(a) * r,
                        player, 60));
            }
        }
        // Slowness VI for 2.5 seconds, close to a full stop. The flags mean not ambient, no
        // particles and an icon shown.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 5, false, false, true), priest);
        target.hurt(level.damageSources().source(EldritchBindings.SQUEEZED, priest), 2.0F);

        // the ground is heaving
        BlockState ground = level.getBlockState(BlockPos.containing(target.getX(), target.getY() - 0.2,
                target.getZ()));
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    target.getX(), target.getY() + 0.1, target.getZ(), 30, 0.6, 0.1, 0.6, 0.15);
        }
        level.playSound(null, target.getX(), target.getY(), target.getZ(), ModSounds.TENTACLE_EMERGE.get(),
                SoundSource.HOSTILE, 1.4F, 0.85F);

        tell(target, "message.binding.cult.grasp", ChatFormatting.DARK_AQUA);
    }

    private static void flay(ServerLevel level, PriestEntity priest, LivingEntity target) {
        // Two hearts at once, then 8 seconds of bleeding.
        target.hurt(level.damageSources().source(FLAYED, priest), 4.0F);
        target.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 160, 0), priest);

        level.sendParticles(ModParticles.BLOOD.get(), target.getX(), target.getY(0.6), target.getZ(),
                24, 0.25, 0.35, 0.25, 0.15);
        level.playSound(null, target.getX(), target.getY(0.6), target.getZ(), CultSounds.FLAY.get(),
                SoundSource.HOSTILE, 1.3F, 0.9F + level.random.nextFloat() * 0.2F);

        tell(target, "message.binding.cult.flay", ChatFormatting.DARK_RED);
    }

    //
    // hexes
    //

    /**
     * Lays this cult's {@link Binding hex} on the target, unless a hex ward turns it aside. Returns
     * whether the hex took hold.
     */
    public static boolean hex(PriestEntity priest, LivingEntity target) {
        // Returns false on the client.
        if (!(priest.level() instanceof ServerLevel level)) return false;

        Binding curse = priest.cult().hex();
        // Wards only protect server players. A turned hex applies no effects, shows no particles
        // and sends no message.
        if (target instanceof ServerPlayer player && HexWardItem.turnAside(player, curse)) {
            return false;
        }

        for (Binding.Spec spec : curse.effects()) {
            // Every effect of the curse lasts HEX_TICKS, with particles and an icon.
            target.addEffect(new MobEffectInstance(spec.effect(), HEX_TICKS, spec.amplifier(), false, true, true),
                    priest);
        }

        // the cult's colour, twisting up through the hex
        Vector3f colour = priest.cult().colour();
        // Angles step by pi/4, so 16 particles make two full turns. Height climbs from the feet to
        // 15/16 of the target's height, 0.6 blocks out.
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 4;
            double y = target.getY() + target.getBbHeight() * (i / 16.0);
            level.sendParticles(new DustParticleOptions(colour, 1.2F),
                    target.getX() + Math.cos(a) * 0.6, y, target.getZ() + Math.sin(a) * 0.6,
                    1, 0, 0, 0, 0);
        }
        level.sendParticles(ParticleTypes.SCULK_SOUL, target.getX(), target.getY(0.6), target.getZ(),
                6, 0.3, 0.4, 0.3, 0.02);
        level.playSound(null, target.getX(), target.getY(0.6), target.getZ(), CultSounds.HEX.get(),
                SoundSource.HOSTILE, 1.3F, 1.0F);

        if (target instanceof ServerPlayer player) {
            // the curse's name in its own colour
            player.displayClientMessage(Component
                    .translatable("message.binding.cult.hex", curse.name().withStyle(curse.textColor()))
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
        return true;
    }

    //
    // mending
    //

    /**
     * A priest heals the most wounded cultist of its own cult in sight (below 85% health), never
     * itself, and draws a line of the cult's dust to it.
     */
    public static void mendNearby(PriestEntity priest) {
        if (!(priest.level() instanceof ServerLevel level)) return;

        CultistEntity worst = null;
        // Starting at 0.85 means only cultists strictly below 85% health qualify. On a tie the
        // first one found is kept.
        float worstShare = 0.85F;
        for (CultistEntity other : level.getEntitiesOfClass(CultistEntity.class,
                priest.getBoundingBox().inflate(MEND_RANGE),
                c -> c != priest && c.cult() == priest.cult() && c.isAlive())) {
            float share = other.getHealth() / other.getMaxHealth();
            // Line of sight is only checked for a cultist more wounded than the best so far.
            if (share < worstShare && priest.hasLineOfSight(other)) {
                worst = other;
                worstShare = share;
            }
        }
        if (worst == null) return;

        // Heals two hearts.
        worst.heal(4.0F);

        // the tether from priest to patient
        Vec3 from = priest.position().add(0, priest.getBbHeight() * 0.7, 0);
        Vec3 to = worst.position().add(0, worst.getBbHeight() * 0.6, 0);
        DustParticleOptions dust = new DustParticleOptions(priest.cult().colour(), 1.0F);
        // About three particles per block, with both ends included. A distance of 5 gives 15 steps
        // and 16 particles.
        int steps = (int) Math.ceil(from.distanceTo(to) * 3.0);
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.lerp(to, i / (double) steps);
            level.sendParticles(dust, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0);
        }
        level.sendParticles(dust, to.x, to.y, to.z, 10, 0.3, 0.4, 0.3, 0);
        level.playSound(null, worst.getX(), worst.getY(), worst.getZ(), CultSounds.MEND.get(),
                SoundSource.HOSTILE, 0.9F, 0.9F + level.random.nextFloat() * 0.2F);
    }

    //
    // messages to a struck player
    //

    private static void tell(LivingEntity target, String key, ChatFormatting colour) {
        // Only server players receive a message. Other targets are struck silently.
        if (target instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable(key)
                    .withStyle(colour, ChatFormatting.ITALIC), true);
        }
    }
}
