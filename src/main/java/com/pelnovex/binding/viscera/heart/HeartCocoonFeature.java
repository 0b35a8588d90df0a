package com.pelnovex.binding.viscera.heart;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Grows a Great Heart and its cocoon room at each of the world's heart sites (see
 * {@link HeartCocoons}) while the Viscera generates. It runs for every chunk and acts only in the
 * chunk that holds its cell's site; the room may only be written into the three by three chunks
 * around it, which are the ones world generation lets a feature touch.
 */
public class HeartCocoonFeature extends Feature<NoneFeatureConfiguration> {

    /** How far the room's growth searches around the core, as for a heart grown live. */
    private static final int SEARCH = 44;

    public HeartCocoonFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        BlockPos origin = ctx.origin();
        long seed = HeartCocoons.seed(level.getLevel());
        BlockPos site = HeartCocoons.siteInCell(seed, HeartCocoons.cell(origin.getX()), HeartCocoons.cell(origin.getZ()));
        // Floor shifts, so negative coordinates land in the right chunk too.
        int cx = origin.getX() >> 4, cz = origin.getZ() >> 4;
        if (site.getX() >> 4 != cx || site.getZ() >> 4 != cz) {
            return false;
        }
        CocoonLevel.grow(level, seed, site,
                (x, z) -> Math.abs((x >> 4) - cx) <= 1 && Math.abs((z >> 4) - cz) <= 1,
                SEARCH, Block.UPDATE_CLIENTS);
        return true;
    }
}
