/*
 * Registers the operator-only /unwoken command tree and sends each subcommand to a private handler
 * that works from the source's level, position and rotation. Handlers that act on one Well
 * (survey, dump, rite and lift) first find a Great Bell through nearestBell, which tries the
 * mouths recorded in UnwokenData and then scans blocks. The other handlers work on Unwoken
 * entities near the source, on the Well sites derived from the seed, or call the Processions,
 * TokenHum, chart, record and spawner helpers. Every reply goes through say, and the return value
 * is a count, a flag or a light level, depending on the handler.
 */
package com.pelnovex.binding.unwoken;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.pelnovex.binding.oldone.OldOne;
import com.pelnovex.binding.oldone.OldOneRecord;
import com.pelnovex.binding.oldone.OldOneTokens;
import com.pelnovex.binding.unwoken.well.GreatBellBlockEntity;
import com.pelnovex.binding.unwoken.well.Lift;
import com.pelnovex.binding.unwoken.well.WellFeature;
import com.pelnovex.binding.unwoken.well.WellLayout;
import com.pelnovex.binding.unwoken.well.WellSites;
import com.pelnovex.binding.unwoken.well.Wells;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /unwoken}: commands for building, finding and testing the Wells
 * and the Unwoken by hand, permission level 2 only.
 */
public final class UnwokenCommand {
    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private UnwokenCommand() {}

    /**
     * Folder name, resolved against the server directory in dump and repeated in its replies.
     */
    private static final String DUMPS = "unwoken_dumps";

    /**
     * Builds one literal tree, and the requires on the root applies to every branch. Plain sites
     * uses radius 2000; an explicit radius must lie in 64..12000, and foresee is reachable only
     * after a radius. dump needs a file name and uses radius 22 unless one in 12..64 is given.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("unwoken")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.literal("build").executes(UnwokenCommand::build))
                        .then(Commands.literal("locate").executes(UnwokenCommand::locate))
                        .then(Commands.literal("sites")
                                .executes(c -> sites(c, 2000, false))
                                .then(Commands.argument("radius", IntegerArgumentType.integer(64, 12000))
                                        .executes(c -> sites(c, IntegerArgumentType.getInteger(c, "radius"), false))
                                        .then(Commands.literal("foresee")
                                                .executes(c -> sites(c, IntegerArgumentType.getInteger(c, "radius"), true)))))
                        .then(Commands.literal("survey").executes(UnwokenCommand::survey))
                        .then(Commands.literal("dump")
                                .then(Commands.argument("file", StringArgumentType.string())
                                        .executes(c -> dump(c, 22))
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(12, 64))
                                                .executes(c -> dump(c, IntegerArgumentType.getInteger(c, "radius"))))))
                        .then(Commands.literal("spawn")
                                .then(Commands.argument("rank", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            // These are only suggestions: any word parses, and
                                            // spawn itself rejects ranks that
                                            // UnwokenEntities.byRank does not know.
                                            for (String r : new String[]{"acolyte", "priest", "bellwarden"}) b.suggest(r);
                                            return b.buildFuture();
                                        })
                                        .executes(c -> spawn(c, false))
                                        .then(Commands.literal("awake").executes(c -> spawn(c, true)))))
                        // Two names for the same verb.
                        .then(Commands.literal("summon")
                                .then(Commands.argument("rank", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            // Same list as the spawn branch; both branches must be
                                            // kept in step when a rank is added.
                                            for (String r : new String[]{"acolyte", "priest", "bellwarden"}) b.suggest(r);
                                            return b.buildFuture();
                                        })
                                        .executes(c -> spawn(c, false))
                                        .then(Commands.literal("awake").executes(c -> spawn(c, true)))))
                        .then(Commands.literal("wake").executes(UnwokenCommand::wake))
                        .then(Commands.literal("info").executes(UnwokenCommand::info))
                        .then(Commands.literal("rite")
                                .then(Commands.literal("start").executes(c -> rite(c, "start")))
                                .then(Commands.literal("skip").executes(c -> rite(c, "skip")))
                                .then(Commands.literal("info").executes(c -> rite(c, "info")))
                                .then(Commands.literal("rest").executes(c -> rite(c, "rest"))))
                        .then(Commands.literal("lift").executes(UnwokenCommand::lift))
                        .then(Commands.literal("procession").executes(c -> procession(c, false))
                                .then(Commands.literal("toll").executes(c -> procession(c, true))))
                        .then(Commands.literal("chart").executes(UnwokenCommand::chart))
                        .then(Commands.literal("hum").executes(UnwokenCommand::hum))
                        .then(Commands.literal("faced")
                                .then(Commands.argument("player", net.minecraft.commands.arguments.EntityArgument.player())
                                        .executes(UnwokenCommand::faced)))
                        .then(Commands.literal("spot")
                                .then(Commands.argument("kind", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            // Only suggestions: spot looks up whatever word is
                                            // typed in WhorlSpawns and reports kinds that are not
                                            // registered.
                                            for (String k : new String[]{"unwoken_procession", "unwoken_nave",
                                                    "unwoken_nave_priest", "unwoken_warden", "unwoken_kneeler",
                                                    "unwoken_loft"})
                                                b.suggest(k);
                                            return b.buildFuture();
                                        })
                                        .executes(UnwokenCommand::spot)))
                        .then(Commands.literal("eye")
                                .then(Commands.literal("pretend")
                                        .then(Commands.literal("on").executes(c -> pretend(c, true)))
                                        .then(Commands.literal("off").executes(c -> pretend(c, false))))));
    }

    /**
     * The false flag keeps the message to the source alone, without broadcasting it to other
     * operators.
     */
    private static void say(CommandContext<CommandSourceStack> c, String msg) {
        c.getSource().sendSuccess(() -> Component.literal("[unwoken] " + msg), false);
    }

    /**
     * Sinks a Well about 24 blocks ahead of the source, then reports where it was built and how
     * long buildLive took.
     */
    private static int build(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        // 24 blocks ahead, in the direction the source faces.
        Vec3 at = c.getSource().getPosition();
        // Pitch is passed as 0, so the vector is horizontal and of unit length; with no rotation
        // it falls back to (0,0,1), the same vector yaw 0 gives.
        var look = c.getSource().getRotation() == null
                ? new Vec3(0, 0, 1)
                : Vec3.directionFromRotation(0, c.getSource().getRotation().y);
        // Math.floor rather than a bare cast, so negative coordinates round down: at.x = -3.5
        // looking along z gives -4, where (int) would give -3.
        int x = (int) Math.floor(at.x + look.x * 24);
        int z = (int) Math.floor(at.z + look.z * 24);
        // Only buildLive is timed; the message formatting after it is not counted.
        long t0 = System.nanoTime();
        // buildLive chooses the mouth's height, and the Bell's position in the reply is derived
        // from this mouth through WellLayout.bell.
        BlockPos mouth = WellFeature.buildLive(level, x, z, level.random);
        say(c, String.format("a Well sunk with its mouth at %d %d %d (%.0f ms); its Great Bell at %s",
                mouth.getX(), mouth.getY(), mouth.getZ(), (System.nanoTime() - t0) / 1e6,
                WellLayout.bell(mouth).toShortString()));
        return 1;
    }

    private static int locate(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        Vec3 at = c.getSource().getPosition();
        long t0 = System.nanoTime();
        // The casts truncate toward zero, unlike build's floor, and the search is limited to 4000
        // blocks.
        BlockPos well = Wells.nearest(level, (int) at.x, (int) at.z, 4000);
        double ms = (System.nanoTime() - t0) / 1e6;
        // A miss returns 0, so the command reports failure.
        if (well == null) {
            say(c, String.format("no Well within 4000 (%.0f ms)", ms));
            return 0;
        }
        UnwokenData data = UnwokenData.get(level.getServer());
        // A mouth counts as known only if the exact position is in UnwokenData's well set; any
        // other result is reported as foreseen.
        String how = data.wells().contains(well) ? "known (its Bell has been heard)" : "foreseen from the seed";
        // The distance is horizontal, measured from the bottom centre of the mouth block, and the
        // direction words come from PilgrimsChartItem.wayTo.
        say(c, String.format("the nearest Well: mouth %s, %d blocks %s - %s (%.0f ms)",
                well.toShortString(), (int) Vec3.atBottomCenterOf(well).subtract(at).horizontalDistance(),
                PilgrimsChartItem.wayTo(BlockPos.containing(at), well), how, ms));
        return 1;
    }

    /**
     * The Well sites within the radius and how they are spaced; with
     * foresee, each site is tried and the outcomes timed.
     */
    private static int sites(CommandContext<CommandSourceStack> c, int radius, boolean foresee) {
        ServerLevel level = c.getSource().getLevel();
        Vec3 at = c.getSource().getPosition();
        // Each site is a chunk position; .x/.z are chunk coordinates, and getMiddleBlockX/Z give
        // the block at its centre.
        var sites = WellSites.within(level.getSeed(), (int) at.x, (int) at.z, radius);
        // Sum of each site's distance to its nearest neighbour.
        double nearestGap = 0;
        // Every pair is compared, so the cost grows with the square of the site count, which
        // matters at large radii.
        for (var a : sites) {
            double best = Double.MAX_VALUE;
            for (var b : sites) {
                // The check is identity, not equals, so only the element itself is skipped; a
                // second equal entry would count as a gap of 0.
                if (a == b) continue;
                best = Math.min(best, Math.hypot(a.getMiddleBlockX() - b.getMiddleBlockX(),
                        a.getMiddleBlockZ() - b.getMiddleBlockZ()));
            }
            // A lone site never finds a neighbour, keeps MAX_VALUE and adds nothing.
            if (best < Double.MAX_VALUE) nearestGap += best;
        }
        // The spacing is the side of a square whose area is the circle's area divided by the site
        // count. For radius 2000 and 40 sites: π·2000²/40 ≈ 314159, whose root is about 560.
        // Math.max(1, …) avoids a division by zero when there are no sites. The mean gap is
        // reported as 0 unless there are at least two sites.
        say(c, String.format("%d sites within %d (one per %.0f x %.0f blocks on average); mean gap to the next site %.0f",
                sites.size(), radius,
                Math.sqrt(Math.PI * radius * radius / Math.max(1, sites.size())),
                Math.sqrt(Math.PI * radius * radius / Math.max(1, sites.size())),
                sites.size() > 1 ? nearestGap / sites.size() : 0));
        // Without foresee, the first six sites are listed in the order WellSites.within returned
        // them, each with its horizontal distance from the source.
        if (!foresee) {
            for (int i = 0; i < Math.min(6, sites.size()); i++) {
                var s = sites.get(i);
                say(c, String.format("  site %d: chunk %d %d, axis %d %d, %d blocks off", i,
                        s.x, s.z, s.getMiddleBlockX(), s.getMiddleBlockZ(),
                        (int) Math.hypot(s.getMiddleBlockX() - at.x, s.getMiddleBlockZ() - at.z)));
            }
            // The result is the number of sites, not a success flag.
            return sites.size();
        }
        // Foresee every site, counting the outcomes and the slowest time of each.
        java.util.Map<String, Integer> why = new java.util.HashMap<>();
        java.util.Map<String, Double> slowest = new java.util.HashMap<>();
        // t0 times the whole loop, while t1 times each site on its own.
        long t0 = System.nanoTime();
        java.util.List<String> wells = new java.util.ArrayList<>();
        for (var s : sites) {
            long t1 = System.nanoTime();
            var f = com.pelnovex.binding.unwoken.well.Wells.foreseen(level, s);
            why.merge(f.why(), 1, Integer::sum);
            slowest.merge(f.why(), (System.nanoTime() - t1) / 1e6, Math::max);
            // Only the first eight mouths found are kept, to keep the reply short.
            if (f.mouth() != null && wells.size() < 8) {
                wells.add(f.mouth().toShortString());
            }
        }
        say(c, String.format("foreseen in %.0f ms: %s (the slowest of each, ms: %s)",
                (System.nanoTime() - t0) / 1e6, why,
                slowest.entrySet().stream().map(e -> e.getKey() + " " + Math.round(e.getValue())).toList()));
        say(c, "  the first Wells: " + String.join(" | ", wells));
        return sites.size();
    }

    /** The Bell the command wants: the nearest known one in range, else any found nearby. */
    @Nullable
    private static GreatBellBlockEntity nearestBell(CommandContext<CommandSourceStack> c) {
        // Picks the nearest Great Bell of a known Well within 64 blocks; failing that, the first
        // Great Bell a block scan meets.
        ServerLevel level = c.getSource().getLevel();
        Vec3 at = c.getSource().getPosition();
        UnwokenData data = UnwokenData.get(level.getServer());
        GreatBellBlockEntity best = null;
        // Squared distance, so the limit is a radius of 64 without taking square roots.
        double bestD = 64 * 64;
        for (BlockPos mouth : data.wells()) {
            BlockPos bell = WellLayout.bell(mouth);
            double d = Vec3.atCenterOf(bell).distanceToSqr(at);
            // isLoaded is tested before getBlockEntity, so a Bell in an unloaded chunk is skipped
            // rather than read.
            if (d < bestD && level.isLoaded(bell) && level.getBlockEntity(bell) instanceof GreatBellBlockEntity be) {
                best = be;
                bestD = d;
            }
        }
        // The scan runs only when no known Well qualified.
        if (best == null) {
            // No known Well near: fall back to looking.
            BlockPos c0 = BlockPos.containing(at);
            // The box is 41 × 97 × 41 positions, about 163,000 lookups. It returns the first Bell
            // in iteration order, not the nearest, and is not bounded by the 64-block distance
            // used above.
            for (BlockPos p : BlockPos.betweenClosed(c0.offset(-20, -48, -20), c0.offset(20, 48, 20))) {
                if (level.getBlockEntity(p) instanceof GreatBellBlockEntity be) {
                    return be;
                }
            }
        }
        return best;
    }

    /**
     * Block light on every stair step, cell, the rite floor and the
     * paving, then a search for water or lava in and round the Well.
     */
    private static int survey(CommandContext<CommandSourceStack> c) {
        // Reports block light on the stair, the cells, the rite floor and the paving of the
        // nearest Well, then counts fluid blocks in and around it.
        GreatBellBlockEntity bell = nearestBell(c);
        if (bell == null) {
            say(c, "no Great Bell within 64");
            return 0;
        }
        ServerLevel level = c.getSource().getLevel();
        BlockPos mouth = bell.mouth();

        // Light on every stair step, turn by turn.
        java.util.Map<String, java.util.List<int[]>> parts = new java.util.LinkedHashMap<>();
        for (String part : new String[]{"stair", "cells", "rite floor", "paving"}) {
            parts.put(part, new java.util.ArrayList<>());
        }
        // Scans a 31 × 31 square around the mouth and sorts each column into rings by
        // WellLayout.radius.
        for (int dx = -15; dx <= 15; dx++) {
            for (int dz = -15; dz <= 15; dz++) {
                double r = WellLayout.radius(dx, dz);
                // Stair ring, 6 ≤ r < 8. Each turn adds 360° to the column's angle, and the walk
                // stops once the total passes 1440°, which is four full turns.
                if (r >= 6 && r < 8) {
                    double theta = WellLayout.angleOf(dx, dz);
                    for (int turn = 0; turn < 4; turn++) {
                        double phi = theta + 360.0 * turn;
                        if (phi > 1440.0) break;
                        double d = WellLayout.depthAt(phi);
                        // Subtracting 0.01 before ceil lets a depth just above a whole number
                        // round down to it: d = 5.005 gives ceil(4.995) = 5, while d = 5.02 gives
                        // 6.
                        BlockPos feet = mouth.offset(dx, -(int) Math.ceil(d - 0.01), dz);
                        parts.get("stair").add(new int[]{feet.getX(), feet.getY(), feet.getZ(),
                                level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, feet)});
                    }
                }
                // The rite floor is the disk r < 8, 40 below the mouth. Only spots with no
                // collision shape are counted, so solid blocks there are left out.
                if (r < 8) {
                    // The rite floor, 40 below the mouth.
                    BlockPos feet = mouth.offset(dx, -40, dz);
                    if (level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()) {
                        parts.get("rite floor").add(new int[]{feet.getX(), feet.getY(), feet.getZ(),
                                level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, feet)});
                    }
                }
                // Paving is the ring 9 ≤ r ≤ 14, at the mouth's own height.
                if (r >= 9 && r <= 14) {
                    // The paving round the mouth.
                    BlockPos feet = mouth.offset(dx, 0, dz);
                    parts.get("paving").add(new int[]{feet.getX(), feet.getY(), feet.getZ(),
                            level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, feet)});
                }
            }
        }
        // The cells at each landing.
        for (int q = 2; q <= 13; q++) {
            for (int u = 0; u <= 2; u++) {
                for (int v = 0; v <= 2; v++) {
                    int[] c2 = WellLayout.turn(u, -8 - v, q & 3);
                    BlockPos feet = mouth.offset(c2[0], -WellLayout.landingDepth(q), c2[1]);
                    parts.get("cells").add(new int[]{feet.getX(), feet.getY(), feet.getZ(),
                            level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, feet)});
                }
            }
        }
        // 15 is the highest block light. worst is lowered by each part's minimum, except the
        // paving, which is reported but never affects the verdict or the return value.
        int worst = 15;
        for (var e : parts.entrySet()) {
            var where = e.getValue();
            // darkest stays null when a part is empty or every spot reads 15, and then the
            // "darkest at" text is left out.
            int min = 15;
            double sum = 0;
            int under = 0;
            int[] darkest = null;
            for (int[] w : where) {
                sum += w[3];
                // 10 is the threshold used for both the per-part count and the verdict below.
                if (w[3] < 10) under++;
                if (w[3] < min) {
                    min = w[3];
                    darkest = w;
                }
            }
            if (!e.getKey().equals("paving")) worst = Math.min(worst, min);
            // An empty part reports a mean of 0 instead of dividing by zero.
            say(c, String.format("%s: %d spots, block light least %d, mean %.1f, under 10: %d%s",
                    e.getKey(), where.size(), min,
                    where.isEmpty() ? 0 : sum / where.size(), under,
                    darkest == null ? "" : " (darkest at " + darkest[0] + " " + darkest[1] + " " + darkest[2] + ")"));
        }
        say(c, worst >= 10 ? "every step, cell and the rite floor at 10 or more"
                : "SOME STEP IS UNDER 10");

        // Water and lava, in the Well and on the ground round it.
        int fluids = 0;
        BlockPos firstFluid = null;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -21; dx <= 21; dx++) {
            for (int dz = -21; dz <= 21; dz++) {
                double r = WellLayout.radius(dx, dz);
                if (r > 21) continue;
                // Within the shaft, all the way down; outside it, only near the surface.
                boolean shaft = r < 10.6;
                for (int dy = shaft ? -43 : -3; dy <= 6; dy++) {
                    p.set(mouth.getX() + dx, mouth.getY() + dy, mouth.getZ() + dz);
                    if (!level.getFluidState(p).isEmpty()) {
                        // p is a mutable position reused on every step, so the first hit is copied
                        // with immutable() before it is stored.
                        if (firstFluid == null) firstFluid = p.immutable();
                        fluids++;
                    }
                }
            }
        }
        say(c, fluids == 0 ? "no water or lava in it, or on the ground round it"
                : "FLUID: " + fluids + " blocks of water or lava in or round it (first at " + firstFluid.toShortString() + ")");
        // Returns the darkest light level found, so 0 means a fully dark spot, not failure. Fluids
        // do not affect the return value.
        return worst;
    }

    /**
     * Every block, block entity and non-player entity round the nearest
     * Well, to a JSON file in the server's {@value #DUMPS} folder: one
     * palette, one flat block array with x varying fastest, then z, then
     * y, and the entities with their state.
     */
    private static int dump(CommandContext<CommandSourceStack> c, int r) {
        // Writes the blocks, block entities and non-player entities around the nearest Bell's Well
        // to a JSON file. The region is r blocks out on each side and spans from 43 below to 16
        // above the mouth.
        String name = StringArgumentType.getString(c, "file");
        // One to 64 letters, digits, underscores, dots or hyphens, with no leading dot. The name
        // therefore cannot hold a path separator and always lands directly in the dumps folder.
        if (!name.matches("[A-Za-z0-9_.-]{1,64}") || name.startsWith(".")) {
            say(c, "a plain file name, please (letters, digits, _ . -): it goes in the server's "
                    + DUMPS + " folder");
            return 0;
        }
        GreatBellBlockEntity bell = nearestBell(c);
        if (bell == null) {
            say(c, "no Great Bell within 64");
            return 0;
        }
        ServerLevel level = c.getSource().getLevel();
        BlockPos mouth = bell.mouth();
        // With the default r = 22 the box is 45 × 60 × 45, which is 121,500 blocks, each appended
        // to the array.
        BlockPos from = mouth.offset(-r, -43, -r);
        BlockPos to = mouth.offset(r, 16, r);

        List<String> palette = new ArrayList<>();
        // States get palette indices in the order first seen, so index 0 is always the state at
        // the from corner.
        java.util.Map<net.minecraft.world.level.block.state.BlockState, Integer> index = new java.util.HashMap<>();
        StringBuilder blocks = new StringBuilder();
        StringBuilder bes = new StringBuilder();
        StringBuilder ents = new StringBuilder();

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // y outermost and x innermost, so a block's array index is x + sizeX·(z + sizeZ·y), with
        // x, y and z measured from origin.
        for (int y = from.getY(); y <= to.getY(); y++) {
            for (int z = from.getZ(); z <= to.getZ(); z++) {
                for (int x = from.getX(); x <= to.getX(); x++) {
                    p.set(x, y, z);
                    var state = level.getBlockState(p);
                    Integer i = index.get(state);
                    if (i == null) {
                        i = palette.size();
                        // The palette entry is the state's text form with the "Block{" and "}"
                        // wrappers removed. Embedded quotes are escaped only when the JSON is
                        // assembled.
                        palette.add(state.toString().replace("Block{", "").replace("}", ""));
                        index.put(state, i);
                    }
                    if (blocks.length() > 0) blocks.append(',');
                    blocks.append(i);
                    // hasBlockEntity is tested first, so the block entity lookup runs only for
                    // blocks that can have one.
                    if (state.hasBlockEntity()
                            && level.getBlockEntity(p) instanceof net.minecraft.world.level.block.entity.BlockEntity be) {
                        if (bes.length() > 0) bes.append(",\n");
                        // Positions are written relative to from, the same origin the block array
                        // uses.
                        bes.append("{\"id\": \"").append(net.minecraft.core.registries.BuiltInRegistries
                                        .BLOCK_ENTITY_TYPE.getKey(be.getType()))
                                .append("\", \"pos\": [")
                                .append(x - from.getX()).append(", ").append(y - from.getY()).append(", ")
                                .append(z - from.getZ()).append(']');
                        // The Great Bell's own state as well.
                        if (be instanceof GreatBellBlockEntity gb) {
                            bes.append(", \"rings\": ").append(gb.rings())
                                    .append(", \"riteTicks\": ").append(gb.riteTicks())
                                    .append(", \"open\": ").append(gb.isOpen());
                        }
                        bes.append('}');
                    }
                }
            }
        }

        // The upper corner is +1, so the last layer of blocks lies wholly inside the box.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                from.getX(), from.getY(), from.getZ(),
                to.getX() + 1, to.getY() + 1, to.getZ() + 1);
        // A null entity argument excludes nothing by identity, and the predicate drops every
        // player.
        for (var e : level.getEntities((net.minecraft.world.entity.Entity) null, box,
                e -> !(e instanceof net.minecraft.server.level.ServerPlayer))) {
            if (ents.length() > 0) ents.append(",\n");
            // Locale.ROOT keeps the decimal point a dot on any server locale, so the numbers stay
            // valid JSON.
            ents.append(String.format(java.util.Locale.ROOT,
                    "{\"type\": \"%s\", \"pos\": [%.3f, %.3f, %.3f], \"yaw\": %.1f",
                    net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()),
                    e.getX() - from.getX(), e.getY() - from.getY(), e.getZ() - from.getZ(), e.getYRot()));
            if (e instanceof net.minecraft.world.entity.LivingEntity living) {
                ents.append(String.format(java.util.Locale.ROOT,
                        ", \"body\": %.1f, \"head\": %.1f, \"pitch\": %.1f",
                        living.yBodyRot, living.getYHeadRot(), living.getXRot()));
            }
            if (e instanceof com.pelnovex.binding.unwoken.UnwokenEntity u) {
                // Asleep takes precedence over starting, and anything else is written as awake.
                ents.append(", \"state\": \"")
                        .append(u.isAsleep() ? "asleep" : u.isStarting() ? "starting" : "awake")
                        .append("\", \"kneeling\": ").append(u.isKneeling())
                        .append(", \"facingUp\": ").append(u.isFacingUp())
                        .append(", \"id\": ").append(e.getId());
            }
            ents.append('}');
        }

        StringBuilder json = new StringBuilder();
        // origin is absolute; size and mouth are in blocks, with mouth given relative to origin.
        json.append("{\"origin\": [").append(from.getX()).append(", ").append(from.getY()).append(", ")
                .append(from.getZ()).append("],\n")
                .append("\"size\": [").append(to.getX() - from.getX() + 1).append(", ")
                .append(to.getY() - from.getY() + 1).append(", ").append(to.getZ() - from.getZ() + 1).append("],\n")
                .append("\"mouth\": [").append(mouth.getX() - from.getX()).append(", ")
                .append(mouth.getY() - from.getY()).append(", ").append(mouth.getZ() - from.getZ()).append("],\n")
                .append("\"palette\": [");
        for (int i = 0; i < palette.size(); i++) {
            if (i > 0) json.append(",\n");
            // Only double quotes are escaped in palette strings.
            json.append('"').append(palette.get(i).replace("\"", "\\\"")).append('"');
        }
        json.append("],\n\"blocks\": [").append(blocks).append("],\n")
                .append("\"blockEntities\": [").append(bes).append("],\n")
                .append("\"entities\": [").append(ents).append("]}\n");

        Path dir = c.getSource().getServer().getServerDirectory().resolve(DUMPS);
        // ".json" is appended unless the name already ends in it.
        Path file = dir.resolve(name.endsWith(".json") ? name : name + ".json");
        try {
            Files.createDirectories(dir);
            // Files.writeString with no options creates the file or truncates an existing one, so
            // the same name overwrites an earlier dump.
            Files.writeString(file, json);
        } catch (java.io.IOException e) {
            say(c, "dump failed: " + e);
            return 0;
        }
        say(c, "dumped the Well at " + mouth.toShortString() + " (" + palette.size()
                + " block states) to " + DUMPS + "/" + file.getFileName());
        return 1;
    }

    /** The population, by hand: acolyte, priest or bellwarden. */
    private static int spawn(CommandContext<CommandSourceStack> c, boolean awake) {
        // Places one Unwoken of the given rank at the source, asleep unless awake was asked for.
        ServerLevel level = c.getSource().getLevel();
        String rank = StringArgumentType.getString(c, "rank");
        var type = UnwokenEntities.byRank(rank);
        if (type == null) {
            say(c, "no rank '" + rank + "' (acolyte, priest, bellwarden)");
            return 0;
        }
        Vec3 at = c.getSource().getPosition();
        float yaw = c.getSource().getRotation() == null ? 0 : c.getSource().getRotation().y;
        // A null result means nothing was placed; the command then returns 0 without a message.
        UnwokenEntity e = UnwokenSpawns.place(level, type, at, yaw, BlockPos.containing(at), 3, false);
        if (e == null) {
            return 0;
        }
        // Waking happens only after placement has succeeded.
        if (awake) e.startAwake(null, false);
        say(c, String.format("a %s at %.1f %.1f %.1f, %s (id %d)",
                rank, at.x, at.y, at.z, awake ? "starting awake" : "asleep", e.getId()));
        return 1;
    }

    /** Every sleeping Unwoken within 32, started awake. */
    private static int wake(CommandContext<CommandSourceStack> c) {
        // The box is a cube reaching 32 blocks each way, not a sphere. Only sleepers are selected,
        // and the count of those woken is returned.
        ServerLevel level = c.getSource().getLevel();
        Vec3 at = c.getSource().getPosition();
        int n = 0;
        for (var u : level.getEntitiesOfClass(com.pelnovex.binding.unwoken.UnwokenEntity.class,
                new net.minecraft.world.phys.AABB(at, at).inflate(32), com.pelnovex.binding.unwoken.UnwokenEntity::isAsleep)) {
            u.startAwake(null, false);
            n++;
        }
        say(c, n + " start awake");
        return n;
    }

    /** The whole population near me: who is where and what they are. */
    private static int info(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        Vec3 at = c.getSource().getPosition();
        // A cube reaching 48 blocks each way, keeping only living Unwoken. The result is the
        // number listed.
        var found = level.getEntitiesOfClass(com.pelnovex.binding.unwoken.UnwokenEntity.class,
                new net.minecraft.world.phys.AABB(at, at).inflate(48),
                net.minecraft.world.entity.LivingEntity::isAlive);
        if (found.isEmpty()) {
            say(c, "none within 48");
            return 0;
        }
        for (var u : found) {
            var target = u.getTarget();
            // Asleep is checked first, then starting, then whether the rite woke it.
            String state = u.isAsleep() ? (u.isKneeling() ? "kneeling asleep" : "asleep")
                    : u.isStarting() ? "starting"
                    : u.riteWoken() ? "awake (the rite)"
                    : "awake";
            // Priests add their current cast and bellwardens their act; other kinds add nothing.
            String extra = u instanceof com.pelnovex.binding.unwoken.UnwokenPriestEntity p
                    ? ", working " + p.cast()
                    : u instanceof com.pelnovex.binding.unwoken.UnwokenBellwardenEntity w
                            ? ", act " + w.act() : "";
            var path = u.getNavigation().getPath();
            // Reports the path's next node, its node count and its target, with a note when the
            // path cannot reach.
            String nav = path == null ? "no path"
                    : path.isDone() ? "path done"
                    : String.format("path %d/%d to %s%s", path.getNextNodeIndex(), path.getNodeCount(),
                            path.getTarget().toShortString(), path.canReach() ? "" : " (can't reach)");
            if (u.procession != null) {
                var to = u.procession.targetFor(u);
                // A null target from the procession is reported as "its place: here".
                nav += to == null ? ", its place: here"
                        : String.format(", its place: %.1f %.1f %.1f", to.x, to.y, to.z);
            }
            say(c, String.format("%s %d at %.1f %.1f %.1f (%.1f away): %s%s, health %.0f/%.0f, target %s%s%s, %s",
                    net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(u.getType()).getPath(),
                    u.getId(), u.getX(), u.getY(), u.getZ(), u.position().distanceTo(at), state, extra, u.getHealth(),
                    u.getMaxHealth(), target == null ? "none" : target.getName().getString(),
                    u.procession == null ? "" : ", in a " + (u.procession.isToll() ? "toll" : "procession")
                            + " (" + u.procession.stage() + ")",
                    u.home() == null ? "" : ", home " + u.home().toShortString() + " r" + u.homeRadius(),
                    nav));
        }
        return found.size();
    }

    /** The rite, by hand: start it, skip the hold, rest the Bell, or describe it. */
    private static int rite(CommandContext<CommandSourceStack> c, String what) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Every action needs a Bell. Only start also needs a player: from the console it throws,
        // while skip, rest and info still work.
        GreatBellBlockEntity bell = nearestBell(c);
        if (bell == null) {
            say(c, "no Great Bell within 64");
            return 0;
        }
        ServerLevel level = c.getSource().getLevel();
        switch (what) {
            case "start" -> {
                ServerPlayer player = c.getSource().getPlayerOrException();
                // The Bell is rested before forceRite, so the rite starts from a rested state.
                bell.rested();
                bell.forceRite(player);
                say(c, "the rite begins at the Bell " + bell.getBlockPos().toShortString());
            }
            case "skip" -> {
                bell.skipHold();
                say(c, "the hold is done");
            }
            case "rest" -> {
                bell.rested();
                say(c, "the Bell is rested");
            }
            // Reached for "info". It describes the Bell at the current game time and counts what
            // onFloor finds.
            default -> say(c, "the Bell at " + bell.getBlockPos().toShortString() + ": "
                    + bell.describe(level.getGameTime()) + "; "
                    + bell.onFloor(level).size() + " on the rite floor");
        }
        return 1;
    }

    /** A column under me, right now. */
    private static int lift(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // A player is required before anything else happens.
        ServerPlayer player = c.getSource().getPlayerOrException();
        GreatBellBlockEntity bell = nearestBell(c);
        // With a Bell near, the lift runs from its Well; without one, from
        // where the player stands.
        if (bell != null) {
            // With a Bell, the column runs from its Well and the floor centre's height, and a
            // negative copy() value is clamped to 0.
            Lift.start(player, bell.getBlockPos(), bell.mouth(), bell.floorCentre().getY(),
                    Math.max(0, bell.copy()));
        } else {
            BlockPos here = player.blockPosition();
            // Without a Bell, the player's own block serves as every position, with the last value
            // set to 0.
            Lift.start(player, here, here, here.getY(), 0);
        }
        say(c, "the column lifts " + player.getGameProfile().getName());
        return 1;
    }

    /** A procession, or a toll, by hand. */
    private static int procession(CommandContext<CommandSourceStack> c, boolean toll) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        ServerLevel level = c.getSource().getLevel();
        // The helpers return the message text to show; the command returns 1 whatever that text
        // says.
        say(c, toll ? Processions.tryToll(level, player, true)
                : Processions.tryProcession(level, player, true));
        return 1;
    }

    /** What the Pilgrim's Chart would tell the player. */
    private static int chart(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        // The Component is flattened to plain text with getString.
        var line = PilgrimsChartItem.read(c.getSource().getLevel(), player);
        say(c, "the chart says: " + line.getString());
        return 1;
    }

    /** The hum, whole: where the nearest Well is and how the tokens answer. */
    private static int hum(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        ServerLevel level = c.getSource().getLevel();
        // Returns 0 when TokenHum finds no Well.
        BlockPos well = TokenHum.nearest(level, player);
        if (well == null) {
            say(c, "no Well within 2000");
            return 0;
        }
        double off = TokenHum.offFacing(player, well);
        // carryAll is asked about a one-player list, so only the caller's tokens count.
        boolean carries = OldOneTokens.carryAll(List.of(player));
        say(c, String.format("the nearest Well at %s, %d blocks; you face %.0f degrees off it; %s",
                well.toShortString(), (int) Vec3.atBottomCenterOf(well).subtract(player.position()).horizontalDistance(),
                off, !carries ? "you don't carry all three" : off <= 25.0 ? "they hum" : "they're quiet"));
        // The hum is played only when all three are carried and the player faces within 25° of the
        // Well, which matches the reply. Otherwise it returns 1 without playing it.
        if (carries && off <= 25.0) TokenHum.hum(level, player, well);
        return 1;
    }

    /** Record all three victories for a player. */
    private static int faced(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Marks every entry of OldOne.THE_THREE as won for the named player.
        net.minecraft.server.level.ServerPlayer player =
                net.minecraft.commands.arguments.EntityArgument.getPlayer(c, "player");
        OldOneRecord record = OldOneRecord.get(c.getSource().getServer());
        for (OldOne one : OldOne.THE_THREE) record.markWon(player.getUUID(), one);
        say(c, player.getGameProfile().getName() + " has closed out all three: "
                + record.hasWonAll(player.getUUID()));
        return 1;
    }

    /** One registered spawner, by kind, run at the source's position. */
    private static int spot(CommandContext<CommandSourceStack> c) {
        // Runs one registered spawner at the source's block and reports how many Unwoken it added.
        String kind = StringArgumentType.getString(c, "kind");
        var spawner = com.pelnovex.binding.backofsky.WhorlSpawns.get(kind);
        if (spawner == null) {
            say(c, "nothing is registered for '" + kind + "'");
            return 0;
        }
        ServerLevel level = c.getSource().getLevel();
        BlockPos at = BlockPos.containing(c.getSource().getPosition());
        float yaw = c.getSource().getRotation() == null ? 0 : c.getSource().getRotation().y;
        // Counts Unwoken in a 17-block cube around the source block before the spawn and again
        // after it. The difference is the reported count, so anything placed beyond 8 blocks is
        // missed, and any Unwoken entering or leaving the cube meanwhile changes the total.
        int before = level.getEntitiesOfClass(com.pelnovex.binding.unwoken.UnwokenEntity.class,
                new net.minecraft.world.phys.AABB(at).inflate(8)).size();
        spawner.spawn(level, 0, at, yaw, level.random);
        int after = level.getEntitiesOfClass(com.pelnovex.binding.unwoken.UnwokenEntity.class,
                new net.minecraft.world.phys.AABB(at).inflate(8)).size();
        say(c, "the " + kind + " spot at " + at.toShortString() + ": " + (after - before) + " placed");
        return after - before;
    }

    private static int pretend(CommandContext<CommandSourceStack> c, boolean on) {
        // Sets UnwokenEye's pretend flag on or off, and the reply states the new setting.
        UnwokenEye.pretend(on);
        say(c, on ? "the Unwoken believe the Eye is open" : "the Unwoken no longer believe the Eye is open");
        return 1;
    }
}
