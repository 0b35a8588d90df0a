/*
 * Runs the Viscera invasion's schedule and its ongoing effects through the Director callbacks.
 * rise receives the invasion's age and raises the grafted heart on the first call at age 30 or
 * more. On a later call at age 70 or more, and only once that heart is loaded, it raises three
 * roots bound to the heart. The heartUp and rootsUp flags record both steps and are kept through
 * save and load, so neither step repeats. second slows players standing on the scar's flesh and
 * re-links roots to whichever heart is loaded, while comeFrom picks spawn spots by the kin's way.
 */
package com.pelnovex.binding.invasion;

import com.pelnovex.binding.oldone.Participants;
import com.pelnovex.binding.registry.ModParticles;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Viscera's {@link Director}: raises the grafted heart, then three roots
 * around it, and slows players standing on its flesh.
 */
public final class HeartDirector extends Director {
    /** Age at which the heart comes up. */
    private static final int HEART_AT = 30;

    /** Age at which the roots come up. */
    private static final int ROOTS_AT = 40 + 30;

    /**
     * Set on the first rise call at age 30 or more; it gates the roots step and is saved as
     * HeartUp.
     */
    private boolean heartUp;
    /**
     * Set only once a loaded heart is found and the roots are spawned; saved as RootsUp so a
     * reload does not raise a second set.
     */
    private boolean rootsUp;

    @Override
    public SoundEvent momentSound() {
        return InvasionSounds.MOMENT_VISCERA.get();
    }

    @Override
    public float firstRadius() {
        return 9f;
    }

    @Override
    public float mostRadius() {
        return 20f;
    }

    @Override
    public void rise(ServerLevel level, Invasion invasion, long age) {
        if (!heartUp && age >= HEART_AT) {
            heartUp = true;
            // Heart health scales with rescale: for example, a scale of 1.5 gives 220 × 1.5 = 330.
            float scale = invasion.rescale(level);
            invasion.addPart(GraftedHeartEntity.rise(level, invasion, 220f * scale));
        }

        if (heartUp && !rootsUp && age >= ROOTS_AT) {
            GraftedHeartEntity heart = heart(level, invasion);
            if (heart == null) return; // no heart loaded yet: try again later
            // The flag goes up before spawning, so this block runs at most once even though the
            // loop adds three parts.
            rootsUp = true;
            Vec3 c = invasion.middle();

            // Three roots evenly spaced on a ring around the middle, with the
            // starting angle taken from the invasion's seed.
            double a0 = ((invasion.seed() >>> 8) & 0xFF) / 255.0 * Math.PI * 2;
            // a0 takes bits 8–15 of the seed, a value from 0 to 255, and maps it onto a full turn:
            // a value of 64 gives 64/255 × 2π ≈ 1.58 rad, and the roots sit at that angle plus 0,
            // 120 and 240 degrees.
            for (int i = 0; i < 3; i++) {
                double a = a0 + i * Math.PI * 2 / 3;
                // Each root is 8 blocks out from the middle, floored to a block column: with
                // middle x 100.3 and angle 0 the column is floor(108.3) = 108, and the root is
                // placed at its centre, 108.5.
                int x = (int) Math.floor(c.x + Math.cos(a) * 8);
                int z = (int) Math.floor(c.z + Math.sin(a) * 8);
                // Ground is searched from one below the invasion's centre block. When groundY
                // returns Integer.MIN_VALUE the root takes the middle's height; otherwise it
                // stands one above the ground block found.
                int gy = ScarPattern.groundY(level, x, z, invasion.centre().getY() - 1);
                double y = gy == Integer.MIN_VALUE ? c.y : gy + 1;
                // Root health is HEALTH scaled by invasion.scale(), e.g. 40 × 1.5 = 60.
                invasion.addPart(HeartRootEntity.rise(level, invasion, heart,
                        new Vec3(x + 0.5, y, z + 0.5), HeartRootEntity.HEALTH * invasion.scale()));
            }
        }
    }

    /**
     * Returns the first GraftedHeartEntity among the invasion's loaded parts, or null when none is
     * loaded, so both callers must handle a missing heart.
     */
    @Nullable
    private static GraftedHeartEntity heart(ServerLevel level, Invasion invasion) {
        for (ObjectiveEntity p : invasion.loadedParts(level)) {
            if (p instanceof GraftedHeartEntity h) {
                return h;
            }
        }
        return null;
    }

    @Override
    public void second(ServerLevel level, Invasion invasion) {
        // Slow eligible players standing on this invasion's own flesh, inside its scar.
        double reach = invasion.radius();
        // Players are gathered within 1.3 times the radius plus 4 (radius 10 gives 17); the scar
        // and block checks below do the actual filtering.
        for (ServerPlayer player : invasion.within(level, reach * 1.3 + 4)) {
            if (!Participants.eligible(player) || !player.onGround()) continue;
            BlockPos under = player.getOnPos();
            if (invasion.scar().has(under) && flesh(level.getBlockState(under))) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, false, true));
            }
        }

        // Re-point any root that lost track of the current heart.
        GraftedHeartEntity heart = heart(level, invasion);
        // Any root whose synced heart differs from the loaded one, including a root whose id no
        // longer resolves, is pointed at the loaded heart. Nothing changes when no heart is
        // loaded.
        if (heart != null) {
            for (ObjectiveEntity p : invasion.loadedParts(level)) {
                if (p instanceof HeartRootEntity root && root.heart() != heart) {
                    root.holdOn(heart);
                }
            }
        }
    }

    /**
     * True for any of the six Viscera flesh-family blocks; used both to slow players and to choose
     * where flesh-born kin may emerge.
     */
    private static boolean flesh(BlockState s) {
        return s.is(VisceraBlocks.FLESH.get()) || s.is(VisceraBlocks.FATTY_TISSUE.get())
                || s.is(VisceraBlocks.SINEW_BLOCK.get()) || s.is(VisceraBlocks.GUM.get())
                || s.is(VisceraBlocks.ARTERY.get()) || s.is(VisceraBlocks.EYE_CLUSTER.get());
    }

    @Override
    @Nullable
    public Vec3 comeFrom(ServerLevel level, Invasion invasion, InvasionKin.Kin kind, RandomSource random) {
        return switch (kind.way()) {
            case AIR -> {
                // Flyers gather above the middle.
                Vec3 c = invasion.middle();
                // Flyers spawn within ±3 blocks of the middle on x and z, and 5 to 7 blocks above
                // it.
                yield c.add((random.nextDouble() - 0.5) * 6, 5 + random.nextDouble() * 2,
                        (random.nextDouble() - 0.5) * 6);
            }
            case FLESH -> {
                // Flesh-born kin only come up through flesh blocks; give up after 16 tries.
                for (int i = 0; i < 16; i++) {
                    // The second bound is max(5, radius − 1), so a radius of 4 still gives 5. A
                    // null from onGround counts as a failed try, and null after all 16 tries tells
                    // the caller no spot was found.
                    Vec3 at = onGround(level, invasion, 4.6f, Math.max(5, invasion.radius() - 1), random);
                    if (at != null && flesh(level.getBlockState(BlockPos.containing(at).below()))) {
                        yield at;
                    }
                }
                yield null;
            }
            // Other ways take the first onGround result with a floor of 6 instead of 5, and may
            // also return null.
            default -> onGround(level, invasion, 4.6f, Math.max(6, invasion.radius() - 1), random);
        };
    }

    @Override
    public void cameThrough(ServerLevel level, Invasion invasion, Mob mob, InvasionKin.Kin kind) {
        Vec3 p = mob.position();
        // A burst of flesh-block fragments at the mob's feet plus blood a little higher, with a
        // sound pitch between 0.8 and 1.0.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, VisceraBlocks.FLESH.get().defaultBlockState()),
                p.x, p.y + 0.3, p.z, 30, 0.5, 0.3, 0.5, 0.15);
        level.sendParticles(ModParticles.BLOOD.get(), p.x, p.y + 0.5, p.z, 16, 0.4, 0.4, 0.4, 0.2);
        InvasionSounds.play(level, p, "flesh.regrow", 1.2f, 0.8f + level.random.nextFloat() * 0.2f);
    }

    @Override
    public void newPhase(ServerLevel level, Invasion invasion, int phase) {
        // Phase 2 plays the groan at pitch 0.9, and any other phase at 0.7.
        InvasionSounds.play(level, invasion.middle(), "viscera.atmosphere.vault_groan", 5f, phase == 2 ? 0.9f : 0.7f);
    }

    @Override
    public ParticleOptions fadeParticle() {
        return ModParticles.BLOOD.get();
    }

    @Override
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putBoolean("HeartUp", heartUp);
        t.putBoolean("RootsUp", rootsUp);
        return t;
    }

    @Override
    public void load(CompoundTag tag) {
        // Missing keys read as false, so a tag without them lets the heart and roots rise again.
        heartUp = tag.getBoolean("HeartUp");
        rootsUp = tag.getBoolean("RootsUp");
    }
}
