/*
 * Runs the singing-star invasion's own events: once age reaches FALL_AT it drops the singing star,
 * and it then drops star shards near eligible players at random intervals. When the invasion
 * reaches phase 3 it spawns two chanters, one time. It also chooses spawn points by each kin's way
 * of arrival, tells each loaded singing star how many unwoken mobs are near it, and adds light and
 * sound when mobs arrive and when a phase changes. The fallen and chanters flags and the nextStar
 * schedule are the only per-instance state. save and load round-trip that state, so the one-time
 * events stay done.
 */
package com.pelnovex.binding.invasion;

import com.pelnovex.binding.backofsky.kin.SkyKin;
import com.pelnovex.binding.oldone.Participants;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Director for the singing-star invasion: the star falls early on,
 * shards of it later come down near players, and two chanters join
 * from the third phase.
 */
public final class StarDirector extends Director {

    /**
     * Age at which the singing star falls in rise.
     */
    private static final int FALL_AT = 30;
    /**
     * Age before which radiusAt reports zero; the radius then grows over the next 50 age units.
     */
    private static final int IMPACT = 90;

    private boolean fallen;
    private boolean chanters;
    private long nextStar;

    @Override
    public SoundEvent momentSound() {
        return InvasionSounds.MOMENT_WHORL.get();
    }

    @Override
    public float firstRadius() {
        return 12f;
    }

    /** Zero until impact, then eases out to the full radius. */
    @Override
    public float radiusAt(long age) {
        if (age < IMPACT) return 0f;
        // Ease-out curve: at age 115, t = 25/50 = 0.5 and the radius is 12 × (1 − 0.25) = 9. From
        // age 140 on, t clamps to 1 and the radius stays at 12.
        float t = Mth.clamp((age - IMPACT) / 50f, 0f, 1f);
        return firstRadius() * (1f - (1f - t) * (1f - t));
    }

    @Override
    public void rise(ServerLevel level, Invasion invasion, long age) {
        // The singing star itself falls once.
        if (!fallen && age >= FALL_AT) {
            // The flag is set before spawning, so the star falls only once even if the spawn goes
            // wrong. It is also persisted by save.
            fallen = true;
            float s = invasion.rescale(level);
            // The fall height of 300 is multiplied by the factor that rescale returns.
            invasion.addPart(SingingStarEntity.fall(level, invasion, 300f * s));
        }
    }

    @Override
    public void open(ServerLevel level, Invasion invasion, long age) {
        // Game time is counted in ticks. A nextStar of 0 means no shard is scheduled yet, so the
        // first shard is set 120 to 239 ticks ahead; 0 is also what load yields when the key is
        // missing.
        long now = level.getGameTime();

        // A shard of the star comes down on somebody nearby.
        if (nextStar == 0L) nextStar = now + 120 + level.random.nextInt(120);
        if (now >= nextStar) {
            // Rescheduling happens before the drop, so a drop that fails (no player or no ground)
            // still waits a full 300 to 459 ticks before the next try.
            nextStar = now + 300 + level.random.nextInt(160);
            starNear(level, invasion);
        }

        // From phase 3 on, two chanters join once.
        if (!chanters && invasion.phase() >= 3) {
            // The flag is set before chanters runs, so a second attempt never happens, even if the
            // kin is unregistered or both spawns fail.
            chanters = true;
            chanters(level, invasion);
        }
    }

    /** Drops a falling star beside a random eligible player in range. */
    private void starNear(ServerLevel level, Invasion invasion) {
        // Players within 96 of the invasion are filtered in place down to those Participants
        // accepts.
        List<ServerPlayer> near = invasion.within(level, 96);
        near.removeIf(p -> !Participants.eligible(p));
        // If no eligible player is near, this shard is skipped; open has already scheduled the
        // next one.
        if (near.isEmpty()) return;
        ServerPlayer who = near.get(level.random.nextInt(near.size()));
        // The radius range 0 to 4 keeps the shard within four blocks of the chosen player.
        Vec3 at = groundNear(level, who.position(), 0, 4, level.random);
        // groundNear returns null after ten failed tries, and then no shard falls.
        if (at != null) FallingStarEntity.fall(level, invasion, at);
    }

    /** Places two chanters on opposite sides of the middle, at a
     *  seed-derived angle, each facing the middle. */
    private void chanters(ServerLevel level, Invasion invasion) {
        // Without the chanter kin registered, nothing spawns. open has already set its flag, so
        // this is not retried.
        if (!InvasionKin.registered("binding:chanter")) return;
        Vec3 c = invasion.middle();
        // Bits 16 to 23 of the seed set the angle within 0..π. A byte of 128 gives 128/255 × π ≈
        // 1.58 rad, and the second chanter sits at that angle plus π, 7.4 blocks out on the
        // opposite side.
        double hum = ((invasion.seed() >>> 16) & 0xFF) / 255.0 * Math.PI;
        for (int k = 0; k < 2; k++) {
            double a = hum + k * Math.PI;
            int x = Mth.floor(c.x + Math.cos(a) * 7.4f);
            int z = Mth.floor(c.z + Math.sin(a) * 7.4f);
            // Y is the top of the surface at that column, ignoring leaves.
            BlockPos post = new BlockPos(x,
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            // atan2 gives the math angle toward the middle. Subtracting 90 converts it to
            // Minecraft yaw, where 0 faces +Z. A chanter due west of the middle gets atan2(0, +dx)
            // = 0 and so yaw −90, which faces east.
            float yaw = (float) (Mth.atan2(c.z - post.getZ(), c.x - post.getX()) * Mth.RAD_TO_DEG) - 90f;
            Mob mob = SkyKin.chanter(level, Vec3.atBottomCenterOf(post), post, yaw, null);
            if (mob != null) {
                invasion.adopt(mob, 2);
                // The particles only mark chanters that actually spawned.
                level.sendParticles(ParticleTypes.END_ROD,
                        post.getX() + 0.5, post.getY() + 1, post.getZ() + 0.5,
                        30, 0.4, 1.0, 0.4, 0.05);
            }
        }
    }

    /** Tells each loaded singing star how many unwoken mobs (or named
     *  stand-ins) are around it. */
    @Override
    public void second(ServerLevel level, Invasion invasion) {
        for (ObjectiveEntity part : invasion.loadedParts(level)) {
            if (!(part instanceof SingingStarEntity star)) continue;
            // The box spans 24 × 10 × 24 blocks, centred on the star.
            AABB box = new AABB(star.position(), star.position()).inflate(12, 5, 12);
            int n = 0;
            for (Entity e : level.getEntities((Entity) null, box,
                    e -> e instanceof Mob && e.isAlive())) {
                String path = BuiltInRegistries
                        .ENTITY_TYPE.getKey(e.getType()).getPath();
                if (path.startsWith("unwoken_") || (InvasionCommand.standIns()
                        && e.hasCustomName()
                        && e.getCustomName().getString().contains("unwoken"))) n++;
            }
            // The count is written even when it is 0, so a star whose choir has left is updated
            // too.
            star.setChoir(n);
        }
    }

    /** Spawn points by way of arrival:
     *  - SLEEPWALK (and anything else): on the ground around the middle.
     *  - FALLING: high above a spot near a random eligible player, or
     *    near the middle if there is none.
     *  - AIR: just above the star's core. */
    @Override
    @Nullable
    public Vec3 comeFrom(ServerLevel level, Invasion invasion,
                         InvasionKin.Kin kind, RandomSource random) {
        return switch (kind.way()) {
            case SLEEPWALK -> onGround(level, invasion, 7.1f, 10.6f, random);
            case FALLING -> {
                List<ServerPlayer> near = invasion.within(level, 96);
                near.removeIf(p -> !Participants.eligible(p));
                Vec3 over = near.isEmpty()
                        ? invasion.middle()
                        : near.get(random.nextInt(near.size())).position();
                // Looks for open ground 8 to 18 blocks from the chosen player, or from the middle.
                Vec3 ground = groundNear(level, over, 8, 18, random);
                // The spawn point is 34 blocks above that ground. If no ground is found in ten
                // tries, comeFrom returns null.
                yield ground == null ? null : ground.add(0, 34, 0);
            }
            case AIR -> {
                SingingStarEntity star = star(level, invasion);
                // With no loaded singing star, the core is taken as 2 blocks above the middle.
                Vec3 core = star != null ? star.core()
                        : invasion.middle().add(0, 2, 0);
                // The offset is ±1.5 horizontally and 1.5 to 2.5 blocks up.
                yield core.add((random.nextDouble() - 0.5) * 3,
                        1.5 + random.nextDouble(),
                        (random.nextDouble() - 0.5) * 3);
            }
            default -> onGround(level, invasion, 6.6f, 11f, random);
        };
    }

    @Nullable
    private static SingingStarEntity star(ServerLevel level, Invasion invasion) {
        // Returns the first loaded singing star in the order loadedParts gives, or null if none is
        // loaded.
        for (ObjectiveEntity part : invasion.loadedParts(level)) {
            if (part instanceof SingingStarEntity star) return star;
        }
        return null;
    }

    @Nullable
    private static Vec3 groundNear(ServerLevel level, Vec3 center,
                                   double min, double max, RandomSource random) {
        // Makes up to ten random tries. Distance is uniform between min and max rather than
        // uniform over area, so picks lean toward the inner edge.
        for (int t = 0; t < 10; t++) {
            double a = random.nextDouble() * Math.PI * 2;
            double d = Mth.lerp(random.nextDouble(), min, max);
            int x = Mth.floor(center.x + Math.cos(a) * d);
            int z = Mth.floor(center.z + Math.sin(a) * d);
            // Skips columns in unloaded chunks before the heightmap is queried there.
            if (!level.isLoaded(new BlockPos(x, (int) center.y, z))) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Rejects surfaces more than 10 blocks above or below the centre's y, such as cliff
            // tops or drops far below.
            if (Math.abs(y - center.y) > 10) continue;
            // The surface block must see the sky. The result is centred on the block, with y on
            // top of the surface.
            if (level.canSeeSky(new BlockPos(x, y, z))) {
                return new Vec3(x + 0.5, y, z + 0.5);
            }
        }
        return null;
    }

    @Override
    public void cameThrough(ServerLevel level, Invasion invasion,
                            Mob kind, InvasionKin.Kin kin) {
        // Fallen mobs are only tagged; the rest arrive with light and a bell.
        if (kin.way() == InvasionKin.Way.FALLING) {
            // Fallen mobs only get the tag and return early, with no particles or bell.
            kind.addTag("binding_invasion_fell");
            return;
        }
        Vec3 p = kind.position();
        level.sendParticles(ParticleTypes.END_ROD, p.x, p.y + 1, p.z,
                24, 0.3, 0.8, 0.3, 0.04);
        level.sendParticles(new DustParticleOptions(
                        InvasionKind.WHORL.light(), 1.4f),
                p.x, p.y + 1, p.z, 16, 0.3, 0.8, 0.3, 0);
        // The pitch varies between 1.6 and 1.9 per arrival.
        level.playSound(null, p.x, p.y, p.z, SoundEvents.BELL_RESONATE,
                SoundSource.HOSTILE, 0.8f, 1.6f + level.random.nextFloat() * 0.3f);
    }

    @Override
    public void newPhase(ServerLevel level, Invasion invasion, int phase) {
        Vec3 c = invasion.middle();
        // Volume 4 lets the low bell carry well beyond the default hearing range.
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BELL_BLOCK,
                SoundSource.HOSTILE, 4f, 0.5f);
    }

    @Override
    public ParticleOptions fadeParticle() {
        return ParticleTypes.END_ROD;
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Fallen", fallen);
        tag.putBoolean("Chanters", chanters);
        tag.putLong("NextStar", nextStar);
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        // Missing keys read as false and 0, so an older tag restarts the shard schedule and lets
        // the one-time events run again.
        fallen = tag.getBoolean("Fallen");
        chanters = tag.getBoolean("Chanters");
        nextStar = tag.getLong("NextStar");
    }
}
