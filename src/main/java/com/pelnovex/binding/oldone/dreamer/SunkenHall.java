package com.pelnovex.binding.oldone.dreamer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Sunken Hall, server side: a dimension of proving grounds laid out in a
 * row along x, one every {@link #SPACING} blocks.
 */
public final class SunkenHall {

    private SunkenHall() {}

    public static final ResourceKey<Level> REALM = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("binding", "sunken_hall"));

    /** The dimension effects id. */
    public static final ResourceLocation EFFECTS =
            ResourceLocation.fromNamespaceAndPath("binding", "sunken_hall");

    /** Y of an arena's floor origin. */
    public static final int FLOOR_Y = 64;

    /** Arena i stands at x = FIRST + i·SPACING, z = FIRST. */
    private static final int FIRST = 1024;

    private static final int SPACING = 4096;

    /** A point belongs to an arena within this horizontal distance of its origin. */
    public static final double BELONGS = 160;

    /** The realm, if the server has it. */
    @Nullable
    public static ServerLevel level(MinecraftServer server) {
        return server.getLevel(REALM);
    }

    public static boolean isHall(net.minecraft.world.level.Level level) {
        // ResourceKeys are interned, so == compares dimensions.
        return level.dimension() == REALM;
    }

    /** Arena i's floor origin. */
    public static BlockPos origin(int arena) {
        // Arena 0 stands at x = 1024 and arena 1 at x = 5120, both at z = 1024.
        return new BlockPos(FIRST + SPACING * arena, FLOOR_Y, FIRST);
    }

    /** Which proving ground this point stands in, or -1, by the {@link #BELONGS} distance. */
    public static int arenaAt(Vec3 pos) {
        // Rounds to the nearest arena. Example: x = 3000 gives 1976 / 4096 ≈ 0.48, so arena 0, but
        // it is 1975.5 blocks from that arena's centre, so -1.
        int arena = (int) Math.round((pos.x - FIRST) / (double) SPACING);
        if (arena < 0) return -1;
        BlockPos origin = origin(arena);
        double dx = pos.x - (origin.getX() + 0.5);
        double dz = pos.z - (origin.getZ() + 0.5);
        // BELONGS 160 is far below SPACING 4096, so at most one arena can claim a point.
        return dx * dx + dz * dz <= BELONGS * BELONGS ? arena : -1;
    }

    /** A point in arena {@code arena}'s own frame, relative to its origin, in world space. */
    public static Vec3 at(int arena, double x, double y, double z) {
        BlockPos o = origin(arena);
        return new Vec3(o.getX() + x, o.getY() + y, o.getZ() + z);
    }

    /** The bounds of an arena's build around its origin. */
    public static AABB box(int arena) {
        BlockPos o = origin(arena);
        // Spans x -27..+28, y -3..+43 and z -58..+46 around the origin; z extends further on the
        // negative side.
        return new AABB(o.getX() - 27, o.getY() - 3, o.getZ() - 58,
                o.getX() + 27 + 1, o.getY() + 42 + 1, o.getZ() + 45 + 1);
    }

    /** Where a player arrives in the arena. */
    public static Vec3 arrival(int arena) {
        return at(arena, HallLayout.ARRIVE[0], HallLayout.ARRIVE[1], HallLayout.ARRIVE[2]);
    }
}
