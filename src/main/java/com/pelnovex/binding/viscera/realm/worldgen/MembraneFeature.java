package com.pelnovex.binding.viscera.realm.worldgen;

import com.mojang.serialization.Codec;
import com.pelnovex.binding.viscera.flesh.VisceraBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * sheets of flesh membrane: stretched over a small local opening (judged by a flood fill
 * from the seed), or a curtain strung across a cavity
 */
public class MembraneFeature extends Feature<NoneFeatureConfiguration> {

    private static final int MAX = 70;   // largest cavity examined (block count)
    private static final int SPAN = 6;   // farthest offset from the seed the flood may reach
    private static final int NARROW = 5; // longest strip the curtain will bridge
    private static final int RUN = 5;    // how far the curtain tries to spread along a wall
    private static final int WEB = 13;   // longest strip for a curtain hung against a wall

    public MembraneFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        FleshArea area = new FleshArea(ctx.level(), ctx.origin());
        RandomSource random = ctx.random();
        BlockPos seed = ctx.origin();
        if (!area.open(seed)) {
            return false;
        }
        // shuffled so no axis is always tried first.
        List<Direction.Axis> axes = new ArrayList<>(List.of(Direction.Axis.values()));
        Util.shuffle(axes, random);
        BlockState sheet = VisceraBlocks.FLESH_MEMBRANE.get().defaultBlockState();
        // first: a membrane across a small enclosed opening, or failing that a curtain, on each axis in turn
        for (Direction.Axis axis : axes) {
            Set<BlockPos> raft = hole(area, seed, axis);
            if (raft == null) {
                // (ordinal + 1 or + 2) % 3 always picks one of the other two axes, never `axis`
                // itself.
                raft = curtain(area, seed, axis, Direction.Axis.values()[(axis.ordinal() + 1 + random.nextInt(2)) % 3], NARROW);
            }
            if (raft == null) {
                continue;
            }
            // the sheet is placed only once a whole hole or curtain is found, so a failed axis
            // leaves nothing behind.
            for (BlockPos p : raft) {
                area.set(p, sheet);
            }
            return true;
        }
        // otherwise: find a wall horizontally and hang a curtain against it
        List<Direction> faces = new ArrayList<>(Direction.Plane.HORIZONTAL.stream().toList());
        Util.shuffle(faces, random);
        for (Direction face : faces) {
            BlockPos end = area.surface(seed, face, 16);
            if (end == null) {
                continue;
            }
            // start from the open block just before the wall
            Set<BlockPos> raft = curtain(area, end.relative(face.getOpposite()), face.getAxis(), Direction.Axis.Y, WEB);
            if (raft == null) {
                continue;
            }
            for (BlockPos p : raft) {
                area.set(p, sheet);
            }
            return true;
        }
        return false;
    }

    // every open block a flood from `start` (save the axis neighbours) reaches without leaving
    // SPAN, or null when that wanders too far. growth is the hole test: a cavity that spills
    // past MAX blocks is connected tunnel, and tunnels span no membrane
    private static Set<BlockPos> hole(FleshArea area, BlockPos start, Direction.Axis axis) {
        Direction over = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
        // the sheet needs open air on both faces along `axis`.
        if (!area.open(start.relative(over)) || !area.open(start.relative(over.getOpposite()))) {
            return null;
        }
        Set<BlockPos> cavity = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        cavity.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            // the flood stays in the plane across `axis`.
            for (Direction d : Direction.values()) {
                if (d.getAxis() == axis) {
                    continue;
                }
                BlockPos n = p.relative(d);
                if (cavity.contains(n)) {
                    continue;
                }
                // beyond the box only open blocks matter; closed ones there are not checked for
                // tissue.
                if (Math.abs(n.getX() - start.getX()) > SPAN || Math.abs(n.getY() - start.getY()) > SPAN
                        || Math.abs(n.getZ() - start.getZ()) > SPAN) {
                    if (area.open(n)) {
                        return null; // open space reaches far out: a tunnel mouth, not a hole
                    }
                    continue;
                }
                if (area.open(n)) {
                    // this is checked before adding, so the cavity never exceeds MAX blocks.
                    if (cavity.size() >= MAX) {
                        return null; // spills past MAX blocks: connected tunnel, not a hole
                    }
                    cavity.add(n);
                    queue.add(n);
                } else if (!area.tissue(n)) {
                    return null; // something other than tissue borders the gap
                }
            }
        }
        return cavity.size() >= 4 ? cavity : null; // too small to be a hole
    }

    // a curtain through `start`: at each spot, a strip of membrane spanning the gap along
    // `through`; spread up to RUN spots each way along `side` until a spot isn't open or its
    // strip doesn't close on tissue within `budget` blocks. null when fewer than 6 blocks result
    private static Set<BlockPos> curtain(FleshArea area, BlockPos start, Direction.Axis through, Direction.Axis side, int budget) {
        Direction up = Direction.fromAxisAndDirection(through, Direction.AxisDirection.POSITIVE);
        Direction along = Direction.fromAxisAndDirection(side, Direction.AxisDirection.POSITIVE);
        Set<BlockPos> raft = new HashSet<>();
        // the strip through `start` must close, or there is no curtain.
        if (!gap(area, start, up, raft, budget)) {
            return null;
        }
        for (Direction toward : new Direction[]{along, along.getOpposite()}) {
            BlockPos p = start;
            for (int i = 0; i < RUN; i++) {
                p = p.relative(toward);
                // spreading stops at the first spot that fails. A failed strip adds nothing, since
                // gap gathers only on success.
                if (!area.open(p) || !gap(area, p, up, raft, budget)) {
                    break;
                }
            }
        }
        return raft.size() >= 6 ? raft : null;
    }

    // one strip of the curtain: walk one way then the other until tissue is reached, the
    // whole strip staying under `budget` blocks. gathers the strip only when both ends turn up
    // the tissue the membrane will be pulled taut between
    private static boolean gap(FleshArea area, BlockPos p, Direction up, Set<BlockPos> sheet, int budget) {
        // one list serves both directions, so `budget` caps the whole strip including p. NARROW 5
        // allows at most 5 blocks.
        List<BlockPos> column = new ArrayList<>();
        column.add(p);
        // `up` is only the positive end of `through`, which need not be vertical.
        for (Direction way : new Direction[]{up, up.getOpposite()}) {
            BlockPos q = p;
            while (true) {
                q = q.relative(way);
                // tissue is tested before openness, so each end stops on the first tissue block.
                if (area.tissue(q)) {
                    break;
                }
                if (!area.open(q) || column.size() >= budget) {
                    return false; // not open, or too wide
                }
                column.add(q);
            }
        }
        // the set drops blocks shared with strips already gathered.
        sheet.addAll(column);
        return true;
    }
}
