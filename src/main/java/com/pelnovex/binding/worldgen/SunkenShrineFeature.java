package com.pelnovex.binding.worldgen;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.viscera.realm.worldgen.GreatPitFeature;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * A small drowned ruin in the mire: a buried 9×9 deepstone room (sagging walls, brick pillars at the
 * corners, a tiled floor with mire seeping in), a broken stair down to it, a shallow ichor pool, a
 * chiseled altar with a loot chest, eldritch vein patches on the outer walls and tentacle sprouts
 * around it. Carved downward from a surface origin; the origin must rest on mire and lie away from
 * great pits.
 */
public class SunkenShrineFeature extends Feature<NoneFeatureConfiguration> {
    public static final ResourceKey<LootTable> LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("binding", "chests/sunken_shrine"));
    private static final int R = 4;

    public SunkenShrineFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        RandomSource rand = ctx.random();
        BlockPos c = ctx.origin(); // surface anchor (top of the carved hole)
        if (!level.getBlockState(c.below()).is(ModBlocks.MIRE.get())) return false; // only drown in the mire
        if (GreatPitFeature.nearest(level.getSeed(), c.getX(), c.getZ(), 31) != null) return false; // keep clear of great pits

        BlockState bricks = ModBlocks.DEEPSTONE_BRICKS.get().defaultBlockState();
        BlockState chiseled = ModBlocks.CHISELED_DEEPSTONE_BRICKS.get().defaultBlockState();
        BlockState tiles = ModBlocks.ABYSSAL_TILE_SLAB.get().defaultBlockState()
                .setValue(SlabBlock.TYPE, SlabType.DOUBLE);
        BlockState wall = ModBlocks.DEEPSTONE_BRICK_WALL.get().defaultBlockState();
        BlockState mire = ModBlocks.MIRE.get().defaultBlockState();
        BlockState deepstone = ModBlocks.DEEPSTONE.get().defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();

        int f = c.getY() - 3; // floor level of the buried room

        // Carve a 9×9 room and ring it with bricks/walls.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -R; dx <= R; dx++) {
            for (int dz = -R; dz <= R; dz++) {
                boolean rimEdge = Math.abs(dx) == R || Math.abs(dz) == R;
                boolean corner = Math.abs(dx) == R && Math.abs(dz) == R;
                // deepstone underlay; floor of bricks on the rim, mostly tiles (a little mire ooze) inside
                m.set(c.getX() + dx, f - 1, c.getZ() + dz);
                level.setBlock(m, deepstone, 2);
                m.setY(f);
                level.setBlock(m, rimEdge ? bricks : (rand.nextFloat() < 0.8f ? tiles : mire), 2);
                // clear the air column inside
                for (int dy = 1; dy <= 6; dy++) {
                    m.setY(f + dy);
                    if (!rimEdge) {
                        boolean ooze = dy == 1 && rand.nextFloat() < 0.18f;
                        level.setBlock(m, ooze ? mire : air, 2);
                    }
                }
                if (corner) {
                    // corner pillar of bricks capped with chiseled bricks, half the time topped with a lamp or lantern
                    int h = 3 + rand.nextInt(4);
                    for (int dy = 1; dy <= h; dy++) {
                        m.setY(f + dy);
                        level.setBlock(m, dy == h ? chiseled : bricks, 2);
                    }
                    if (rand.nextFloat() < 0.5f) {
                        m.setY(f + h + 1);
                        level.setBlock(m, rand.nextBoolean() ? ModBlocks.SIGIL_LAMP.get().defaultBlockState()
                                : ModBlocks.ICHOR_LANTERN.get().defaultBlockState().setValue(LanternBlock.HANGING, false), 2);
                    }
                } else if (rimEdge) {
                    // sagging ring: brick walls of varying height topped with a wall block, air above
                    int h = rand.nextFloat() < 0.25f ? 1 : 2 + rand.nextInt(3);
                    for (int dy = 1; dy <= 5; dy++) {
                        m.setY(f + dy);
                        if (dy < h) level.setBlock(m, rand.nextFloat() < 0.1f ? deepstone : bricks, 2);
                        else if (dy == h) level.setBlock(m, wall, 2);
                        else level.setBlock(m, air, 2);
                    }
                }
            }
        }

        // Broken stairs climbing out of one side.
        Direction side = Direction.Plane.HORIZONTAL.getRandomDirection(rand);
        for (int i = 0; i < 2; i++) {
            BlockPos step = c.relative(side, R - i).atY(f + 2 - i);
            BlockState stair = ModBlocks.ABYSSAL_TILE_STAIRS.get().defaultBlockState().setValue(StairBlock.FACING, side);
            for (int w = -1; w <= 1; w++) {
                BlockPos s = step.relative(side.getClockWise(), w);
                level.setBlock(s, stair, 2);
                for (int dy = 1; dy <= 3; dy++) level.setBlock(s.above(dy), air, 2); // headroom
            }
        }

        // Shallow ichor pool on the far side from the stairs.
        Direction pool = side.getOpposite().getClockWise();
        BlockPos pc = c.relative(side.getOpposite(), 2).relative(pool, 2).atY(f);
        for (int dx = -1; dx <= 0; dx++) for (int dz = -1; dz <= 0; dz++) {
            if (rand.nextFloat() < 0.8f) level.setBlock(pc.offset(dx, 0, dz), ModBlocks.ICHOR.get().defaultBlockState(), 2);
        }

        // Chiseled altar with the chest on top.
        BlockPos altar = c.atY(f + 1);
        level.setBlock(altar, chiseled, 2);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (rand.nextFloat() < 0.7f) level.setBlock(altar.relative(d), ModBlocks.ABYSSAL_TILE_SLAB.get().defaultBlockState(), 2);
        }
        BlockPos chest = altar.above();
        level.setBlock(chest, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, side), 2);
        RandomizableContainer.setBlockEntityLootTable(level, rand, chest, LOOT);

        // a few eldritch vein patches on the exposed walls
        for (int i = 0; i < 10; i++) {
            Direction face = Direction.Plane.HORIZONTAL.getRandomDirection(rand);
            BlockPos at = c.relative(face, R + 1).relative(face.getClockWise(), rand.nextInt(9) - 4).atY(f + 1 + rand.nextInt(4));
            if (level.getBlockState(at).isAir() && level.getBlockState(at.relative(face.getOpposite())).isSolid()) {
                level.setBlock(at, ModBlocks.DEEP_VEINS.get().defaultBlockState()
                        .setValue(MultifaceBlock.getFaceProperty(face.getOpposite()), true), 2);
            }
        }

        // tentacle sprouts on the mire around the ruin
        for (int i = 0; i < 8; i++) {
            BlockPos at = c.offset(rand.nextInt(15) - 7, 0, rand.nextInt(15) - 7);
            if (Math.abs(at.getX() - c.getX()) <= R && Math.abs(at.getZ() - c.getZ()) <= R) continue;
            if (level.getBlockState(at).isAir() && level.getBlockState(at.below()).is(ModBlocks.MIRE.get()))
                level.setBlock(at, ModBlocks.TENTACLE_SPROUT.get().defaultBlockState(), 2);
        }
        return true;
    }
}
