package com.pelnovex.binding.unwoken;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.backofsky.WhorlSpawns;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The Unwoken's whorl-spawn slots and the helpers that seat their mobs.
 */
public final class UnwokenSpawns {
    private UnwokenSpawns() {}

    public static void register() {
        // A priest and three acolytes in a ring.
        WhorlSpawns.register("unwoken_procession", (realm, copy, at, facing, random) ->
                ring(realm, at, random, 4.0, UnwokenEntities.PRIEST.get(), UnwokenEntities.ACOLYTE.get(),
                        UnwokenEntities.ACOLYTE.get(), UnwokenEntities.ACOLYTE.get()));
        // A single acolyte.
        WhorlSpawns.register("unwoken_nave", (realm, copy, at, facing, random) ->
                place(realm, UnwokenEntities.ACOLYTE.get(), Vec3.atBottomCenterOf(at), facing, at, 3, false));
        // A single priest.
        WhorlSpawns.register("unwoken_nave_priest", (realm, copy, at, facing, random) ->
                place(realm, UnwokenEntities.PRIEST.get(), Vec3.atBottomCenterOf(at), facing, at, 3, false));
        // A Bellwarden held to its spot.
        WhorlSpawns.register("unwoken_warden", (realm, copy, at, facing, random) ->
                place(realm, UnwokenEntities.BELLWARDEN.get(), Vec3.atBottomCenterOf(at), facing, at, 0, false));
        // A kneeling acolyte.
        WhorlSpawns.register("unwoken_kneeler", (realm, copy, at, facing, random) ->
                place(realm, UnwokenEntities.ACOLYTE.get(), Vec3.atBottomCenterOf(at), facing, at, 0, true));
        // A warden, two priests and three acolytes in a tighter ring.
        WhorlSpawns.register("unwoken_loft", (realm, copy, at, facing, random) -> ring(realm, at, random,
                3.2, UnwokenEntities.BELLWARDEN.get(), UnwokenEntities.PRIEST.get(),
                UnwokenEntities.ACOLYTE.get(), UnwokenEntities.PRIEST.get(),
                UnwokenEntities.ACOLYTE.get(), UnwokenEntities.ACOLYTE.get()));
    }

    /** Seats the given figures around {@code centre} at even bearings from a random starting angle. */
    @SafeVarargs
    private static void ring(ServerLevel realm, BlockPos centre, RandomSource random, double radius,
            EntityType<? extends UnwokenEntity>... types) {
        // Gives a random starting bearing in [0, 2π), so each ring is rotated differently.
        double start = random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < types.length; i++) {
            // Spaces the figures evenly: four are 90° apart, six are 60° apart.
            double a = start + i * Math.PI * 2 / types.length;
            // Puts bearing 0 due north (−z) of the centre; with radius 4 that offset is (0, 0,
            // −4).
            Vec3 at = Vec3.atBottomCenterOf(centre).add(Math.sin(a) * radius, 0, -Math.cos(a) * radius);
            // Faces each figure along the ring toward increasing bearing, clockwise seen from
            // above. At bearing 0 this gives −90°, which faces east; at 90° it gives 0°, which
            // faces south.
            float yaw = (float) Math.toDegrees(Math.atan2(-Math.cos(a), Math.sin(a)));
            // The home radius is the ring radius rounded, so 4.0 gives 4 and 3.2 gives 3.
            place(realm, types[i], at, yaw, centre, (int) Math.round(radius), false);
        }
    }

    /** Creates, finalizes and adds one mob at {@code at}; null if it couldn't be created or added. */
    @Nullable
    public static UnwokenEntity place(ServerLevel level, EntityType<? extends UnwokenEntity> type, Vec3 at,
            float yaw, BlockPos home, int radius, boolean kneeling) {
        // create can return null, and then nothing is placed.
        UnwokenEntity mob = type.create(level);
        if (mob == null) {
            return null;
        }
        mob.moveTo(at.x, at.y, at.z, yaw, 0);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
        // This keeps structure mobs from despawning once they are seated.
        mob.setPersistenceRequired();
        // Finalizes the mob as a structure spawn with no spawn data; the home and kneeling are set
        // after this.
        EventHooks.finalizeMobSpawn(mob, level,
                level.getCurrentDifficultyAt(BlockPos.containing(at)), MobSpawnType.STRUCTURE, null);
        mob.setHome(home, radius);
        if (kneeling) {
            mob.setKneeling(true);
        }
        // When the level refuses the entity, it is logged and the caller gets null, the same as a
        // failed create.
        if (!level.addFreshEntity(mob)) {
            BindingMod.LOGGER.warn("[unwoken] couldn't place {} at {}", type, BlockPos.containing(at));
            return null;
        }
        return mob;
    }
}
