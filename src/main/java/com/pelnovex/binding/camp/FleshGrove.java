/*
 * Builds the flesh-wed cult's camp. find scores candidate centres by sampling ground heights and
 * rejects wet or uneven ones; force supplies a fallback centre at the median height of a disc.
 * build then reshapes terrain around the chosen floor and places every feature in floor-local
 * coordinates through the shared CampBuilder and its random source, so the sequence of random
 * draws determines the layout. earthworks must run before trodden, because trodden reads the
 * surface it flattened. The tent, rack and gallows helpers clear their own footprints, and leaf
 * pruning runs last over a box around the whole camp.
 */
package com.pelnovex.binding.camp;

import com.pelnovex.binding.binding.Binding;
import com.pelnovex.binding.binding.Bindings;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.InstrumentItem;
import net.minecraft.world.item.Instruments;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Flesh-wed camp: a trodden clearing with a caged captive behind the altar, bone totems, hide
 * tents, a drying rack and a meat gallows.
 */
final class FleshGrove extends CampDesign
{
    /**
     * Single shared instance; the class keeps no per-camp state, so one object serves every
     * placement.
     */
    static final FleshGrove INSTANCE = new FleshGrove();
    /**
     * Radius of the fully levelled disc in earthworks.
     */
    private static final int LEVEL = 11;
    /**
     * Outer distance of the blend band in earthworks; (BLEND - LEVEL) = 4 is the divisor that
     * turns distance past the flat disc into the blend fraction.
     */
    private static final int BLEND = 15;
    /**
     * Radius of the inner zone used by both find and force: find allows a deviation of at most 4
     * inside it, and force takes its median height from it.
     */
    private static final int CLEARING = 10;
    private static final int CAGE = -6;

    private FleshGrove()
    {
        super(Cult.FLESH_WED);
    }

    @Override
    Binding[] rings()
    {
        // A new array on every call, so a caller can alter the result without affecting later
        // calls.
        return new Binding[] {
            Bindings.FRAILTY, Bindings.WITHERING_HEX, Bindings.GLASS_BONES,
            Bindings.FAMINE, Bindings.VENOM
        };
    }

    @Override
    int radius()
    {
        return 13;
    }

    @Override
    @Nullable
    Placement find(CampGround terrain, int cx, int cz, RandomSource random)
    {
        // Sample a grid of candidate centres; reject wet sites and score the rest by flatness.
        final int[] h = new int[300];
        Placement best = null;
        double bestScore = Double.MAX_VALUE;
        // 11 x 11 = 121 candidate centres, spaced two blocks apart within 10 of (cx, cz).
        for (int dx = -10; dx <= 10; dx += 2)
        {
            for (int dz = -10; dz <= 10; dz += 2)
            {
                final int x = cx + dx;
                final int z = cz + dz;
                int n = 0;
                boolean wet = false;
                // The !wet test ends the outer loop once the inner loop breaks on water, so a
                // single wet sample discards the candidate.
                for (int xx = -14; xx <= 14 && !wet; xx += 2)
                {
                    for (int zz = -14; zz <= 14; zz += 2)
                    {
                        // Only samples inside a radius-14 disc (196 = 14 squared) that fall within
                        // the loaded terrain are counted.
                        if (xx * xx + zz * zz > 196 || !terrain.contains(x + xx, z + zz))
                        {
                            continue;
                        }
                        if (terrain.water(x + xx, z + zz) > 0)
                        {
                            wet = true;
                            break;
                        }
                        h[n++] = terrain.ground(x + xx, z + zz);
                    }
                }
                // Fewer than 30 samples means too much of the disc lies outside the terrain for
                // the median to be meaningful.
                if (wet || n < 30)
                {
                    continue;
                }
                // The median is used as the floor height, so a few spikes or pits do not pull it
                // the way a mean would.
                final int fy = median(h, n);
                int hugeIn = 0;
                int hugeOut = 0;
                double diff = 0.0D;
                for (int xx = -14; xx <= 14; xx += 2)
                {
                    for (int zz = -14; zz <= 14; zz += 2)
                    {
                        final int d2 = xx * xx + zz * zz;
                        if (d2 > 196 || !terrain.contains(x + xx, z + zz))
                        {
                            continue;
                        }
                        final int g = Math.abs(terrain.ground(x + xx, z + zz) - fy);
                        diff += g;
                        // Points within the clearing radius (d2 <= 100) are held to a tighter
                        // limit than the outer ring.
                        if (d2 <= CLEARING * CLEARING)
                        {
                            hugeIn = Math.max(hugeIn, g);
                        }
                        else
                        {
                            hugeOut = Math.max(hugeOut, g);
                        }
                    }
                }
                if (hugeIn > 4 || hugeOut > 6)
                {
                    continue;
                }
                // Mean absolute deviation plus a small penalty for the worst inner deviation; for
                // example, diff 120 over n = 100 with hugeIn 2 scores 1.2 + 0.5 = 1.7.
                final double score = diff / n + 0.25D * hugeIn;
                // The comparison is strict, so on a tie the candidate found earlier wins.
                if (score < bestScore)
                {
                    bestScore = score;
                    // A random facing is drawn only when a new best is found, so how many draws
                    // find takes depends on the terrain.
                    best = new Placement(new BlockPos(x, fy, z),
                        facing(Direction.Plane.HORIZONTAL.getRandomDirection(random)), 0);
                }
            }
        }
        return best;
    }

    @Override
    Placement force(CampGround terrain, int cx, int cz, Direction facing, RandomSource random)
    {
        final int r = CLEARING;
        // Sized for the full 21 x 21 square, which always covers the disc samples.
        final int[] h = new int[(2 * r + 1) * (2 * r + 1)];
        int n = 0;
        for (int dx = -r; dx <= r; dx++)
        {
            for (int dz = -r; dz <= r; dz++)
            {
                if (dx * dx + dz * dz <= r * r && terrain.contains(cx + dx, cz + dz))
                {
                    h[n++] = terrain.ground(cx + dx, cz + dz);
                }
            }
        }
        // If no disc point lies inside the terrain, n stays 0 and the ground at the centre column
        // is used instead.
        return new Placement(new BlockPos(cx, n > 0 ? median(h, n) : terrain.ground(cx, cz), cz),
            facing(facing), 0);
    }

    @Override
    void build(CampGround terrain, CampBuilder b, Placement p)
    {
        final RandomSource random = b.random;
        final BlockPos floor = p.floor();

        // Must come first: trodden skips air and fluid at floor level, so the ground has to be
        // shaped and cleared before it is read.
        earthworks(terrain, floor);
        trodden(b);

        // Altar at (0, 1, 0) in floor-local coords; the cage stands behind it.
        final BlockPos altar = b.pos(0, 1, 0);
        cage(b, altar);

        totems(b);
        boneFence(b);

        // Tents on either flank; the west one always holds the chest.
        tent(terrain, b, -9, 1, Direction.WEST, true);
        // The east tent gets a chest only half the time and otherwise a barrel.
        tent(terrain, b, 9, -1, Direction.EAST, random.nextFloat() < 0.5F);

        // Hide rack and meat gallows on the south side.
        rack(terrain, b, -5, 8);
        gallows(terrain, b, 5, 8);

        campfire(b, 7, -5);

        // Acolytes on a random subset of the posts, turned according to their position.
        altar(b, 0, 1, 0, Direction.SOUTH, 0, 2, -6);
        // Two to four acolytes drawn from the four stands below.
        final int acolytes = 2 + random.nextInt(3);
        final double[][] standsAround = {
            {-6.5D, 1.0D, 1.5D}, {6.5D, 1.0D, -2.5D},
            {5.5D, 1.0D, -6.5D}, {-4.5D, 1.0D, 5.5D}
        };
        for (int i : pick(random, standsAround.length, acolytes))
        {
            final double[] s = standsAround[i];
            // atan2(x, -z) gives the yaw from each stand's offset; for example, (-6.5, 1.5) gives
            // about -103 degrees.
            final float yaw = (float) Math.toDegrees(Math.atan2(s[0], -s[2]));
            acolyte(b, s[0], s[1], s[2], yaw, altar);
        }

        // Pruning spans 24 blocks horizontally, from 3 below the floor to 36 above it, which is
        // wider than the 15.5-block earthworks footprint.
        terrain.pruneLeaves(new BoundingBox(floor.getX() - 24, floor.getY() - 3,
            floor.getZ() - 24, floor.getX() + 24, floor.getY() + 36, floor.getZ() + 24));
    }

    private static void earthworks(CampGround terrain, BlockPos floor)
    {
        // Footprint up to 15.5; flat out to 11.5, then eased back towards the natural ground.
        final int px = floor.getX();
        final int py = floor.getY();
        final int pz = floor.getZ();
        for (int dx = -15; dx <= 15; dx++)
        {
            for (int dz = -15; dz <= 15; dz++)
            {
                final double d = Math.sqrt(dx * dx + dz * dz);
                final int x = px + dx;
                final int z = pz + dz;
                if (d > 15.5D || !terrain.contains(x, z))
                {
                    continue;
                }
                // Columns out to 11.5 are set to the floor height; beyond that the blend fraction
                // is (d - 11.5) / 4, for example 0.5 at d = 13.5 and 1.0 at the 15.5 edge.
                if (d <= LEVEL + 0.5D)
                {
                    terrain.shape(x, z, py);
                }
                else
                {
                    // The target is the floor height plus the scaled difference to the natural
                    // ground, rounded to a whole block.
                    final int target = py + (int) Math.round(
                        (terrain.ground(x, z) - py) * CampGround.smooth((d - LEVEL - 0.5D) / (BLEND - LEVEL)));
                    terrain.shape(x, z, target);
                }
                // Clearing stops at 10.5, so the outer blended band is reshaped but not cleared.
                if (d <= LEVEL - 0.5D)
                {
                    terrain.clear(x, z);
                }
            }
        }
    }

    private static void trodden(CampBuilder b)
    {
        final RandomSource random = b.random;
        final BlockState packed = Blocks.PACKED_MUD.defaultBlockState();
        final BlockState dirt = Blocks.DIRT_PATH.defaultBlockState();
        final BlockState soul = Blocks.SOUL_SOIL.defaultBlockState();
        // Wide and blotchy trampled ground: a packed centre with irregular patches of path
        // creeping outwards.
        final double ox = random.nextDouble() * 10.0D;
        for (int dx = -10; dx <= 10; dx++)
        {
            for (int dz = -10; dz <= 10; dz++)
            {
                // Up to 1.5 of random jitter on the distance makes the edge of the trampled area
                // ragged rather than circular.
                final double d = Math.sqrt(dx * dx + dz * dz) + random.nextDouble() * 1.5D;
                if (d > 10.5D)
                {
                    continue;
                }
                final BlockState ground = b.get(dx, 0, dz);
                if (ground.isAir() || !ground.getFluidState().isEmpty())
                {
                    continue;
                }
                // The (d - 6) * 0.10 term tilts the outskirts towards path and the centre towards
                // mud or soul soil: +0.4 at d = 10 and -0.4 at d = 2. Thresholds are above 0.15
                // for dirt path, above -0.45 for packed mud, and soul soil below that.
                final double v = patches(dx, dz, ox) + (random.nextDouble() - 0.5D) * 0.45D + (d - 6.0D) * 0.10D;
                b.set(dx, 0, dz, v > 0.15D ? dirt : v > -0.45D ? packed : soul);
            }
        }
        // Packed heart.
        for (int dx = -3; dx <= 3; dx++)
        {
            for (int dz = -3; dz <= 3; dz++)
            {
                // A squared distance of 10 or less is roughly radius 3.2. This pass overwrites the
                // first and only picks packed mud or soul soil, so no path appears here.
                if (dx * dx + dz * dz <= 10)
                {
                    b.set(dx, 0, dz, patches(dx, dz, ox) + (random.nextDouble() - 0.5D) * 0.45D > -0.2D ? packed : soul);
                }
            }
        }
        // Scattered flesh and nether wart blocks around the centre, kept off the cage floor.
        for (int i = 0; i < 6; i++)
        {
            final double a = random.nextDouble() * Math.PI * 2.0D;
            // Lands in a ring of radius 3.8 to 6.3 around the centre.
            final double r = 3.8D + random.nextDouble() * 2.5D;
            final int x = (int) Math.round(Math.sin(a) * r);
            final int z = (int) Math.round(Math.cos(a) * r);
            // The cage floor spans x -1..1 and z -7..-5, so blocks landing there are skipped. They
            // are not retried, so up to six are placed.
            if (z < -4 && Math.abs(x) <= 2)
            {
                continue;
            }
            // The first four draws place flesh and the last two place nether wart.
            b.set(x, 0, z, (i < 4 ? VisceraBlocks.FLESH.get() : Blocks.NETHER_WART_BLOCK).defaultBlockState());
        }
    }

    private static void cage(CampBuilder b, BlockPos altar)
    {
        // A 3x3 iron-barred cage behind the altar with a slab roof, holding a captive villager
        // in its middle.
        for (int x = -1; x <= 1; x++)
        {
            for (int z = -7; z <= -5; z++)
            {
                b.set(x, 0, z, Blocks.PACKED_MUD.defaultBlockState());
                // This is the middle column of the cage. It is left as air so the villager has
                // room to stand.
                final boolean middle = x == 0 && z == -6;
                for (int y = 1; y <= 2; y++)
                {
                    // Air is set explicitly so that whatever occupied the middle column is
                    // removed.
                    b.set(x, y, z, middle ? Blocks.AIR.defaultBlockState() : Blocks.IRON_BARS.defaultBlockState());
                }
                b.set(x, 3, z, Blocks.SPRUCE_SLAB.defaultBlockState()
                    .setValue(SlabBlock.TYPE, SlabType.BOTTOM));
            }
        }
        // Replaces the slab at the roof centre with a full block, so the chain above stands on a
        // full block.
        b.set(0, 3, -6, Blocks.SPRUCE_PLANKS.defaultBlockState());
        // A chain standing on top of the roof.
        b.set(0, 4, -6, Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y));
        // (0.5, -5.5) is the centre of block (0, -6), the open middle column of the cage.
        b.spawn(EntityType.VILLAGER, 0.5D, 1.0D, -5.5D, 0.0F, v ->
        {
            final VillagerProfession[] trades = {
                VillagerProfession.FARMER, VillagerProfession.SHEPHERD, VillagerProfession.FISHERMAN,
                VillagerProfession.NONE, VillagerProfession.NITWIT, VillagerProfession.LEATHERWORKER
            };
            v.setVillagerData(v.getVillagerData()
                .setType(VillagerType.byBiome(b.level.getBiome(b.pos(0, 1, -6))))
                .setProfession(trades[b.random.nextInt(trades.length)]));
            // The captive is tied to the altar position passed in from build.
            CampEvents.makeCaptive(v, altar);
        });
    }

    private static void totems(CampBuilder b)
    {
        // Bone towers: a column topped by a skull, crossing bone blocks with skulls or candles on
        // the arms, and sometimes an item frame holding a ponder goat horn.
        final RandomSource random = b.random;
        final BlockState vertical = Blocks.BONE_BLOCK.defaultBlockState()
            .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        final BlockState horizontal = Blocks.BONE_BLOCK.defaultBlockState()
            .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        // One tower near each corner of the clearing.
        final int[][] towers = {{-7, -7}, {7, -7}, {-8, 5}, {8, 5}};
        for (int[] t : towers)
        {
            // The column is 3 or 4 blocks tall, and the skull and arms are placed relative to that
            // height.
            final int height = 3 + random.nextInt(2);
            for (int y = 1; y <= height; y++)
            {
                b.set(t[0], y, t[1], vertical);
            }
            // Skull rotation is counted in 16 steps of 22.5 degrees, facing along the same
            // atan2(x, -z) bearing; for example, tower (-7, -7) gives -45 / 22.5 = -2 and (8, 5)
            // gives about 122 / 22.5, which rounds to 5.
            final int yaw = Math.round((float) (Math.toDegrees(Math.atan2(t[0], -t[1])) / 22.5D));
            b.skull(t[0], height + 1, t[1], Blocks.SKELETON_SKULL, yaw);
            for (int side = -1; side <= 1; side += 2)
            {
                // The crossbar sits one block below the top, and whatever is set on each arm goes
                // at the top height.
                b.set(t[0] + side, height - 1, t[1], horizontal);
                if (random.nextFloat() < 0.75F)
                {
                    // A 75% chance of a skull with its rotation jittered by one step either way;
                    // otherwise one or two red candles.
                    b.skull(t[0] + side, height, t[1], Blocks.SKELETON_SKULL, yaw + random.nextInt(3) - 1);
                }
                else
                {
                    b.candles(t[0] + side, height, t[1], Blocks.RED_CANDLE, 1 + random.nextInt(2));
                }
            }
            // Towers with negative z hang their frame on the south face and the others on the
            // north, so frames face the camp's z-centre.
            final Direction front = t[1] < 0 ? Direction.SOUTH : Direction.NORTH;
            if (random.nextBoolean())
            {
                final ItemStack horn = InstrumentItem.create(Items.GOAT_HORN,
                    BuiltInRegistries.INSTRUMENT.getHolderOrThrow(Instruments.PONDER_GOAT_HORN));
                b.itemFrame(t[0], height - 2, t[1] + front.getStepZ(), front, horn, true);
            }
            // Candles at the foot of the tower, on its inner side.
            b.candles(t[0] + (t[0] < 0 ? 1 : -1), 1, t[1],
                random.nextBoolean() ? Blocks.RED_CANDLE : Blocks.BROWN_CANDLE, 1 + random.nextInt(3));
        }
    }

    private static void boneFence(CampBuilder b)
    {
        // A ragged fence along the back edge, with skulls on some of the bone posts.
        final RandomSource random = b.random;
        final int z = -10;
        for (int x = -5; x <= 5; x++)
        {
            if (random.nextFloat() < 0.18F)
            {
                // Each column has an independent 18% chance of staying empty, and a gap also drops
                // any skull there.
                continue; // ragged gaps
            }
            // floorMod keeps negative x correct, so the posts are at x = -3, 0 and 3.
            final boolean post = Math.floorMod(x, 3) == 0;
            b.set(x, 1, z, post ? Blocks.BONE_BLOCK.defaultBlockState() : Blocks.BIRCH_FENCE.defaultBlockState());
            if (post && random.nextFloat() < 0.6F)
            {
                // Rotation 8 of 16 with one step of jitter either way; 60% of the posts that are
                // placed get a skull.
                b.skull(x, 2, z, Blocks.SKELETON_SKULL, 8 + random.nextInt(3) - 1);
            }
        }
    }

    private static void tent(CampGround terrain, CampBuilder camp, int x, int z, Direction outward, boolean chestInside)
    {
        // Hide shell over f 0..4 with its ridge at y=3, closed at the back (f=4).
        final CampBuilder b = camp.part(x, 0, z, outward);
        // Level and clear the footprint with a one-block margin.
        for (int dx = -3; dx <= 3; dx++)
        {
            for (int dz = -1; dz <= 5; dz++)
            {
                final BlockPos pos = b.pos(dx, 0, dz);
                terrain.shape(pos.getX(), pos.getZ(), pos.getY());
                terrain.clear(pos.getX(), pos.getZ());
            }
        }
        final RandomSource random = camp.random;
        // Brown wool appears twice, so it is drawn with probability 2/6 and the others with 1/6
        // each.
        final Block[] fur = {Blocks.BROWN_WOOL, Blocks.BROWN_WOOL, Blocks.WHITE_WOOL, Blocks.LIGHT_GRAY_WOOL, Blocks.PINK_WOOL, Blocks.BROWN_TERRACOTTA};
        for (int dz = 0; dz <= 4; dz++)
        {
            // Each slice of the A-frame has walls at dx ±2 on y1 and ±1 on y2, with the ridge at
            // dx 0 on y3.
            b.set(-2, 1, dz, fur(random, fur));
            b.set(2, 1, dz, fur(random, fur));
            b.set(-1, 2, dz, fur(random, fur));
            b.set(1, 2, dz, fur(random, fur));
            b.set(0, 3, dz, fur(random, fur));
            final boolean edge = dz == 4;
            for (int dx = -1; dx <= 1; dx++)
            {
                // The inside of the shell is hollowed to air except the back slice (dz = 4), which
                // is filled to close the tent.
                b.set(dx, 1, dz, edge ? fur(random, fur) : Blocks.AIR.defaultBlockState());
            }
            b.set(0, 2, dz, edge ? fur(random, fur) : Blocks.AIR.defaultBlockState());
        }
        // Gable-end struts.
        b.set(0, 3, -1, Blocks.DARK_OAK_FENCE.defaultBlockState());
        b.set(0, 3, 5, Blocks.DARK_OAK_FENCE.defaultBlockState());
        // Bedroll carpets and either a loot chest or a barrel.
        b.set(-1, 1, 2, Blocks.BROWN_CARPET.defaultBlockState());
        b.set(-1, 1, 3, Blocks.BROWN_CARPET.defaultBlockState());
        b.set(0, 1, 3, Blocks.WHITE_CARPET.defaultBlockState());
        if (chestInside)
        {
            // The chest is in the tent's frame, so its NORTH is taken relative to the tent's
            // outward direction.
            b.chest(1, 1, 3, Direction.NORTH, loot("chests/camp_flesh_wed"), false);
        }
        else
        {
            b.set(1, 1, 3, Blocks.BARREL.defaultBlockState());
        }
        // Doorlight.
        b.set(-2, 1, -1, Blocks.DARK_OAK_FENCE.defaultBlockState());
        // A standing lantern on a fence post beside the entrance, outside the shell.
        b.set(-2, 2, -1, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, Boolean.FALSE));
    }

    private static BlockState fur(RandomSource random, Block[] fur)
    {
        // A uniform draw, so repeated entries in the array weight the choice.
        return fur[random.nextInt(fur.length)].defaultBlockState();
    }

    private static void rack(CampGround terrain, CampBuilder camp, int x, int z)
    {
        // Two log posts joined by a fence bar, with hide banners hung on its north side.
        final CampBuilder b = camp.part(x, 0, z, Direction.SOUTH);
        // Only cleared, not reshaped, so the rack stands on whatever ground earthworks left.
        for (int dx = -3; dx <= 3; dx++)
        {
            for (int dz = -1; dz <= 2; dz++)
            {
                final BlockPos pos = b.pos(dx, 0, dz);
                terrain.clear(pos.getX(), pos.getZ());
            }
        }
        // Posts at dx -2 and 2 only (steps of 4), and the fence bar spans the gap between them at
        // the top.
        for (int dx = -2; dx <= 2; dx += 4)
        {
            for (int y = 1; y <= 3; y++)
            {
                b.set(dx, y, 0, Blocks.SPRUCE_LOG.defaultBlockState());
            }
        }
        for (int dx = -1; dx <= 1; dx++)
        {
            b.set(dx, 3, 0, Blocks.SPRUCE_FENCE.defaultBlockState());
        }
        // Banners hang at dz -1 on the bar's north side, level with the bar.
        b.wallBanner(-1, 3, -1, Direction.NORTH, DyeColor.BROWN,
            BannerPatterns.RHOMBUS_MIDDLE, DyeColor.WHITE, BannerPatterns.CURLY_BORDER,
            DyeColor.BROWN, BannerPatterns.BORDER, DyeColor.BLACK);
        b.wallBanner(0, 3, -1, Direction.NORTH, DyeColor.WHITE,
            BannerPatterns.GRADIENT, DyeColor.PINK, BannerPatterns.CURLY_BORDER,
            DyeColor.BROWN, BannerPatterns.STRAIGHT_CROSS, DyeColor.RED);
        // The third banner appears half the time.
        if (camp.random.nextBoolean())
        {
            b.wallBanner(1, 3, -1, Direction.NORTH, DyeColor.PINK, BannerPatterns.GRADIENT_UP,
                DyeColor.RED, BannerPatterns.CURLY_BORDER, DyeColor.WHITE);
        }
    }

    private static void gallows(CampGround terrain, CampBuilder camp, int x, int z)
    {
        // Two posts under a beam, chains hanging below it, and meat in item frames.
        final CampBuilder b = camp.part(x, 0, z, Direction.SOUTH);
        // Same clearing footprint as the rack.
        for (int dx = -3; dx <= 3; dx++)
        {
            for (int dz = -1; dz <= 2; dz++)
            {
                final BlockPos pos = b.pos(dx, 0, dz);
                terrain.clear(pos.getX(), pos.getZ());
            }
        }
        for (int dx = -2; dx <= 2; dx += 4)
        {
            for (int y = 1; y <= 3; y++)
            {
                b.set(dx, y, 0, Blocks.SPRUCE_LOG.defaultBlockState());
            }
        }
        // The beam sits on top of the three-block posts at y4 and spans their full width along the
        // X axis.
        for (int dx = -2; dx <= 2; dx++)
        {
            b.set(dx, 4, 0, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
        }
        final ItemStack[] kills = {
            new ItemStack(Items.BEEF), new ItemStack(Items.PORKCHOP), new ItemStack(Items.MUTTON),
            new ItemStack(Items.ROTTEN_FLESH), new ItemStack(Items.RABBIT)
        };
        for (int dx = -1; dx <= 1; dx++)
        {
            // Chains hang at y3 under every beam block and, half the time, extend one block
            // further down.
            b.set(dx, 3, 0, Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y));
            if (camp.random.nextFloat() < 0.5F)
            {
                b.set(dx, 2, 0, Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y));
            }
            // copy() gives each frame its own stack rather than reusing the array's shared
            // instance.
            b.itemFrame(dx, 4, -1, Direction.NORTH, kills[camp.random.nextInt(kills.length)].copy(), true);
        }
        // Two more frames on the north face of the posts, at y2.
        b.itemFrame(-2, 2, -1, Direction.NORTH, kills[camp.random.nextInt(kills.length)].copy(), true);
        b.itemFrame(2, 2, -1, Direction.NORTH, kills[camp.random.nextInt(kills.length)].copy(), true);
    }

    private static void campfire(CampBuilder b, int x, int z)
    {
        // Lit campfire with three stripped-log seats two blocks towards -x and -z; the logs' axes
        // follow their side of the fire.
        b.set(x, 1, z, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, Boolean.TRUE));
        b.set(x - 2, 1, z, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
            .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z));
        b.set(x, 1, z - 2, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
            .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
        b.set(x + 1, 1, z - 2, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
            .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
    }
}
