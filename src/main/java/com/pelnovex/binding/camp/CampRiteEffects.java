/*
 * Each call to tick spawns a random handful of particles around one altar, with amounts and
 * chances scaled by rite progress, which is taken from the altar's rite tick count and caps at 800
 * ticks. It reads the altar's ticks, cult, position and focus point, then runs three independent
 * rolls: a mote between a lit sigil and the offering, a cult-specific burst at the focus point,
 * and cult-coloured dust at the offering. The offering's height comes from
 * CultAltarBlockEntity.offeringHeight, so the particles follow the offering as it rises.
 */
package com.pelnovex.binding.camp;

import com.pelnovex.binding.block.SigilBlock;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.ritual.RitualRing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * World-facing visuals for the rite: motes between the sigils and the offering,
 * per-cult particles at the focus point and dust around the offering.
 */
final class CampRiteEffects {

    private CampRiteEffects() {}

    static void tick(Level level, CultAltarBlockEntity altar) {
        int ticks = altar.riteTicks();
        // Linear ramp clamped at 1; for example, 400 ticks gives 0.5 and 1200 ticks still gives 1.
        float progress = Math.min(1.0F, ticks / 800.0F);
        RandomSource random = level.random;
        BlockPos pos = altar.getBlockPos();
        Cult cult = altar.cult();
        Vec3 offering = Vec3.atBottomCenterOf(pos).add(0.0, CultAltarBlockEntity.offeringHeight(ticks) + 0.2, 0.0);

        // Motes flow between a lit sigil and the offering, more often as the rite progresses.
        if (random.nextFloat() < 0.35F + 0.5F * progress) {
            // Picks one of the first eight ring offsets; if that block is not a lit sigil, no mote
            // is spawned this tick.
            int spot = random.nextInt(8);
            BlockPos sigil = pos.offset(RitualRing.OFFSETS[spot]);
            BlockState state = level.getBlockState(sigil);
            if (state.getBlock() instanceof SigilBlock && state.getValue(SigilBlock.LIT)) {
                Vec3 from = Vec3.atBottomCenterOf(sigil).add(0.0, 0.1, 0.0);
                // The particle is placed at the offering, and the offering-to-sigil offset is
                // passed in the velocity arguments rather than a speed.
                level.addParticle(mote(cult), offering.x, offering.y, offering.z,
                        from.x - offering.x, from.y - offering.y, from.z - offering.z);
            }
        }

        // Per-cult particles at the focus point, ramping up through the rite.
        Vec3 focus = altar.focusPoint();
        // Number of attempts: 1 below progress 1/3, 2 from 1/3, 3 from 2/3, and 4 only at full
        // progress, because the cast truncates.
        int thick = 1 + (int) (progress * 3.0F);
        switch (cult) {
            case WATCHFUL -> {
                for (int i = 0; i < thick; i++) {
                    // Each attempt survives with chance 0.3 + 0.6 × progress: 30% at the start and
                    // 90% at full.
                    if (random.nextFloat() > 0.3F + 0.6F * progress) {
                        continue;
                    }
                    level.addParticle(ParticleTypes.REVERSE_PORTAL,
                            focus.x + jitter(random, 1.1), focus.y + jitter(random, 2.0),
                            focus.z + jitter(random, 0.3), 0.0, 0.02 + 0.05 * progress, 0.0);
                }
                if (random.nextFloat() < 0.15F * progress) {
                    level.addParticle(ParticleTypes.END_ROD,
                            focus.x + jitter(random, 1.0), focus.y + jitter(random, 1.8),
                            focus.z + jitter(random, 0.3), 0.0, 0.0, 0.0);
                }
            }
            case DROWNED -> {
                if (random.nextFloat() < 0.4F + 0.5F * progress) {
                    level.addParticle(ParticleTypes.FALLING_WATER,
                            focus.x + jitter(random, 1.2), focus.y + jitter(random, 1.5),
                            focus.z + jitter(random, 1.2), 0.0, 0.0, 0.0);
                }
                for (int i = 0; i < thick; i++) {
                    double a = random.nextDouble() * Math.PI * 2.0;
                    // Bubbles land on a ring 3 to 12 blocks from the altar's centre, just above
                    // its base.
                    double r = 3.0 + random.nextDouble() * 9.0;
                    level.addParticle(ParticleTypes.BUBBLE_POP,
                            pos.getX() + 0.5 + Math.cos(a) * r, pos.getY() + 0.2,
                            pos.getZ() + 0.5 + Math.sin(a) * r, 0.0, 0.04, 0.0);
                }
            }
            case FLESH_WED -> {
                if (random.nextFloat() < 0.3F + 0.5F * progress) {
                    double a = random.nextDouble() * Math.PI * 2.0;
                    level.addParticle(ParticleTypes.SMOKE, pos.getX() + 0.5 + Math.cos(a) * 3.0,
                            pos.getY() + 0.1, pos.getZ() + 0.5 + Math.sin(a) * 3.0, 0.0, 0.03, 0.0);
                }
                if (random.nextFloat() < 0.2F + 0.4F * progress) {
                    level.addParticle(ModParticles.BLOOD_DRIP.get(),
                            offering.x + jitter(random, 0.15), offering.y - 0.1,
                            offering.z + jitter(random, 0.15), 0.0, 0.0, 0.0);
                }
                // Ash starts only past 0.7 progress, with chance progress − 0.6: 0.1 at 0.7 and
                // 0.4 at full.
                if (progress > 0.7F && random.nextFloat() < progress - 0.6F) {
                    level.addParticle(ParticleTypes.WHITE_ASH,
                            focus.x + jitter(random, 0.8), focus.y + jitter(random, 1.0),
                            focus.z + jitter(random, 0.8), 0.0, 0.02, 0.0);
                }
            }
        }

        // Cult-coloured dust around the offering itself.
        if (random.nextFloat() < 0.2F + 0.6F * progress) {
            level.addParticle(new DustParticleOptions(cult.colour(), 1.0F),
                    offering.x + jitter(random, 0.35), offering.y + jitter(random, 0.3),
                    offering.z + jitter(random, 0.35), 0.0, 0.03, 0.0);
        }
    }

    /**
     * This is a switch expression with no default, so a new Cult constant needs a case here or it
     * stops compiling.
     */
    private static ParticleOptions mote(Cult cult) {
        return switch (cult) {
            case WATCHFUL -> ParticleTypes.ENCHANT;
            case DROWNED -> ParticleTypes.NAUTILUS;
            case FLESH_WED -> ModParticles.RITUAL_MOTE.get();
        };
    }

    /**
     * Uniform in [−spread/2, spread/2), so spread is the full width of the scatter rather than a
     * radius.
     */
    private static double jitter(RandomSource random, double spread) {
        return (random.nextDouble() - 0.5) * spread;
    }
}
