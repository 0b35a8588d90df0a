/*
 * Plans a ragged, roughly round patch of replacement blocks around a centre for one of four
 * invasion kinds, recording each choice in a Scar instead of writing the world. plan walks a
 * square of columns, keeps those inside the ring and a wobbled, dithered outline, finds each
 * column's ground with groundY and hands a Column record to the painter for the kind. Each painter
 * picks blocks by distance bands from the centre and by rolls derived from hash, so for the same
 * seed and world the choices repeat. Shared helpers place pillars at seeded points on a ring,
 * veins along value-noise zero lines, and lights on a seeded five-block grid.
 */
package com.pelnovex.binding.invasion;

import com.pelnovex.binding.endoftimes.EotBlocks;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class ScarPattern {
    private ScarPattern() {
    }

    /**
     * groundY scans from REACH_Y above its start height down to REACH_Y below, 19 levels in all.
     */
    private static final int REACH_Y = 9;
    /**
     * Lights land where both x and z, shifted by seed bits, are multiples of LIGHT_EVERY, so about
     * one column in 25 gets one.
     */
    private static final int LIGHT_EVERY = 5;
    private static final int LIGHT_LEVEL = 12;

    /**
     * Band radii are compared against the column's horizontal distance d from the centre; each
     * painter tests its bands from the inside out.
     */
    public static final float EYE_PIT = 3.3F;
    public static final float EYE_LIP = 4.6F;
    public static final float POOL = 3.4F;
    public static final float POOL_LIP = 5.0F;
    public static final float WOUND = 2.6F;
    public static final float CRATER = 4.6F;
    public static final float RIM = 6.6F;

    /**
     * The square of half-width max(from, to) covers the ring; d must fall in [from, to) and under
     * the jagged edge. With edge 10, the edge swings between about 7.1 and 12.9, since wobble
     * stays within ±0.21 and dither within ±0.8.
     */
    public static void plan(InvasionKind kind, Scar scar, ServerLevel level, BlockPos centre, int from, int to, float edge, long seed) {
        int r = Math.max(from, to);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d < from || d >= to) continue;

                int x = centre.getX() + dx;
                int z = centre.getZ() + dz;
                float angle = (float) Mth.atan2(dz, dx);
                // ragged outline: angular wobble plus per-column dither
                if (d > edgeAt(edge, angle, seed) + dither(x, z, seed)) continue;

                // Ground is searched around one block below the centre, so the patch follows
                // terrain within REACH_Y of that height.
                int gy = groundY(level, x, z, centre.getY() - 1);
                // Columns with a planned block within two levels of the ground are skipped, so
                // overlapping calls do not repaint them.
                if (gy == Integer.MIN_VALUE || planned(scar, x, gy, z)) continue;

                Column c = new Column(level, scar, x, gy, z, d, angle, hash(x, z, seed), seed, centre);

                switch (kind) {
                    case GATE -> gate(c);
                    case MIRE -> mire(c);
                    case VISCERA -> viscera(c);
                    case WHORL -> whorl(c);
                }
            }
        }
    }

    /**
     * Checks the Scar's plans, not the world, for five heights centred on the ground level.
     */
    private static boolean planned(Scar scar, int x, int gy, int z) {
        for (int dy = -2; dy <= 2; dy++) {
            if (scar.has(new BlockPos(x, gy + dy, z))) return true;
        }
        return false;
    }

    private static double edgeAt(float edge, float angle, long seed) {
        // Three sine harmonics give 3, 7 and 13 lobes; the first two are phase-shifted by 6-bit
        // slices of the seed, so each seed gets a different outline.
        double wobble = 0.1 * Math.sin(angle * 3.0 + (seed & 63))
                + 0.07 * Math.sin(angle * 7.0 + ((seed >> 6) & 63))
                + 0.04 * Math.sin(angle * 13.0);
        return edge * (1.0 + wobble);
    }

    private static double dither(int x, int z, long seed) {
        // Takes the low 10 bits of a second hash, with the seed altered so it differs from the
        // column hash, and maps 0..1023 onto -0.8..0.8.
        return ((hash(x, z, seed ^ 0x5DEECE66DL) & 1023) / 1023.0) * 1.6 - 0.8;
    }

    /**
     * Returns Integer.MIN_VALUE when the column is unloaded, when nothing but air, leaves or open
     * blocks lie in range, or when the first other block is not a ground block.
     */
    public static int groundY(ServerLevel level, int x, int z, int y0) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y0, z);
        if (!level.isLoaded(pos)) return Integer.MIN_VALUE;

        for (int y = y0 + REACH_Y; y >= y0 - REACH_Y; y--) {
            pos.setY(y);
            BlockState state = level.getBlockState(pos);

            if (state.isAir() || state.is(BlockTags.LEAVES) || Scar.open(state)) continue;
            return Scar.ground(state) ? y : Integer.MIN_VALUE;
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Per-column context passed to the painters; h is the column hash that every roll reads from.
     */
    private record Column(ServerLevel level, Scar scar, int x, int gy, int z, double d, float angle, long h, long seed, BlockPos centre) {

        BlockPos ground() {
            return new BlockPos(x, gy, z);
        }

        BlockPos at(int up) {
            return new BlockPos(x, gy + up, z);
        }

        // pseudo-random value in [0, 1] taken from a salted slice of the column hash
        float roll(int salt) {
            // The shift is salt*5 mod 40, so salt 3 reads bits 15 to 24. Salts eight apart read
            // the same bits, and nearby salts share some bits.
            return ((h >>> (salt * 5 % 40)) & 1023) / 1023.0F;
        }

        /**
         * Clears up to two open blocks above the ground and stops at the first air; blocks that
         * are neither air nor open are left alone.
         */
        void clearOver() {
            for (int up = 1; up <= 2; up++) {
                BlockState s = level.getBlockState(at(up));
                if (s.isAir()) break;
                if (Scar.open(s)) scar.plan(at(up), Blocks.AIR.defaultBlockState());
            }
        }

        void ground(BlockState state) {
            scar.plan(ground(), state);
        }

        /**
         * Tests the live world block, not the Scar, so only cells that are open right now are
         * replanned.
         */
        void over(int up, BlockState state) {
            BlockState now = level.getBlockState(at(up));
            if (Scar.open(now)) scar.replan(at(up), state);
        }

        /**
         * Replans from the ground level downward for depth levels, touching only ground blocks, so
         * stone or ore under the column survives.
         */
        void dig(int depth, BlockState fill) {
            for (int down = 0; down < depth; down++) {
                if (Scar.ground(level.getBlockState(at(-down)))) scar.replan(at(-down), fill);
            }
        }

        void light() {
            // The x and z offsets come from seed bits 0 to 2 and 3 to 5. lightGrid uses the same
            // test, so viscera glow lines up with these lights.
            if (Math.floorMod(x + (int) (seed & 7), LIGHT_EVERY) != 0
                    || Math.floorMod(z + (int) ((seed >> 3) & 7), LIGHT_EVERY) != 0) return;
            over(1, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, LIGHT_LEVEL));
        }
    }

    /**
     * Gate bands: a pit under 3.3, a sclera lip under 4.6, then void stone with veins, six
     * eye-topped pillars and grid lights.
     */
    private static void gate(Column c) {
        c.clearOver();

        if (c.d() < EYE_PIT) {
            c.dig(3, Blocks.AIR.defaultBlockState());
            // The first three levels become air, so the retina or optic nerve floor sits three
            // below the old ground.
            c.scar().replan(c.at(-3), c.roll(1) < 0.25F
                    ? EotBlocks.OPTIC_NERVE.get().defaultBlockState()
                    : EotBlocks.RETINA.get().defaultBlockState());
            return;
        }

        if (c.d() < EYE_LIP) {
            c.ground(c.roll(2) < 0.22F
                    ? EotBlocks.OPTIC_NERVE.get().defaultBlockState()
                    : EotBlocks.SCLERA.get().defaultBlockState());

            // A second sclera layer goes under the lip only where the world has ground there.
            if (Scar.ground(c.level().getBlockState(c.at(-1)))) {
                c.scar().plan(c.at(-1), EotBlocks.SCLERA.get().defaultBlockState());
            }
            return;
        }

        float vein = veins(c, 7, 0.16F);

        BlockState ground;
        if (vein > 0.80F) {
            ground = ModBlocks.VOID_GLASS.get().defaultBlockState();
        } else if (c.d() < EYE_LIP + 2.5 && c.roll(3) < 0.3F) {
            ground = (c.roll(6) < 0.6F ? EotBlocks.RETINA : EotBlocks.OPTIC_NERVE).get().defaultBlockState();
        } else {
            ground = EotBlocks.VOID_STONE.get().defaultBlockState();
        }
        c.ground(ground);

        if (pillarAt(c, 7.0, 12.5, 6)) {
            // The roll can reach exactly 1.0, so height runs 2 to 5 and reaches 6 only when the
            // sampled bits are all ones.
            int height = 2 + (int) (c.roll(4) * 4);
            for (int up = 1; up <= height; up++) {
                c.over(up, EotBlocks.VOID_STONE.get().defaultBlockState());
            }
            c.over(height + 1, ModBlocks.WATCHING_EYE.get().defaultBlockState());
            return;
        }

        c.light();
    }

    private static void mire(Column c) {
        c.clearOver();
        BlockState mire = ModBlocks.MIRE.get().defaultBlockState();

        if (c.d() < POOL) {
            // The pool's top three ground levels turn to mire before ichor is considered.
            c.dig(3, mire);

            int top = c.gy();
            // only pour ichor where the sides and floor can contain it
            if (holds(c, top) && under(c, top)) {
                // A second ichor level is added only within 2.2 blocks of the centre and only
                // where the level below is also enclosed.
                boolean deep = c.d() < 2.2F && holds(c, top - 1) && under(c, top - 1);
                c.scar().replan(c.at(0), ModBlocks.ICHOR.get().defaultBlockState());
                if (deep) c.scar().replan(c.at(-1), ModBlocks.ICHOR.get().defaultBlockState());
            }
            return;
        }

        if (c.d() < POOL_LIP) {
            c.ground(c.roll(1) < 0.35F ? ModBlocks.DEEPSTONE.get().defaultBlockState() : mire);

            if (c.roll(2) < 0.45F) c.over(1, veins(ModBlocks.DEEP_VEINS.get()));
            return;
        }

        // Vein values above 0.82 mark deepstone lines; 5% of other columns get bricks.
        float vein = veins(c, 6, 0.13F);
        if (vein > 0.82F) {
            c.ground(ModBlocks.DEEPSTONE.get().defaultBlockState());
        } else if (c.roll(3) < 0.05F) {
            c.ground(ModBlocks.DEEPSTONE_BRICKS.get().defaultBlockState());
        } else {
            c.ground(mire);
        }

        // Four pillars sit on a ring between 7.5 and 10.5, each an upright abyssal pillar topped
        // by a sigil lamp.
        if (pillarAt(c, 7.5, 10.5, 4)) {
            c.over(1, pillar(ModBlocks.ABYSSAL_PILLAR.get()));
            c.over(2, ModBlocks.SIGIL_LAMP.get().defaultBlockState());
            return;
        }

        // Roll 5 under 0.10 sprouts a tentacle; under 0.22, or on a strong vein, deep veins cover
        // the floor; otherwise the column may get a light.
        float r = c.roll(5);
        if (r < 0.10F) {
            c.over(1, ModBlocks.TENTACLE_SPROUT.get().defaultBlockState());
        } else if (r < 0.22F || vein > 0.70F) {
            c.over(1, veins(ModBlocks.DEEP_VEINS.get()));
        } else {
            c.light();
        }
    }

    /**
     * Requires all four horizontal neighbours to be loaded and ground or solid in the live world,
     * so ichor is only planned where walls hold it in.
     */
    private static boolean holds(Column c, int y) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos beside = new BlockPos(c.x() + dir.getStepX(), y, c.z() + dir.getStepZ());
            if (!c.level().isLoaded(beside)) return false;

            BlockState next = c.level().getBlockState(beside);
            if (!Scar.ground(next) && !next.isSolid()) return false;
        }
        return true;
    }

    private static boolean under(Column c, int y) {
        BlockState below = c.level().getBlockState(new BlockPos(c.x(), y - 1, c.z()));
        return Scar.ground(below) || below.isSolid();
    }

    /**
     * Viscera bands: a two-deep wound under 2.6, a gum ring with tooth spikes under 3.9, then
     * flesh crossed by six arteries.
     */
    private static void viscera(Column c) {
        c.clearOver();
        BlockState flesh = VisceraBlocks.FLESH.get().defaultBlockState();

        if (c.d() < WOUND) {
            c.dig(2, Blocks.AIR.defaultBlockState());
            // The wound floor is flesh with GLOW 6, two below the old ground, beneath two levels
            // of air.
            c.scar().replan(c.at(-2), flesh.setValue(VisceraBlocks.GLOW, 6));
            return;
        }

        if (c.d() < WOUND * 1.5F) {
            c.ground(VisceraBlocks.GUM.get().defaultBlockState());
            if (c.roll(1) < 0.55F) {
                c.over(1, VisceraBlocks.TOOTH_SPIKE.get().defaultBlockState()
                        .setValue(BlockStateProperties.FACING, Direction.UP));
            }
            return;
        }

        if (onArtery(c)) {
            c.ground(pillar(VisceraBlocks.ARTERY.get(), c.angle()));
            return;
        }

        // The roll splits as 10% fatty tissue, 7% sinew, 2% eye cluster and 81% flesh.
        float r = c.roll(3);
        BlockState ground;
        if (r < 0.10F) {
            ground = VisceraBlocks.FATTY_TISSUE.get().defaultBlockState();
        } else if (r < 0.17F) {
            ground = pillar(VisceraBlocks.SINEW_BLOCK.get(), c.angle());
        } else if (r < 0.19F) {
            ground = VisceraBlocks.EYE_CLUSTER.get().defaultBlockState();
        } else {
            ground = flesh;
        }

        // Only states that carry GLOW are brightened; grid columns get 12, like the lights placed
        // by the other kinds.
        if (ground.hasProperty(VisceraBlocks.GLOW) && lightGrid(c)) {
            ground = ground.setValue(VisceraBlocks.GLOW, 12);
        }
        c.ground(ground);

        if (pillarAt(c, 9.0, 15.0, 5)) {
            // Bone mass columns run 3 to 5 high, and 6 only on a maximal roll, each capped by an
            // upward tooth spike.
            int height = 3 + (int) (c.roll(4) * 3);
            for (int up = 1; up <= height; up++) {
                c.over(up, pillar(VisceraBlocks.BONE_MASS.get()));
            }
            c.over(height + 1, VisceraBlocks.TOOTH_SPIKE.get().defaultBlockState()
                    .setValue(BlockStateProperties.FACING, Direction.UP));
            return;
        }

        // Scattered spikes, about 3.5% of columns, appear only beyond 5 blocks so they stay clear
        // of the gum ring.
        if (c.roll(6) < 0.035F && c.d() > 5.0) {
            c.over(1, VisceraBlocks.TOOTH_SPIKE.get().defaultBlockState()
                    .setValue(BlockStateProperties.FACING, Direction.UP));
        }
    }

    // six bent radial spokes, each about a block wide
    private static boolean onArtery(Column c) {
        // Spoke k starts at k*60 degrees plus up to 0.8 radians from a 4-bit seed slice, bends
        // with distance, and the wrapped angle gap times d gives arc distance. At d = 10, a column
        // qualifies within 0.055 radians of the spoke.
        for (int k = 0; k < 6; k++) {
            float at = (float) (k * Math.PI / 3.0 + ((c.seed() >> (k * 4)) & 15) / 15.0 * 0.8);
            float bend = (float) (0.22 * Math.sin(c.d() * 0.35 + k * 1.7));
            float diff = Mth.wrapDegrees((c.angle() - at - bend) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
            if (Math.abs(diff) * c.d() < 0.55) return true;
        }
        return false;
    }

    /**
     * Whorl bands: a crater under 4.6, two deep within 2.2, then a pale rim to 6.6, then pale
     * ground with starglass veins, crystals, candles and lights.
     */
    private static void whorl(Column c) {
        c.clearOver();
        // Mod blocks are looked up by id and fall back to vanilla calcite and froglight when
        // absent.
        BlockState pale = byId("binding:whorlstone", Blocks.CALCITE);
        BlockState starglass = byId("binding:starglass", Blocks.PEARLESCENT_FROGLIGHT);

        if (c.d() < CRATER) {
            int depth = c.d() < 2.2 ? 2 : 1;
            c.dig(depth, Blocks.AIR.defaultBlockState());

            // 18% of the crater floor is starglass; roll 2 splits the rest evenly between smooth
            // basalt and blackstone.
            BlockState floor = c.roll(1) < 0.18F ? starglass
                    : c.roll(2) < 0.5F ? Blocks.SMOOTH_BASALT.defaultBlockState()
                            : Blocks.BLACKSTONE.defaultBlockState();
            c.scar().replan(c.at(-depth), floor);
            return;
        }

        if (c.d() < RIM) {
            c.ground(c.roll(2) < 0.3F ? Blocks.TUFF.defaultBlockState() : pale);

            // The inner part of the rim, inside 6.0, may get a raised pale block; otherwise 20% of
            // rolls give an amethyst cluster.
            if (c.roll(3) < 0.5F && c.d() < RIM - 0.6) {
                c.over(1, pale);
            } else if (c.roll(4) < 0.2F) {
                c.over(1, Blocks.AMETHYST_CLUSTER.defaultBlockState());
            }
            return;
        }

        float vein = veins(c, 5, 0.18F);
        BlockState ground;
        if (vein > 0.86F) {
            ground = starglass;
        } else if (c.roll(3) < 0.25F) {
            ground = Blocks.POLISHED_DIORITE.defaultBlockState();
        } else {
            ground = pale;
        }
        c.ground(ground);

        float r = c.roll(5);
        if (r < 0.05F) {
            c.over(1, Blocks.AMETHYST_CLUSTER.defaultBlockState());
        } else if (r < 0.075F && c.d() < 11.0) {
            c.over(1, Blocks.WHITE_CANDLE.defaultBlockState()
                    .setValue(CandleBlock.CANDLES, 1 + (int) (c.roll(6) * 3))
                    .setValue(CandleBlock.LIT, true));
        } else {
            c.light();
        }
    }

    // true when this column is one of n seeded points on a ring between rFrom and rTo
    private static boolean pillarAt(Column c, double rFrom, double rTo, int n) {
        // Point k takes its slot angle plus up to 0.6 radians from a 3-bit seed slice and a radius
        // from a 4-bit slice. With a slice of 15 on a 7 to 12.5 ring the radius is 12.5. Because
        // the seed is shared by the whole patch, each point matches one rounded column.
        for (int k = 0; k < n; k++) {
            double a = k * Math.PI * 2.0 / n + ((c.seed() >> (k * 3)) & 7) / 7.0 * 0.6;
            double rr = rFrom + ((c.seed() >> (k * 5 + 2)) & 15) / 15.0 * (rTo - rFrom);
            int px = c.centre().getX() + (int) Math.round(Math.cos(a) * rr);
            int pz = c.centre().getZ() + (int) Math.round(Math.sin(a) * rr);
            if (px == c.x() && pz == c.z()) return true;
        }
        return false;
    }

    private static boolean lightGrid(Column c) {
        return Math.floorMod(c.x() + (int) (c.seed() & 7), LIGHT_EVERY) == 0
                && Math.floorMod(c.z() + (int) ((c.seed() >> 3) & 7), LIGHT_EVERY) == 0;
    }

    // 1 on the zero line of the value noise, falling to 0 at the given width
    private static float veins(Column c, int scale, float width) {
        // With width 0.16 the value is 1 at noise 0 and 0 once |noise| reaches 0.16; a threshold
        // of 0.80 keeps only |noise| under 0.032.
        double n = noise(c.x() / (double) scale, c.z() / (double) scale, c.seed());
        return (float) Mth.clamp(1.0 - Math.abs(n) / width, 0.0, 1.0);
    }

    /**
     * Value noise: smoothstep-eased bilinear blend of seeded corner values at the four surrounding
     * integer cells, giving results in [-1, 1].
     */
    private static double noise(double x, double z, long seed) {
        int x0 = Mth.floor(x);
        int z0 = Mth.floor(z);
        double fx = x - x0;
        double fz = z - z0;

        double sx = fx * fx * (3 - 2 * fx);
        double sz = fz * fz * (3 - 2 * fz);

        double a = rnd(x0, z0, seed);
        double b = rnd(x0 + 1, z0, seed);
        double c = rnd(x0, z0 + 1, seed);
        double d = rnd(x0 + 1, z0 + 1, seed);

        return Mth.lerp(sz, Mth.lerp(sx, a, b), Mth.lerp(sx, c, d));
    }

    private static double rnd(int x, int z, long seed) {
        // Maps the low 16 bits from 0..65535 onto -1..1.
        return (hash(x, z, seed) & 0xFFFF) / 32767.5 - 1.0;
    }

    static long hash(int x, int z, long seed) {
        // x and z are widened to long before multiplying, then xor-shift and multiply rounds
        // spread every input bit across the result.
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        return h ^ h >>> 31;
    }

    private static BlockState pillar(Block block) {
        BlockState state = block.defaultBlockState();
        return state.hasProperty(RotatedPillarBlock.AXIS)
                ? state.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y) : state;
    }

    /**
     * Lays the pillar axis along whichever horizontal axis the column's angle is closer to, so
     * angle 0 gives X and pi/2 gives Z and the blocks run along the radius.
     */
    private static BlockState pillar(Block block, float angle) {
        BlockState state = block.defaultBlockState();
        if (!state.hasProperty(RotatedPillarBlock.AXIS)) return state;

        double ca = Math.abs(Math.cos(angle));
        double sa = Math.abs(Math.sin(angle));
        return state.setValue(RotatedPillarBlock.AXIS, ca > sa ? Direction.Axis.X : Direction.Axis.Z);
    }

    private static BlockState veins(Block block) {
        BlockState state = block.defaultBlockState();
        // Sets the down face so the multiface veins rest on the floor below them.
        return state.hasProperty(MultifaceBlock.getFaceProperty(Direction.DOWN))
                ? state.setValue(MultifaceBlock.getFaceProperty(Direction.DOWN), true) : state;
    }

    static BlockState byId(String id, Block fallback) {
        // tryParse returns null for a malformed id, and a well-formed but unregistered id also
        // falls back.
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key != null && BuiltInRegistries.BLOCK.containsKey(key)) {
            return BuiltInRegistries.BLOCK.get(key).defaultBlockState();
        }
        return fallback.defaultBlockState();
    }
}
