package com.pelnovex.binding.viscera.drifters;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Pack raising: when something is attacked, nearby phagocytes that aren't holding
 * anyone turn on the attacker, and new ones drift in up to a small cap.
 */
public final class Phagocytes {
    //: No new arrivals once this many phagocytes are near the wound.
    private static final int CAP = 3;
    //: Only phagocytes this close to the wound answer.
    private static final double RALLY_RANGE = 24.0;
    //: How near and how far from the wound a fresh phagocyte arrives, and how far
    //  it must stay from the attacker's eyes.
    private static final double MIN_DIST = 6.0, MAX_DIST = 14.0, CLEAR_OF_ATTACKER = 4.0;

    /**
     * Static helpers only.
     */
    private Phagocytes() {}

    /**
     * Rallies phagocytes to an attack at {@code origin}: free ones nearby target the
     * attacker if it is an intruder, and up to {@code count} more spawn around it.
     */
    public static void alarm(ServerLevel level, BlockPos origin, ServerPlayer attacker, int count) {
        // An attacker in another level gets no response.
        if (attacker == null || attacker.level() != level) return;
        // A non-intruder attacker still brings new arrivals, but nothing targets it.
        boolean hunt = DrifterEntity.isIntruder(attacker);

        // Free phagocytes near the wound turn on an intruding attacker.
        List<PhagocyteEntity> near = level.getEntitiesOfClass(PhagocyteEntity.class,
                new AABB(origin).inflate(RALLY_RANGE), LivingEntity::isAlive);
        // Phagocytes holding someone keep their occupant instead of switching.
        if (hunt) for (PhagocyteEntity p : near) if (!p.isVehicle()) p.setTarget(attacker);

        // Then bring in more, up to the cap.
        RandomSource r = level.getRandom();
        Vec3 wound = Vec3.atCenterOf(origin);
        // near counts every live phagocyte in range, holding or not; with 3 or more, or count <=
        // 0, nothing spawns. The range box is a 49-block cube, not a sphere.
        for (int i = Math.min(count, CAP - near.size()); i > 0; i--) {
            Vec3 at = spot(level, wound, attacker, r);
            // A failed spot still uses up one of the arrivals.
            if (at == null) continue; // no room found for this one
            PhagocyteEntity drifter = DrifterEntities.PHAGOCYTE.get().create(level);
            // Creation failing stops all remaining arrivals.
            if (drifter == null) return;
            drifter.moveTo(at.x, at.y, at.z, r.nextFloat() * 360f, 0f);
            // Finalized before being added to the level.
            EventHooks.finalizeMobSpawn(drifter, level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                    MobSpawnType.REINFORCEMENT, null);
            if (hunt) drifter.setTarget(attacker);
            level.addFreshEntity(drifter);
            // It arrives in a spray of mucus.
            level.sendParticles(DrifterParticles.PHAGOCYTE_MUCUS.get(),
                    at.x, at.y + 1.0, at.z, 20, 0.6, 0.6, 0.6, 0.06);
            level.playSound(null, at.x, at.y + 1.0, at.z, DrifterSounds.PHAGOCYTE_ENGULF.get(),
                    SoundSource.HOSTILE, 1.0f, 0.7f + r.nextFloat() * 0.2f);
        }
    }

    /** A clear spot for a new arrival, kept off the attacker. */
    @Nullable
    private static Vec3 spot(ServerLevel level, Vec3 wound, ServerPlayer attacker, RandomSource r) {
        for (int i = 0; i < 6; i++) {
            Vec3 at = DrifterEntity.openSpot(level, DrifterEntities.PHAGOCYTE.get(), wound,
                    MIN_DIST, MAX_DIST, r, 4);
            // A point 1 block above the spot must be more than 4 blocks (16 squared) from the
            // attacker's eyes.
            if (at != null && at.add(0, 1, 0).distanceToSqr(attacker.getEyePosition()) > CLEAR_OF_ATTACKER * CLEAR_OF_ATTACKER) {
                return at;
            }
        }
        return null; // no clear spot found
    }
}
