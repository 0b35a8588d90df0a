package com.pelnovex.binding.oldone.yog;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.endoftimes.EotBlocks;
import com.pelnovex.binding.endoftimes.PupilMembraneBlock;
import com.pelnovex.binding.endoftimes.VoidTerrain;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Threshold around an eyeball: its layout is worked out in the
 * background from {@link ThresholdLayout}, then its pieces rise out of
 * the floor and are placed as they land, the wall is mended while it
 * stands, its glow changes in waves from the gate, and by phase it comes
 * down again piece by piece.
 */
final class Threshold {

    /** Shell cells checked per call while mending. */
    private static final int MEND_BUDGET = 700;
    /** Wave speed across the wall, blocks per tick. */
    private static final double WAVE_SPEED = 0.45;
    /** How long someone standing on a crumbling piece can hold it up. */
    private static final int HOLD_TICKS = 12 * 20;

    private final VoidTerrain.Eyeball eyeball;
    private final CompletableFuture<ThresholdLayout> future;
    @Nullable
    private ThresholdLayout layout;

    /** Shell cells that shine, sorted near-to-far from the gate. */
    private int[] glowCells = new int[0];
    private double[] glowDistance = new double[0];

    private long raiseStart = Long.MIN_VALUE;
    /** Pieces already launched into the air, and pieces already landed. */
    private final BitSet launched = new BitSet();
    private final BitSet landed = new BitSet();
    /** Every rising piece has landed. */
    private boolean raised;
    private boolean scheduled;
    /** Rotating cursor through the shell when mending. */
    private int mendCursor;
    private int phase = 1;
    private boolean rimFallen;
    private boolean rimDone;
    /** The phase the running wave spreads (or -1), and how far it has got. */
    private int waveTo = -1;
    private int waveCursor;
    private long waveStart;
    private long growStart = Long.MIN_VALUE;
    private final BitSet grown = new BitSet();
    private boolean growDone;
    private final BitSet gone = new BitSet();
    private long crumbleStart = Long.MIN_VALUE;
    private int[] crumbleOrder = new int[0];
    /** When someone was first found holding up each piece. */
    private final Map<Integer, Long> heldSince = new HashMap<>();
    private boolean fellThisTick;

    Threshold(VoidTerrain.Eyeball eyeball, int seed) {
        this.eyeball = eyeball;
        // The layout is worked out off the server thread and read only through layout().
        this.future = CompletableFuture.supplyAsync(
                () -> ThresholdLayout.of(eyeball, seed), Util.backgroundExecutor());
    }

    @Nullable
    ThresholdLayout layout() {
        // The future is joined only once done, so the tick never waits on the background work.
        if (this.layout == null && this.future.isDone()) {
            ThresholdLayout l;
            try {
                l = this.future.join();
            } catch (RuntimeException e) {
                BindingMod.LOGGER.error("The Threshold of eyeball ({}, {}) couldn't be worked out",
                        this.eyeball.ri(), this.eyeball.rj(), e);
                return null;
            }
            // prepare runs once, before the layout is handed out, so the glow and crumble orders
            // exist whenever layout() is non-null.
            prepare(this.layout = l);
        }
        return this.layout;
    }

    /** The light is spread near-to-far from the gate; the order it falls in is decided here. */
    private void prepare(ThresholdLayout l) {
        List<Integer> cells = new ArrayList<>();
        for (int i = 0; i < l.cellCount(); i++) {
            byte m = l.material(i);
            // Only materials 4 and 5 enter the wave's list.
            if (m == 4 || m == 5) cells.add(i);
        }
        cells.sort(java.util.Comparator.comparingDouble(i -> distanceFromGate(l, i)));
        this.glowCells = cells.stream().mapToInt(Integer::intValue).toArray();
        this.glowDistance = new double[this.glowCells.length];
        for (int i = 0; i < this.glowCells.length; i++) {
            this.glowDistance[i] = distanceFromGate(l, this.glowCells[i]);
        }
        // Crumbling order: by position along the wall, pieces other than
        // kind 0 counted three blocks earlier; kind 3 pieces are left out.
        List<Integer> order = new ArrayList<>();
        for (ThresholdLayout.Piece p : l.pieces()) {
            if (p.kind() != 3) order.add(p.index());
        }
        // Sort key is position along the wall less 3 for kinds other than 0. A kind 1 piece at 10
        // (key 7) goes before a kind 0 piece at 8.
        order.sort(java.util.Comparator.comparingDouble(i -> l.along(
                l.pieces().get(i).cx(), l.pieces().get(i).cz())
                - (l.pieces().get(i).kind() == 0 ? 0 : 3)));
        this.crumbleOrder = order.stream().mapToInt(Integer::intValue).toArray();
    }

    private static double distanceFromGate(ThresholdLayout l, int i) {
        BlockPos p = l.pos(i);
        return Math.hypot(p.getX() + 0.5 - l.gateFoot.x, p.getZ() + 0.5 - l.gateFoot.z);
    }

    boolean raised() {
        return this.raised;
    }

    /** Begin the rising, every piece launching where the drawing says and at its time. */
    void raise(long now) {
        this.raiseStart = now;
        this.launched.clear();
        this.landed.clear();
        this.raised = false;
        this.scheduled = false;
    }

    /**
     * Launch pieces when their time comes, and place each when its piece
     * lands. Returns whether the whole rising has landed.
     */
    boolean tickRaise(ServerLevel level, long now) {
        ThresholdLayout l = layout();
        if (l == null) return false;
        if (!this.scheduled) {
            // On the first tick, start at most four ticks in so that no piece is skipped.
            this.scheduled = true;
            // Worked example: raise at tick 100 but first tick here at 130 gives raiseStart 126
            // and age 4.
            if (now - this.raiseStart > 4) this.raiseStart = now - 4;
        }
        long age = now - this.raiseStart;
        boolean all = true;
        int sounds = 0;
        for (ThresholdLayout.Piece p : l.pieces()) {
            if (p.kind() != 0 && p.kind() != 1) continue;
            if (this.landed.get(p.index())) continue;
            all = false;
            if (!this.launched.get(p.index()) && age >= p.launch()) {
                this.launched.set(p.index());
                List<BlockPos> cells = new ArrayList<>();
                List<BlockState> blocks = new ArrayList<>();
                gather(level, l, p, cells, blocks, true);
                // Nothing to fill right now, so the piece counts as landed without an entity and
                // without lay.
                if (cells.isEmpty()) {
                    this.landed.set(p.index());
                    continue;
                } else {
                    ThresholdPieceEntity.spawn(level, (byte) 0,
                            cells, blocks, 0, p.rise(), (float) p.depth());
                    // sounds is bumped on every launch, before the index test, so only the first
                    // piece launched in a tick can make the rise sound, and only if its index is a
                    // multiple of three.
                    if (sounds++ < 1 && p.index() % 3 == 0) {
                        level.playSound(null, p.cx(), p.cy() - p.depth() * 0.5, p.cz(),
                                GateSounds.RISE.get(), SoundSource.HOSTILE, 2.2F,
                                0.8F + level.random.nextFloat() * 0.4F);
                    }
                }
            }
            // With rise 0 a piece launches and lands in the same tick.
            if (this.launched.get(p.index()) && age >= p.launch() + p.rise()) {
                this.landed.set(p.index());
                lay(level, l, p);
                if (p.index() % 2 == 0 || p.kind() == 1) {
                    level.playSound(null, p.cx(), p.cy(), p.cz(), GateSounds.LAND.get(),
                            SoundSource.HOSTILE, p.kind() == 1 ? 2.4F : 1.8F,
                            0.85F + level.random.nextFloat() * 0.3F);
                }
            }
        }
        // all stays false if any piece was unlanded when its turn in the loop came, even if it
        // lands now, so raised turns true one tick after the last piece lands.
        if (all) this.raised = true;
        return this.raised;
    }

    /** A piece lands: its cells are placed where no body is in the way, with a puff of dust. */
    private void lay(ServerLevel level, ThresholdLayout l, ThresholdLayout.Piece p) {
        List<AABB> bodies = bodies(level, p, l);
        int n = 0;
        for (int i : p.cells()) if (place(level, l, i, bodies)) n++;
        if (n > 0) {
            BlockState dust = ThresholdBlocks.STONE.get().defaultBlockState();
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, dust),
                    p.cx(), p.cy() + 0.6, p.cz(), Math.min(24, 4 + n / 3), 1.4, 0.3, 1.4, 0.05);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    p.cx(), p.cy() + 0.8, p.cz(), 8, 1.2, 0.3, 1.2, 0.02);
        }
    }

    /** The boxes of everything alive around a piece's cells. */
    private static List<AABB> bodies(ServerLevel level, ThresholdLayout.Piece p, ThresholdLayout l) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (int i : p.cells()) {
            BlockPos c = l.pos(i);
            minX = Math.min(minX, c.getX()); minY = Math.min(minY, c.getY()); minZ = Math.min(minZ, c.getZ());
            maxX = Math.max(maxX, c.getX()); maxY = Math.max(maxY, c.getY()); maxZ = Math.max(maxZ, c.getZ());
        }
        List<AABB> list = new ArrayList<>();
        // A piece with no cells gives no boxes, so nothing blocks it.
        if (minX > maxX) return list;
        // The box runs from three below the lower of cell and floor to two above the higher,
        // widened two blocks sideways so it covers every room() around the cells.
        AABB box = new AABB(minX, Math.min(minY, l.floorY) - 3, minZ,
                maxX + 1, Math.max(maxY, l.floorY) + 2, maxZ + 1).inflate(2, 0, 2);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box)) list.add(e.getBoundingBox());
        return list;
    }

    /**
     * The space that must be free of bodies before a cell is placed: a
     * column one block around it, between the floor and the cell.
     */
    private static AABB room(ThresholdLayout l, BlockPos pos) {
        // Cell at y 70 over floor 64 gives a 3-by-3 column from y 65 to 71. A cell at or below the
        // floor gives one from two below the cell up to the floor's top.
        return pos.getY() > l.floorY
                ? new AABB(pos.getX() - 1, l.floorY + 1, pos.getZ() - 1,
                        pos.getX() + 2, pos.getY() + 1, pos.getZ() + 2)
                : new AABB(pos.getX() - 1, pos.getY() - 2, pos.getZ() - 1,
                        pos.getX() + 2, l.floorY + 1, pos.getZ() + 2);
    }

    /**
     * Set one shell cell to where the drawing puts it, unless a body is in
     * the way. Returns whether the cell was placed.
     */
    private boolean place(ServerLevel level, ThresholdLayout l, int i, @Nullable List<AABB> bodies) {
        BlockPos pos = l.pos(i);
        if (!level.isLoaded(pos)) return false;
        BlockState now = level.getBlockState(pos);
        byte role = l.role(i);
        if (!ThresholdLayout.fits(role, now.isAir(), now.getBlock() instanceof PupilMembraneBlock)) return false;
        AABB room = room(l, pos);
        // Without a prepared list the entities in the room are looked up directly. mend uses this
        // path.
        if (bodies == null) {
            if (!level.getEntitiesOfClass(LivingEntity.class, room).isEmpty()) return false;
        } else {
            for (AABB b : bodies) if (b.intersects(room)) return false;
        }
        byte mat = l.material(i);
        // UPDATE_CLIENTS sends the change to clients without neighbour updates.
        level.setBlock(pos, ThresholdBlocks.state(mat, this.phase), net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
        return true;
    }

    /**
     * The cells of a piece and the blocks they take, in the current
     * phase. Cells with role bit 2 count only for kind 2 pieces. With
     * {@code onlyEmpty}, only loaded cells that may be filled right now.
     */
    private void gather(ServerLevel level, ThresholdLayout l, ThresholdLayout.Piece p,
                        List<BlockPos> cells, List<BlockState> blocks, boolean onlyEmpty) {
        for (int i : p.cells()) {
            // Role bit 2 cells belong to the growth of kind 2 pieces.
            if ((l.role(i) & 2) != 0 && p.kind() != 2) continue;
            BlockPos pos = l.pos(i);
            if (onlyEmpty) {
                if (!level.isLoaded(pos)) continue;
                BlockState now = level.getBlockState(pos);
                if (!ThresholdLayout.fits(l.role(i), now.isAir(), now.getBlock() instanceof PupilMembraneBlock)) continue;
            }
            cells.add(pos);
            blocks.add(ThresholdBlocks.state(l.material(i), this.phase));
        }
    }

    /**
     * Bring the standing wall back to whole, a bounded number of cells per
     * call: missing wanted cells are placed, unwanted ones lifted when no
     * one is near, and glow blocks set to the current phase when no wave
     * is running. Does nothing once the crumbling has begun.
     */
    void mend(ServerLevel level, Supplier<Vec3> landing) {
        ThresholdLayout l = layout();
        if (l == null || !this.raised || this.crumbleStart != Long.MIN_VALUE) return;
        int total = l.cellCount();
        for (int k = 0; k < MEND_BUDGET; k++) {
            int i = this.mendCursor;
            // The cursor wraps around the shell. With 700 cells per call, a 2100-cell shell is
            // swept in three calls.
            this.mendCursor = (this.mendCursor + 1) % total;
            byte m = l.material(i);
            if (m == 0) continue;
            byte role = l.role(i);
            // Cells with role bit 2 are wanted only once the kind 2 pieces have all grown.
            boolean wanted = (role & 2) == 0 || this.growDone;
            if ((role & 4) != 0 && this.rimFallen) {
                // Rim cells (bit 4) are left alone while the rim is falling, and lifted once it is
                // done.
                if (this.rimDone) wanted = false; else continue; // the rim is still falling
            }
            BlockPos pos = l.pos(i);
            if (!level.isLoaded(pos)) continue;
            BlockState now = level.getBlockState(pos);
            if (now.getBlock() instanceof ThresholdBlock) {
                if (!wanted) {
                    // An unwanted cell near a player stays for now. A later sweep tries it again.
                    if (!nearAnyone(level, pos)) {
                        lift(level, l, i);
                        carryOff(level, java.util.List.of(pos), landing);
                    }
                } else if (now.getBlock() instanceof ThresholdGlowBlock
                        && now.getValue(ThresholdGlowBlock.PHASE) != this.phase
                        && this.waveTo < 0) {
                    level.setBlock(pos, now.setValue(ThresholdGlowBlock.PHASE, this.phase),
                            net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
                }
            } else if (wanted) {
                place(level, l, i, null);
            }
        }
    }

    /** Whether any player is within a few blocks of the cell. */
    private static boolean nearAnyone(ServerLevel level, BlockPos pos) {
        for (ServerPlayer p : level.players()) {
            // Near means within 2.5 blocks on x and z, and from 2 below to 5 above the cell.
            if (Math.abs(p.getX() - (pos.getX() + 0.5)) < 2.5
                    && Math.abs(p.getZ() - (pos.getZ() + 0.5)) < 2.5
                    && p.getY() > pos.getY() - 2 && p.getY() < pos.getY() + 5) {
                return true;
            }
        }
        return false;
    }

    /** Whether a player who is not spectating stands right above the cell. */
    private static boolean standingOn(ServerLevel level, BlockPos pos) {
        for (ServerPlayer p : level.players()) {
            // Standing on means within 0.9 blocks on x and z, and between 0.5 and 4 above the
            // cell.
            if (Math.abs(p.getX() - (pos.getX() + 0.5)) < 0.9
                    && Math.abs(p.getZ() - (pos.getZ() + 0.5)) < 0.9
                    && p.getY() > pos.getY() + 0.5 && p.getY() < pos.getY() + 4
                    && !p.isSpectator()) {
                return true;
            }
        }
        return false;
    }

    /** Takes a cell off the wall: back to pupil membrane if its role has bit 8, otherwise to air. */
    private static void lift(ServerLevel level, ThresholdLayout l, int i) {
        BlockPos pos = l.pos(i);
        // Role bit 8 marks cells that were pupil membrane before the wall.
        BlockState back = (l.role(i) & 8) != 0
                ? EotBlocks.PUPIL_MEMBRANE.get().defaultBlockState()
                : Blocks.AIR.defaultBlockState();
        level.setBlock(pos, back, net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
    }

    /** Start the glow changing to the given phase, spreading out from the gate. */
    void wave(int to, long now) {
        // The phase changes at once, so cells placed during the wave already take the new phase.
        // mend leaves glow alone until the wave ends.
        this.phase = to;
        this.waveTo = to;
        this.waveCursor = 0;
        this.waveStart = now;
    }

    int phase() {
        return this.phase;
    }

    /** Set the phase without running a wave. */
    void setPhase(int to) {
        this.phase = to;
    }

    void tickWave(ServerLevel level, long now) {
        if (this.waveTo < 0) return;
        ThresholdLayout l = layout();
        if (l == null) return;
        // The wave to phase 4 runs faster.
        double reach = (now - this.waveStart) * WAVE_SPEED * (this.waveTo == 4 ? 2.2 : 1.0);
        while (this.waveCursor < this.glowCells.length
                && this.glowDistance[this.waveCursor] <= reach) {
            BlockPos pos = l.pos(this.glowCells[this.waveCursor++]);
            // An unloaded cell is passed over for good by the wave. mend sets its phase once the
            // wave has ended.
            if (!level.isLoaded(pos)) continue;
            BlockState st = level.getBlockState(pos);
            if (st.getBlock() instanceof ThresholdGlowBlock
                    && st.getValue(ThresholdGlowBlock.PHASE) != this.waveTo) {
                level.setBlock(pos, st.setValue(ThresholdGlowBlock.PHASE, this.waveTo),
                        net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
            }
        }
        // waveTo back to -1 lets mend set the phase of any glow block the wave missed.
        if (this.waveCursor >= this.glowCells.length) this.waveTo = -1;
    }

    /** Start growing the kind 2 pieces, once. */
    void grow(long now) {
        if (this.growStart == Long.MIN_VALUE) this.growStart = now;
    }

    void tickGrow(ServerLevel level, long now) {
        ThresholdLayout l = layout();
        if (l == null || this.growStart == Long.MIN_VALUE) return;
        long age = now - this.growStart;
        for (ThresholdLayout.Piece p : l.pieces()) {
            if (p.kind() != 2 || this.grown.get(p.index())) continue;
            // The entity spawns only on the exact tick age equals launch. A piece whose launch
            // tick is missed, as after assumeRaised sets growStart to 0, gets no entity and is
            // placed directly by the check below.
            if (age == p.launch()) {
                List<BlockPos> cells = new ArrayList<>();
                List<BlockState> blocks = new ArrayList<>();
                gather(level, l, p, cells, blocks, true);
                if (!cells.isEmpty())
                    ThresholdPieceEntity.spawn(level, (byte) 2,
                            cells, blocks, 0, p.rise(), 7);
            }
            if (age >= p.launch() + p.rise()) {
                this.grown.set(p.index());
                List<AABB> bodies = bodies(level, p, l);
                for (int i : p.cells()) place(level, l, i, bodies);
                // The landing sound plays only within five ticks of the due landing, so late
                // placements stay quiet.
                if (age < p.launch() + p.rise() + 5) {
                    level.playSound(null, p.cx(), p.cy(), p.cz(), GateSounds.LAND.get(),
                            SoundSource.HOSTILE, 1.6F, 1.2F);
                }
            }
        }
        boolean all = true;
        for (ThresholdLayout.Piece p : l.pieces()) {
            // With no kind 2 pieces this stays true, so growDone is true after the first tick.
            all &= p.kind() != 2 || this.grown.get(p.index());
        }
        this.growDone = all;
    }

    /** Let the rim pieces (kind 3) start to fall. */
    void breakRim() {
        this.rimFallen = true;
    }

    void tickRim(ServerLevel level, long now, Supplier<Vec3> landing) {
        ThresholdLayout l = layout();
        if (l == null || !this.rimFallen) return;
        // The rim moves only every third tick, and at most one rim piece falls per call.
        if (now % 3 != 0 || this.rimDone) return;
        boolean left = false;
        for (ThresholdLayout.Piece p : l.pieces()) {
            if (p.kind() != 3 || this.gone.get(p.index())) continue;
            left = true;
            // A rim piece waits while anyone is near it, and the loop tries the next one.
            if (fall(level, l, p, now, true, landing)) break;
        }
        if (!left) this.rimDone = true;
    }

    /**
     * The whole of one piece goes at once: its blocks are lifted, loose
     * items on it carried off, and a falling entity spawned in its place.
     * Returns whether it went.
     *
     * With {@code hold} the piece waits as long as anyone is near it;
     * without, it waits up to {@link #HOLD_TICKS} while someone stands on it.
     */
    private boolean fall(ServerLevel level, ThresholdLayout l, ThresholdLayout.Piece p, long now,
                         boolean hold, Supplier<Vec3> landing) {
        // Reset on every call. tickCrumble reads it to tell a real fall from a piece that was only
        // marked gone.
        this.fellThisTick = false;
        List<BlockPos> cells = new ArrayList<>();
        List<BlockState> blocks = new ArrayList<>();
        boolean someone = false;
        for (int i : p.cells()) {
            BlockPos pos = l.pos(i);
            // One unloaded cell keeps the whole piece in place, so a piece never falls in part.
            if (!level.isLoaded(pos)) return false;
            BlockState st = level.getBlockState(pos);
            if (st.getBlock() instanceof ThresholdBlock) {
                cells.add(pos);
                blocks.add(st);
                someone |= hold ? nearAnyone(level, pos) : standingOn(level, pos);
            }
        }
        // With no wall block left the piece counts as gone but spawns nothing. fellThisTick stays
        // false, so tickCrumble moves on to the next piece.
        if (cells.isEmpty()) {
            this.gone.set(p.index());
            return false;
        }
        if (someone) {
            // heldSince keeps the first tick someone was found. With hold the piece waits as long
            // as anyone is near. Without it, the piece falls after 240 ticks (12 * 20) even with
            // someone on it.
            long since = this.heldSince.computeIfAbsent(p.index(), k -> now);
            if (hold || now - since < HOLD_TICKS) return false;
        }
        this.heldSince.remove(p.index());
        this.gone.set(p.index());
        this.fellThisTick = true;
        for (int k = 0; k < cells.size(); k++) {
            // Cells hold positions, so the shell index is looked up again because lift needs the
            // cell's role.
            int i = l.index(cells.get(k).getX(), cells.get(k).getY(), cells.get(k).getZ());
            lift(level, l, i);
        }
        carryOff(level, cells, landing);
        ThresholdPieceEntity.spawn(level, (byte) 1, cells, blocks, 0, 1, 0);
        level.playSound(null, p.cx(), p.cy(), p.cz(), GateSounds.CRUMBLE.get(),
                SoundSource.HOSTILE, 1.8F, 0.8F + level.random.nextFloat() * 0.4F);
        BlockState dust = ThresholdBlocks.STONE.get().defaultBlockState();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, dust),
                p.cx(), p.cy() + 0.5, p.cz(), 18, 1.2, 0.4, 1.2, 0.08);
        return true;
    }

    /** The light goes out: a wave to phase 4. */
    void dim(long now) {
        wave(4, now);
    }

    /** Start the crumbling, once. */
    void crumble(long now) {
        if (this.crumbleStart == Long.MIN_VALUE) this.crumbleStart = now;
    }

    /**
     * Move the item entities and experience orbs lying on the given cells
     * (up to three blocks above them) to the landing spot.
     */
    private static void carryOff(ServerLevel level, List<BlockPos> cells, Supplier<Vec3> landing) {
        if (cells.isEmpty()) return;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos c : cells) {
            minX = Math.min(minX, c.getX()); minY = Math.min(minY, c.getY()); minZ = Math.min(minZ, c.getZ());
            maxX = Math.max(maxX, c.getX()); maxY = Math.max(maxY, c.getY()); maxZ = Math.max(maxZ, c.getZ());
        }
        Set<BlockPos> under = new HashSet<>(cells);
        // The box reaches three blocks above the highest cell, matching the depth over() checks.
        AABB box = new AABB(minX, minY, minZ, maxX + 1, maxY + 1 + 3, maxZ + 1);
        List<Entity> loose = new ArrayList<>();
        loose.addAll(level.getEntitiesOfClass(ItemEntity.class, box,
                drop -> drop.isAlive() && over(under, drop)));
        loose.addAll(level.getEntitiesOfClass(ExperienceOrb.class, box,
                orb -> orb.isAlive() && over(under, orb)));
        if (loose.isEmpty()) return;
        Vec3 spot = landing.get();
        for (Entity thing : loose) {
            // Lifted 0.3 and stopped, and items get unlimited lifetime so they do not despawn at
            // the landing spot.
            thing.teleportTo(spot.x, spot.y + 0.3, spot.z);
            thing.setDeltaMovement(Vec3.ZERO);
            if (thing instanceof ItemEntity item) item.setUnlimitedLifetime();
        }
        level.sendParticles(ParticleTypes.END_ROD, spot.x, spot.y + 0.6, spot.z, 6, 0.25, 0.25, 0.25, 0.02);
    }

    /** Whether one of the cells lies at or up to three blocks below the entity's feet. */
    private static boolean over(Set<BlockPos> cells, Entity thing) {
        int x = Mth.floor(thing.getX());
        int z = Mth.floor(thing.getZ());
        int y = Mth.floor(thing.getY());
        // Checks the feet block and the three below it.
        for (int by = y; by >= y - 3; by--) {
            if (cells.contains(new BlockPos(x, by, z))) return true;
        }
        return false;
    }

    /** Tick the crumbling; {@code true} once the wall is completely gone. */
    boolean tickCrumble(ServerLevel level, long now, Supplier<Vec3> landing) {
        ThresholdLayout l = layout();
        if (l == null) return false;
        // crumbleStart is also set here if crumble() was never called.
        if (this.crumbleStart == Long.MIN_VALUE) this.crumbleStart = now;
        // A pass runs every fifth tick from crumbleStart.
        if ((now - this.crumbleStart) % 5 == 0) {
            for (int k : this.crumbleOrder) {
                if (this.gone.get(k)) continue;
                fall(level, l, l.pieces().get(k), now, false, landing);
                // The first piece that does not go, whether held or partly unloaded, stops the
                // pass. Later pieces wait behind it, which keeps the order.
                if (!this.gone.get(k)) break;
                // A piece that really fell ends this pass, so at most one piece falls every five
                // ticks. Pieces with no wall block left are marked gone with fellThisTick false,
                // so the pass steps past them in the same tick.
                if (!this.heldSince.containsKey(k) && this.fellThisTick) break;
            }
        }
        // Kind 3 pieces are not in crumbleOrder, so the rim does not hold this up.
        for (int k : this.crumbleOrder) if (!this.gone.get(k)) return false;
        return true;
    }

    /** The loaded inner spots of the layout that can be stood on. */
    List<Vec3> stands(ServerLevel level) {
        ThresholdLayout l = layout();
        List<Vec3> list = new ArrayList<>();
        if (l == null) return list;
        for (BlockPos feet : l.innerStands()) {
            if (level.isLoaded(feet) && YogArena.standable(level, feet)) {
                list.add(Vec3.atBottomCenterOf(feet));
            }
        }
        return list;
    }

    String info() {
        ThresholdLayout l = layout();
        if (l == null) return "Threshold: still being worked out";
        int pieces = 0;
        // Counts only kinds 0 and 1, the same pieces tracked in landed.
        for (ThresholdLayout.Piece p : l.pieces()) if (p.kind() == 0 || p.kind() == 1) pieces++;
        return String.format("Threshold: heart %.1f %.1f %.1f, %d shards (%d landed), %d pillars, raised %s, light %d, rim %s, crumbling %s (%d gone)",
                l.heart.x, l.heart.y, l.heart.z, pieces, this.landed.cardinality(), l.pillars().size(),
                this.raised, this.phase, this.rimFallen ? "fallen" : "whole",
                this.crumbleStart != Long.MIN_VALUE, this.gone.cardinality());
    }

    /** Mark the wall as already raised for a fight restored at the given phase. */
    void assumeRaised(int fightPhase) {
        this.raised = true;
        this.growDone = fightPhase >= 2;
        // growStart 0 makes the next tickGrow place every ungrown kind 2 piece directly, with no
        // entity and no sound.
        if (fightPhase >= 2 && this.growStart == Long.MIN_VALUE) this.growStart = 0;
        this.rimFallen = fightPhase >= 3;
        this.rimDone = this.rimFallen;
    }
}
