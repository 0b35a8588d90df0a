package com.pelnovex.binding.endoftimes.kin;

import com.pelnovex.binding.endoftimes.EotBlocks;
import com.pelnovex.binding.endoftimes.VoidCurrentBlock;
import com.pelnovex.binding.endoftimes.VoidTerrain;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Spawn placements and spawn rules for the voidkin, with a per-kind count of spawns.
 */
public final class VoidkinSpawns {

    private VoidkinSpawns() {
    }

    /** The kinds tracked by the spawn census ({@link #census}). */
    public enum Kind {
        /**
         * Declaration order is the iteration order of the census maps.
         */
        HOURMANTIS, VOIDKITE, PENDULUM
    }

    /** Number of recorded spawns per kind. */
    private static final java.util.Map<Kind, Integer> SPAWNED = new java.util.EnumMap<>(Kind.class);

    /**
     * Two empty blocks (no void current) over a floor with a sturdy top face that is neither void current
     * nor a threshold block.
     */
    public static final SpawnPlacementType ON_SOLID = (level, pos, type) -> type != null
        && level.getWorldBorder().isWithinBounds(pos)
        && empty(level, pos, type) && empty(level, pos.above(), type)
        && standable(level, pos.below());

    /** Air enough for a body: the stock test, refusing void current. */
    private static boolean empty(net.minecraft.world.level.LevelReader level, BlockPos pos, EntityType<?> type) {
        var state = level.getBlockState(pos);
        return net.minecraft.world.level.NaturalSpawner.isValidEmptySpawnBlock(level, pos, state, state.getFluidState(), type)
            && !(state.getBlock() instanceof VoidCurrentBlock);
    }

    /** Ground enough for a body to stand on; void current and threshold blocks are no floor. */
    private static boolean standable(net.minecraft.world.level.BlockGetter level, BlockPos below) {
        var state = level.getBlockState(below);
        return state.isFaceSturdy(level, below, net.minecraft.core.Direction.UP)
            && !(state.getBlock() instanceof VoidCurrentBlock) && !(state.getBlock() instanceof com.pelnovex.binding.oldone.yog.ThresholdBlock);
    }

    /** Two empty blocks (no void current), with no floor needed. */
    public static final SpawnPlacementType IN_AIR = (level, pos, type) -> type != null
        && level.getWorldBorder().isWithinBounds(pos)
        && empty(level, pos, type) && empty(level, pos.above(), type);

    /**
     * Hourmantides: on realm ground with block light 7 or less, no gate near, fewer than two hourmantides
     * within 20 blocks and fewer than four kin within 40.
     */
    public static boolean hourmantis(EntityType<HourmantisEntity> type, ServerLevelAccessor level,
                                     MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // This runs before the wild test, so even non-wild spawns are refused on peaceful or where
        // Voidkin.allowedHere says no.
        if (!Voidkin.allowedHere(level, spawnType) || level.getDifficulty() == Difficulty.PEACEFUL) return false;
        // Spawn types that Voidkin.wild rejects are allowed here without the light, ground, gate
        // or crowding checks below.
        if (!Voidkin.wild(spawnType)) return true;
        var world = level.getLevel();
        // Only block light is tested, so sky light never blocks a spawn; a level of exactly 7 is
        // still allowed.
        if (level.getBrightness(LightLayer.BLOCK, pos) > 7) return false;
        if (!realmGround(world, pos)) return false;
        if (Voidkin.gateNear(world, Vec3.atBottomCenterOf(pos))) return false;
        if (count(world, HourmantisEntity.class, pos, 20) >= 2) return false;
        return countKin(world, pos, 40) < 4;
    }

    /** The realm's own ground: inside a spire, retina inside an eyeball, or grass, sand, snow or stone. */
    static boolean realmGround(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        // The same derived seed must feed both the spire and eyeball tests to match the generated
        // terrain.
        int seed = VoidTerrain.seed(level.getSeed());
        Vec3 at = Vec3.atBottomCenterOf(pos);
        // Inside a spire any floor counts, so this test comes before the block below is looked at.
        if (VoidTerrain.spireHolding(at, seed) != null) return true;
        var below = level.getBlockState(pos.below());
        // Retina counts only inside an eyeball, and a retina outside one is refused rather than
        // falling through to the stone and grass tests.
        if (below.is(EotBlocks.RETINA.get())) return VoidTerrain.eyeballHolding(at, seed) != null;
        return below.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
            || below.is(net.minecraft.world.level.block.Blocks.SAND)
            || below.is(net.minecraft.world.level.block.Blocks.SNOW_BLOCK)
            || below.is(net.minecraft.world.level.block.Blocks.STONE);
    }

    /**
     * Voidkites: from just inside the nearest spire's radius to 16 blocks beyond it, from 3 below its top
     * to 12 above, with no ground within 6 blocks below, no gate near and no other voidkite within 24.
     */
    public static boolean voidkite(EntityType<VoidkiteEntity> type, ServerLevelAccessor level,
                                   MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (!Voidkin.allowedHere(level, spawnType) || level.getDifficulty() == Difficulty.PEACEFUL) return false;
        if (!Voidkin.wild(spawnType)) return true;
        var world = level.getLevel();
        var spire = VoidTerrain.nearestSpire(pos.getX(), pos.getZ(), VoidTerrain.seed(world.getSeed()));
        // The two half-block offsets cancel, so this is the horizontal distance between block
        // columns. For example, pos (10, 0) against a spire centre (4, 8) gives sqrt(36 + 64) =
        // 10, which passes for r = 8 since the band is 7 to 24.
        double rim = Math.sqrt(Math.pow(pos.getX() + 0.5 - spire.cx() - 0.5, 2)
            + Math.pow(pos.getZ() + 0.5 - spire.cz() - 0.5, 2));
        // Both bounds are inclusive: the band runs from one block inside the spire radius to 16
        // beyond it.
        if (rim < spire.r() - 1 || rim > spire.r() + 16) return false;
        if (pos.getY() < spire.top() - 3 || pos.getY() > spire.top() + 12) return false;
        if (Voidkin.groundBelow(world, pos, 6) || Voidkin.gateNear(world, Vec3.atBottomCenterOf(pos))) return false;
        return count(world, VoidkiteEntity.class, pos, 24.0) == 0;
    }

    /**
     * Pendulums: within a spire, with block light 7 or less, no gate near and no other pendulum within
     * {@link #PENDULUM_APART}.
     */
    public static boolean pendulum(EntityType<PendulumEntity> type, ServerLevelAccessor level,
                                   MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (!Voidkin.allowedHere(level, spawnType) || level.getDifficulty() == Difficulty.PEACEFUL) return false;
        if (!Voidkin.wild(spawnType)) return true;
        var world = level.getLevel();
        if (level.getBrightness(LightLayer.BLOCK, pos) > 7) return false;
        if (summitAt(world, Vec3.atBottomCenterOf(pos)) == null) return false;
        if (Voidkin.gateNear(world, Vec3.atBottomCenterOf(pos))) return false;
        return count(world, PendulumEntity.class, pos, PENDULUM_APART) == 0;
    }

    /** The range within which no other pendulum may stand for one to spawn. */
    static final double PENDULUM_APART = 96.0;

    static int count(ServerLevel level, Class<? extends net.minecraft.world.entity.Entity> kind, BlockPos pos, double range) {
        // The reach is a box, not a sphere: a one-block box inflated by 24 is 49 blocks on a side,
        // so corner entities farther than the range still count.
        return level.getEntitiesOfClass(kind, new net.minecraft.world.phys.AABB(pos).inflate(range)).size();
    }

    /** Every kin body within the reach, of any kind. */
    static int countKin(ServerLevel level, BlockPos pos, double range) {
        // A null source excludes no entity, and Voidkin::ours alone decides what counts.
        return level.getEntities((net.minecraft.world.entity.Entity) null,
            new net.minecraft.world.phys.AABB(pos).inflate(range), Voidkin::ours).size();
    }

    /** Records one more spawn of its kind. */
    static synchronized void spawned(Kind kind) {
        // The first spawn of a kind stores 1, and later ones add to it.
        SPAWNED.merge(kind, 1, Integer::sum);
    }

    /** A copy of the counts, kind by kind. */
    static synchronized java.util.Map<Kind, Integer> census() {
        // The copy is taken under the lock, so later spawns do not change what a caller holds.
        return new java.util.EnumMap<>(SPAWNED);
    }

    /** Clears all counts. */
    static synchronized void resetCensus() {
        SPAWNED.clear();
    }

    /** The spire holding this point, if any. */
    @Nullable
    static VoidTerrain.Spire summitAt(ServerLevel level, Vec3 at) {
        return VoidTerrain.spireHolding(at, VoidTerrain.seed(level.getSeed()));
    }
}
