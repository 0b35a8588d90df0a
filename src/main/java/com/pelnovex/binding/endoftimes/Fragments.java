package com.pelnovex.binding.endoftimes;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Small ruined structures stamped onto the void terrain through {@link VoidTerrain.Setter}s.
 * <p>
 * Each plan is a stack of layers, each layer a list of rows; characters map to block states,
 * {@code .} is left untouched and {@code C} places a chest. Blocks above the ground layer are
 * randomly dropped or lifted per placement, so no two copies look quite the same.
 */
public final class Fragments {
    private Fragments() {}

    /**
     * layers[ly][row] is one row of one layer, with ly = 0 the ground layer and each character one
     * column along x. chestFacing is the facing a 'C' chest gets before the plan's rotation is
     * applied.
     */
    private record Plan(String[][] layers, Map<Character, BlockState> key, Direction chestFacing) {}

    /**
     * Must equal PLANS.length. Indices are reduced modulo COUNT, so a larger COUNT would index
     * past the array and a smaller one would leave the last plans unreachable.
     */
    public static final int COUNT = 8;

    private static BlockState stairs(BlockState stair, Direction facing, boolean top) {
        return stair.setValue(StairBlock.FACING, facing)
                .setValue(StairBlock.HALF, top ? Half.TOP : Half.BOTTOM);
    }

    /**
     * Layers run bottom to top, rows run along z and characters along x. Characters missing from a
     * plan's key place nothing. Width and depth for centring come from the ground layer only.
     */
    private static final Plan[] PLANS = {

            // 0 — broken watchtower: plank walls on a stripped-log corner, a glass pane,
            //     a lantern, a chest and a slab roof.
            new Plan(new String[][]{
                    {"LPPPP", "P..C.", "P....", "P..f.", "P...."},
                    {"LPGPP", "P....", "G....", "P....", "....."},
                    {"LPPP.", "P....", "P....", ".....", "....."},
                    {"sssss", "s....", "s....", "s....", "....."}},
                    Map.of('L', Blocks.STRIPPED_OAK_LOG.defaultBlockState(),
                            'P', Blocks.OAK_PLANKS.defaultBlockState(),
                            'G', Blocks.GLASS_PANE.defaultBlockState(),
                            'f', Blocks.LANTERN.defaultBlockState(),
                            's', Blocks.OAK_SLAB.defaultBlockState()),
                    Direction.SOUTH),

            // 1 — lantern post: a fence post topped with a lantern beside dirt paths through
            //     grass, with a dead bush.
            new Plan(new String[][]{
                    {"gdddg", "gdddg", "gdddg", "g.ddg", "gdd.."},
                    {"F....", ".....", "....b", ".....", "....."},
                    {"F....", ".....", ".....", ".....", "....."},
                    {"F....", ".....", ".....", ".....", "....."},
                    {"l....", ".....", ".....", ".....", "....."}},
                    Map.of('g', Blocks.GRASS_BLOCK.defaultBlockState(),
                            'd', Blocks.DIRT_PATH.defaultBlockState(),
                            'F', Blocks.OAK_FENCE.defaultBlockState(),
                            'l', Blocks.LANTERN.defaultBlockState(),
                            'b', Blocks.DEAD_BUSH.defaultBlockState()),
                    Direction.SOUTH),

            // 2 — lone oak: a single trunk with a leafy crown over grass, a dead bush and a
            //     wither rose.
            new Plan(new String[][]{
                    {".ggg.", "ggggg", "ggTgg", "ggggg", ".gg.."},
                    {".....", ".b...", "..T..", "...r.", "....."},
                    {".....", ".....", "..T..", ".....", "....."},
                    {".....", ".....", "..T..", ".....", "....."},
                    {".OOO.", "OO.OO", "O.TOO", "OOOO.", ".OO.."},
                    {".....", ".OOO.", ".OOO.", "..O..", "....."}},
                    Map.of('g', Blocks.GRASS_BLOCK.defaultBlockState(),
                            'T', Blocks.OAK_LOG.defaultBlockState(),
                            'O', Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true),
                            'b', Blocks.DEAD_BUSH.defaultBlockState(),
                            'r', Blocks.WITHER_ROSE.defaultBlockState()),
                    Direction.SOUTH),

            // 3 — ossuary: podzol and coarse dirt, mossy cobblestone walls capped with stone
            //     brick slabs, iron bars and a skeleton skull.
            new Plan(new String[][]{
                    {"ppppp", "pcpcp", "ppppp", "pcppp", "pp.pp"},
                    {"W.W.I", ".....", "W...I", ".k...", "....I"},
                    {"h.h..", ".....", "h....", ".....", "....."}},
                    Map.of('p', Blocks.PODZOL.defaultBlockState(),
                            'c', Blocks.COARSE_DIRT.defaultBlockState(),
                            'W', Blocks.MOSSY_COBBLESTONE_WALL.defaultBlockState(),
                            'I', Blocks.IRON_BARS.defaultBlockState(),
                            'h', Blocks.STONE_BRICK_SLAB.defaultBlockState(),
                            'k', Blocks.SKELETON_SKULL.defaultBlockState()
                                    .setValue(SkullBlock.ROTATION, 5)),
                    Direction.SOUTH),

            // 4 — ruined well: a cobblestone ring with a cauldron beside it, spruce posts and
            //     a partial slab roof.
            new Plan(new String[][]{
                    {"KKK.", "K.K.", "KKKu", "...."},
                    {"F.F.", "....", "F...", "...."},
                    {"F.F.", "....", "....", "...."},
                    {"ttt.", "t...", "....", "...."}},
                    Map.of('K', Blocks.COBBLESTONE.defaultBlockState(),
                            'F', Blocks.SPRUCE_FENCE.defaultBlockState(),
                            't', Blocks.SPRUCE_SLAB.defaultBlockState(),
                            'u', Blocks.CAULDRON.defaultBlockState()),
                    Direction.SOUTH),

            // 5 — market stall: fence posts holding a red and white wool awning over a barrel,
            //     a chest, a melon and a carved pumpkin.
            new Plan(new String[][]{
                    {"F.B.F", ".....", ".C.m.", "F.p.F"},
                    {"F...F", ".....", ".....", "F...F"},
                    {"F...F", ".....", ".....", "F...."},
                    {"RWRWR", "WRWRW", "RWR..", "W...."}},
                    Map.of('F', Blocks.OAK_FENCE.defaultBlockState(),
                            'B', Blocks.BARREL.defaultBlockState(),
                            'm', Blocks.MELON.defaultBlockState(),
                            'p', Blocks.CARVED_PUMPKIN.defaultBlockState(),
                            'R', Blocks.RED_WOOL.defaultBlockState(),
                            'W', Blocks.WHITE_WOOL.defaultBlockState()),
                    Direction.NORTH),

            // 6 — broken portal frame: an upright ring of obsidian and crying obsidian with
            //     pieces missing.
            new Plan(new String[][]{
                    {"OOOO", "...."},
                    {"Y..O", "...."},
                    {"O..Y", "...."},
                    {"Y...", "...."},
                    {"OO..", "...."}},
                    Map.of('O', Blocks.OBSIDIAN.defaultBlockState(),
                            'Y', Blocks.CRYING_OBSIDIAN.defaultBlockState()),
                    Direction.SOUTH),

            // 7 — collapsed library: bookshelf walls, a lectern, a chest and a stair chair with
            //     lit candles on it.
            new Plan(new String[][]{
                    {"SSSS", "S..n", "SaC.", "...."},
                    {"SSSS", "S...", "Se..", "...."},
                    {"SS.S", "....", "....", "...."}},
                    Map.of('S', Blocks.BOOKSHELF.defaultBlockState(),
                            'n', Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.FACING, Direction.WEST),
                            'a', stairs(Blocks.SPRUCE_STAIRS.defaultBlockState(), Direction.WEST, false),
                            'e', Blocks.CANDLE.defaultBlockState()
                                    .setValue(CandleBlock.CANDLES, 3)
                                    .setValue(CandleBlock.LIT, true)),
                    Direction.EAST),
    };

    /** Same placement, but centred on (x, z) rotated {@code turns}. */
    public static void placeCentred(VoidTerrain.Setter setter, int x, int y, int z, int index, int turns) {
        // floorMod keeps negative indices in range, e.g. -1 picks plan 7.
        Plan plan = PLANS[Math.floorMod(index, COUNT)];
        int w = plan.layers()[0][0].length();
        int d = plan.layers()[0].length;
        // Integer halves, so a 5-wide plan gives 2 and a 4-wide plan also gives 2. The centre of
        // an even plan therefore sits one cell past the middle.
        int hx = w / 2, hz = d / 2;
        // Shifts the corner so that the cell (hx, hz) ends up on (x, z) after place() rotates
        // about the corner. These cases must stay in step with the rotation switches in place().
        // Example: a 5x5 plan with turns 1 at (100, 200) gets its corner at (102, 198), and cell
        // (2, 2) maps to (102 - 2, 198 + 2) = (100, 200).
        int cx = switch (Math.floorMod(turns, 4)) {
            case 1 -> x + hz;
            case 2 -> x + hx;
            case 3 -> x - hz;
            default -> x - hx;
        };
        int cz = switch (Math.floorMod(turns, 4)) {
            case 1 -> z - hx;
            case 2 -> z + hz;
            case 3 -> z + hx;
            default -> z - hz;
        };
        place(setter, cx, y, cz, index, turns);
    }

    /** Places fragment {@code index} with its corner at (x, y, z), rotated by {@code turns} quarter turns. */
    public static void place(VoidTerrain.Setter setter, int x, int y, int z, int index, int turns) {
        Plan plan = PLANS[Math.floorMod(index, COUNT)];
        // Relies on Rotation's order NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90, so
        // turns -1 means a quarter turn counterclockwise.
        Rotation rotation = Rotation.values()[Math.floorMod(turns, 4)];
        // The seed holds only the corner and the index, not turns, so turning a fragment in place
        // keeps the same cells dropped and lifted. The int arithmetic may wrap for far
        // coordinates, which only alters the seed.
        int seed = x * 31 + z * 17 + index;
        for (int ly = 0; ly < plan.layers().length; ly++) {
            String[] rows = plan.layers()[ly];
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < rows[r].length(); c++) {
                    char ch = rows[r].charAt(c);
                    if (ch == '.') continue;
                    // The roll is keyed by the unrotated plan cell. The ground layer is never
                    // dropped or lifted. If rolls stay below 1, a lift is 1 or 2: a roll of 0.97
                    // gives 1 + 0.8 → 1 and 0.99 gives 1 + 1.6 → 2.
                    double roll = VoidTerrain.rnd(c, ly, r, seed);
                    // layers above the ground randomly lose blocks
                    if (ly > 0 && roll < 0.10) continue;
                    // and occasionally sit a block or two higher than drawn
                    int lift = (ly > 0 && roll > 0.95) ? 1 + (int) ((roll - 0.95) * 40) : 0;
                    int dx = c, dz = r;
                    // Rotates the cell offset about the corner cell. Offsets can turn negative, so
                    // a turned fragment extends to the other side of the corner; CLOCKWISE_90
                    // sends (dx, dz) to (-dz, dx).
                    int rx = switch (rotation) {
                        case CLOCKWISE_90 -> -dz;
                        case CLOCKWISE_180 -> -dx;
                        case COUNTERCLOCKWISE_90 -> dz;
                        default -> dx;
                    };
                    int rz = switch (rotation) {
                        case CLOCKWISE_90 -> dx;
                        case CLOCKWISE_180 -> -dz;
                        case COUNTERCLOCKWISE_90 -> -dx;
                        default -> dz;
                    };
                    // A chest can still be dropped by the roll above but is never lifted, and its
                    // facing turns with the plan.
                    if (ch == 'C') {
                        setter.chest(x + rx, y + ly, z + rz, rotation.rotate(plan.chestFacing()));
                        continue;
                    }
                    BlockState state = plan.key().get(ch);
                    // rotate() turns directional states such as stairs, lecterns and the skull so
                    // they keep their place in the turned plan. Lift applies here only.
                    if (state != null) setter.set(x + rx, y + ly + lift, z + rz, state.rotate(rotation));
                }
            }
        }
    }
}
