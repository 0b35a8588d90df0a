/*
 * Names the womb dimension and its effects location, and places numbered arenas along x in it,
 * 4096 blocks apart at fixed y and z.
 */
package com.pelnovex.binding.oldone.mother;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class WombRealm {

    private WombRealm() {
    }

    public static final ResourceKey<Level> WOMB = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("binding", "womb"));

    public static final ResourceLocation EFFECTS = ResourceLocation.fromNamespaceAndPath("binding", "womb");

    public static final int SPACING = 4096;

    public static final int FIRST = 1024;

    public static final int CENTRE_Y = 64;

    public static final int CENTRE_Z = 1024;

    /**
     * Arena k's centre. For example, centre(2) is (9216, 64, 1024).
     */
    public static BlockPos centre(int k) {
        return new BlockPos(FIRST + SPACING * k, CENTRE_Y, CENTRE_Z);
    }

    public static int arenaAt(double x) {
        // Inverse of centre, rounding to the nearest arena and clamping at 0. For example, x 5000
        // gives (5000 - 1024) / 4096 ≈ 0.97, which is arena 1.
        return Math.max(0, (int) Math.round((x - FIRST) / (double) SPACING));
    }

    public static boolean isWomb(Level level) {
        return level.dimension() == WOMB;
    }
}
