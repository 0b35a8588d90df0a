package com.pelnovex.binding.oldone.yog;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

/**
 * A group of Threshold blocks that moves as a whole. Each block is stored as an offset from
 * the piece's anchor together with its own state. The piece rises, falls or settles according
 * to its {@link #kind}, and removes itself some ticks after its move ends.
 */
public class ThresholdPieceEntity extends Entity implements IEntityWithComplexSpawn {

    /**
     * Any other kind value is posed and culled like RISE.
     */
    public static final byte RISE = 0;
    public static final byte FALL = 1;
    public static final byte SETTLE = 2;

    /** Time scale of a fall, in ticks; also how long a falling piece lingers after its move. */
    public static final int FALL_TICKS = 50;

    private byte kind = RISE;
    private long start;
    private int duration = 30;
    /** How far a rising or settling piece moves, in blocks. */
    private float travel = 24f;
    private float tiltX;
    private float tiltZ;
    private float spin;

    /** Offsets from the anchor, three per block; matching states. */
    private int[] offsets = new int[0];
    private BlockState[] states = new BlockState[0];

    /** The resting position of the centroid. */
    private BlockPos anchor = BlockPos.ZERO;
    /** The box of the cells relative to the anchor, used for culling. */
    private AABB extent = new AABB(0, 0, 0, 1, 1, 1);

    public ThresholdPieceEntity(
        final EntityType<? extends ThresholdPieceEntity> type, final Level level) {
        super(type, level);
        // The entity never moves after spawning. The visible move is computed by pose().
        this.noPhysics = true;
        setNoGravity(true);
    }

    /** Spawns a piece from the given cells, starting its move after {@code delay} ticks. */
    public static ThresholdPieceEntity spawn(
        final ServerLevel level, final byte kind,
        final List<BlockPos> cells, final List<BlockState> states,
        final int delay, final int duration, final float travel) {
        final ThresholdPieceEntity piece =
            new ThresholdPieceEntity(GateEntities.THRESHOLD_PIECE.get(), level);

        // The anchor is the block at the mean of the cells' centres.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        double sx = 0, sy = 0, sz = 0;
        for (final BlockPos pos : cells) {
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
            sx += pos.getX() + 0.5;
            sy += pos.getY() + 0.5;
            sz += pos.getZ() + 0.5;
        }

        // Example: cells at x 0 and 3 have centres 0.5 and 3.5. Their mean, 2.0, puts the anchor
        // at x 2, with offsets -2 and +1.
        piece.anchor = BlockPos.containing(
            sx / cells.size(), sy / cells.size(), sz / cells.size());
        piece.offsets = new int[cells.size() * 3];
        piece.states = new BlockState[cells.size()];
        for (int k = 0; k < cells.size(); k++) {
            final BlockPos off = cells.get(k).subtract(piece.anchor);
            piece.offsets[k * 3] = off.getX();
            piece.offsets[k * 3 + 1] = off.getY();
            piece.offsets[k * 3 + 2] = off.getZ();
            piece.states[k] = states.get(k);
        }

        piece.kind = kind;
        piece.start = level.getGameTime() + delay;
        // At least one tick, so progress() never divides by zero.
        piece.duration = Math.max(1, duration);
        piece.travel = travel;
        // Random tilt and spin: falls tilt less, settles spin less.
        final RandomSource r = level.random;
        // Tilt lies in ±0.15 for falls and ±0.45 otherwise. Spin lies in ±0.3 for settles and ±0.8
        // otherwise.
        piece.tiltX = (r.nextFloat() - 0.5f) * (kind == FALL ? 0.3f : 0.9f);
        piece.tiltZ = (r.nextFloat() - 0.5f) * (kind == FALL ? 0.3f : 0.9f);
        piece.spin = (r.nextFloat() - 0.5f) * (kind == SETTLE ? 0.6f : 1.6f);

        piece.computeExtent();
        // X and Z sit at the block's centre, Y at the anchor's floor.
        piece.moveTo(piece.anchor.getX() + 0.5, piece.anchor.getY(), piece.anchor.getZ() + 0.5,
            0f, 0f);
        level.addFreshEntity(piece);
        return piece;
    }

    /**
     * Mins and maxes start at 0, so the box always holds the anchor cell. The +1 covers the far
     * block.
     */
    private void computeExtent() {
        int minX = 0, minY = 0, minZ = 0, maxX = 0, maxY = 0, maxZ = 0;
        for (int k = 0; k < states.length; k++) {
            minX = Math.min(minX, offsets[k * 3]);
            minY = Math.min(minY, offsets[k * 3 + 1]);
            minZ = Math.min(minZ, offsets[k * 3 + 2]);
            maxX = Math.max(maxX, offsets[k * 3]);
            maxY = Math.max(maxY, offsets[k * 3 + 1]);
            maxZ = Math.max(maxZ, offsets[k * 3 + 2]);
        }
        this.extent = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
    }

    public byte kind() {
        return kind;
    }

    public BlockPos anchor() {
        return anchor;
    }

    public int size() {
        return states.length;
    }

    public BlockState state(final int k) {
        return states[k];
    }

    /** The world position of a cell at rest. */
    public BlockPos target(final int k) {
        return anchor.offset(offsets[k * 3], offsets[k * 3 + 1], offsets[k * 3 + 2]);
    }

    /** 0 before the move, 1 after it. */
    public float progress(final float partialTick) {
        // The move begins one tick after start. With duration 30 and partialTick 0, progress is 0
        // at start+1 and reaches 1 at start+31.
        return Mth.clamp((level().getGameTime() - start - 1 + partialTick) / duration, 0f, 1f);
    }

    /** True once the move has begun. */
    public boolean begun(final float partialTick) {
        return level().getGameTime() - start - 1 + partialTick >= 0f;
    }

    /**
     * The current lift and tilt about the anchor, written into {@code out} as
     * (dy, tiltX, tiltZ, spin).
     */
    public void pose(final float partialTick, final float[] out) {
        final float t = progress(partialTick);
        switch (kind) {
            case FALL -> {
                // Clamped at zero so a delayed fall holds still. Age 10 gives dy -4.5 blocks; age
                // 50 gives -92.5.
                float age = (level().getGameTime() - start - 1 + partialTick);
                age = Math.max(0f, age);
                // Accelerating drop: s = v0 t + g t², t in ticks.
                final float v0 = 0.10f;
                final float g = 0.035f;
                out[0] = -(g * age * age) - v0 * age;
                // The tilt grows with the time fallen.
                final float k = age / FALL_TICKS;
                out[1] = tiltX * k * 6f;
                out[2] = tiltZ * k * 6f;
                out[3] = spin * k * 2f;
            }
            case SETTLE -> {
                // Smoothstep down from travel to level, untilting as it goes.
                final float e = t * t * (3f - 2f * t);
                out[0] = travel * (1f - e);
                final float left = 1f - e;
                out[1] = tiltX * left * 0.5f;
                out[2] = tiltZ * left * 0.5f;
                out[3] = spin * left;
            }
            default -> {
                // Back-eased rise from travel below to rest: e = 1 + (s+1) u³ + s u², u = t - 1.
                final float u = t - 1f;
                final float s = 0.9f;
                // e runs from 0 to 1 but overshoots first. At t = 0.8, e ≈ 1.021, about 0.5 blocks
                // above rest for travel 24.
                final float e = 1f + (s + 1f) * u * u * u + s * u * u;
                out[0] = -travel * (1f - e);
                final float left = (1f - t) * (1f - t);
                out[1] = tiltX * left;
                out[2] = tiltZ * left;
                out[3] = spin * left;
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server removes it. It lingers FALL_TICKS after a fall and 8 ticks after other
        // moves.
        if (!level().isClientSide && level().getGameTime() > start + duration + (kind == FALL ? FALL_TICKS : 8)) {
            discard();
        }
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {}

    @Override
    public void writeSpawnData(final RegistryFriendlyByteBuf buffer) {
        buffer.writeByte(kind);
        buffer.writeLong(start);
        buffer.writeVarInt(duration);
        buffer.writeFloat(travel);
        buffer.writeFloat(tiltX);
        buffer.writeFloat(tiltZ);
        buffer.writeFloat(spin);
        buffer.writeBlockPos(anchor);
        buffer.writeVarInt(states.length);
        for (int k = 0; k < states.length; k++) {
            buffer.writeByte(offsets[k * 3]);
            buffer.writeByte(offsets[k * 3 + 1]);
            buffer.writeByte(offsets[k * 3 + 2]);
            buffer.writeVarInt(Block.getId(states[k]));
        }
    }

    @Override
    public void readSpawnData(final RegistryFriendlyByteBuf buffer) {
        this.kind = buffer.readByte();
        this.start = buffer.readLong();
        this.duration = buffer.readVarInt();
        this.travel = buffer.readFloat();
        this.tiltX = buffer.readFloat();
        this.tiltZ = buffer.readFloat();
        this.spin = buffer.readFloat();
        this.anchor = buffer.readBlockPos();
        final int n = buffer.readVarInt();
        this.offsets = new int[n * 3];
        this.states = new BlockState[n];
        for (int k = 0; k < n; k++) {
            this.offsets[k * 3] = buffer.readByte();
            this.offsets[k * 3 + 1] = buffer.readByte();
            this.offsets[k * 3 + 2] = buffer.readByte();
            this.states[k] = Block.stateById(buffer.readVarInt());
        }
        // The extent isn't sent; it is rebuilt from the received offsets.
        computeExtent();
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The box covers where pose() draws the piece: 120 below for falls, travel+2 above for
        // settles, and travel+2 below for rises.
        final AABB box = extent.move(anchor.getX(), anchor.getY(), anchor.getZ()).inflate(2.0);
        return kind == FALL ? box.expandTowards(0, -120, 0)
            : kind == SETTLE ? box.expandTowards(0, travel + 2.0, 0)
                : box.expandTowards(0, -travel - 2.0, 0);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(final double distance) {
        // Visible out to 160 blocks.
        return distance < 256.0 * 100.0;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    /**
     * Pieces are never written to disk, which is why the save hooks below are empty.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean canChangeDimensions(final Level from, final Level to) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(final CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(final CompoundTag tag) {}
}
