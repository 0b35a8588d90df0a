/*
 * Keeps a per-level saved map from each open rift's heart position to the game time it closes, and
 * drives the per-player cycle of rifts opening in the Deep and pulling at players who stand in
 * them. tick reads a next-opening time from the player's persistent data. When that time is due
 * and no open rift lies within 150 blocks, findSpot searches around the player, open builds the
 * frame and records the heart both here and in its block entity, and announce tells the player.
 * touch counts consecutive ticks spent in a rift and, at PULL_TICKS, leaves a flag that
 * takeThrough consumes once. Closed entries are pruned lazily by nearest, and save/load write the
 * map as a list of pos/closes pairs.
 */
package com.pelnovex.binding.deep;

import com.pelnovex.binding.block.DeepRiftBlock;
import com.pelnovex.binding.block.RiftHeartBlockEntity;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModDimensions;
import com.pelnovex.binding.registry.ModSounds;
import com.pelnovex.binding.voodoo.Scrying;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The rifting: tears open on the solid ground of the Deep, away from a Maw and from each other.
 * Open rifts are kept with the time each one closes.
 */
public class Rifts extends SavedData {

    /**
     * Key under which the level's data storage saves and finds this record.
     */
    private static final String NAME = "binding_rifts";

    /** Time open, as ticks. */
    public static final int OPEN_MIN = 3 * 60 * 20;
    /**
     * At 20 ticks a second this gives 3 to 4.5 minutes; both ends are inclusive through between.
     */
    public static final int OPEN_MAX = 5400;

    /**
     * The first rift comes 1200 to 3600 ticks after arrival. Later rifts come 2400 to 6000 ticks
     * after the previous one closes.
     */
    private static final int FIRST_MIN = 60 * 20;
    private static final int FIRST_MAX = 3 * 60 * 20;
    private static final int GAP_MIN = 2 * 60 * 20;
    private static final int GAP_MAX = 5 * 60 * 20;

    /** How far from the player a rift opens on its own. */
    private static final int NEAR_MIN = 40;
    /**
     * Distances in blocks, used only for the random all-around search, not for openInFront.
     */
    private static final int NEAR_MAX = 90;

    /** Ticks of standing in a rift before it takes the player through. */
    private static final int PULL_TICKS = 20;

    /**
     * Per-player keys in persistent data: NEXT is the absolute game time of the next attempt, PULL
     * the count of consecutive ticks in a rift, PULL_AT the last tick counted, and THROUGH the
     * flag left after a full pull.
     */
    private static final String NEXT = "binding_deep_rift_next";
    private static final String PULL = "binding_deep_rift_pull";
    private static final String PULL_AT = "binding_deep_rift_pull_at";
    private static final String THROUGH = "binding_deep_rift_through";

    /** The frame: half-width of each row, bottom to top. */
    private static final int[] ROWS = {0, 1, 2, 2, 2, 1, 0};
    /**
     * The frame is 7 blocks tall and 5 wide at most, 23 blocks in all; the heart sits at the
     * centre of row 3, the middle of the three widest rows.
     */
    private static final int HEART_ROW = 3;

    /**
     * RGB colour, each channel from 0 to 1, for the dust particles.
     */
    private static final Vector3f GREEN = new Vector3f(0.35f, 0.95f, 0.5f);

    /**
     * Keys are immutable heart positions and values are absolute game times; an entry whose time
     * is at or before now counts as closed.
     */
    private final Map<BlockPos, Long> open = new HashMap<>();

    /**
     * computeIfAbsent loads the saved copy or creates an empty one, then returns the same instance
     * on later calls for this level.
     */
    public static Rifts get(ServerLevel level) {
        Factory<Rifts> type = new Factory<>(Rifts::new, Rifts::load);
        return level.getDataStorage().computeIfAbsent(type, NAME);
    }

    public void add(BlockPos heart, long closesAt) {
        Long old = open.put(heart.immutable(), closesAt);
        // old is unboxed for the comparison, so the record is marked dirty only when the entry is
        // new or its closing time changed.
        if (old == null || old != closesAt) {
            setDirty();
        }
    }

    public void remove(BlockPos heart) {
        // Marks the record dirty only if an entry was actually removed.
        if (open.remove(heart) != null) {
            setDirty();
        }
    }

    /** The nearest open rift within range, dropping ones that have already closed. */
    @Nullable
    public BlockPos nearest(BlockPos from, long now, double range) {
        BlockPos best = null;
        // Starts at range squared, so only rifts strictly closer than range can win. Distance is
        // horizontal only; height is ignored.
        double bestSq = range * range;
        Iterator<Map.Entry<BlockPos, Long>> it = open.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Long> entry = it.next();
            if (entry.getValue() <= now) {
                // Removing through the iterator avoids a concurrent-modification failure while
                // pruning closed rifts during the scan.
                it.remove();
                setDirty();
                continue;
            }
            double dx = entry.getKey().getX() - from.getX();
            double dz = entry.getKey().getZ() - from.getZ();
            double sq = dx * dx + dz * dz;
            if (sq < bestSq) {
                bestSq = sq;
                best = entry.getKey();
            }
        }
        return best;
    }

    // ---------------------------------------------------------------------------------------------------------------

    /** The first opening comes on its own, some time after the crossing. */
    public static void arrived(ServerPlayer player, ServerLevel deep) {
        player.getPersistentData().putLong(NEXT, deep.getGameTime() + between(player.getRandom(), FIRST_MIN, FIRST_MAX));
    }

    /**
     * Clears all four keys, so a later arrival or tick starts a fresh countdown with no leftover
     * pull.
     */
    public static void forget(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.remove(NEXT);
        data.remove(PULL);
        data.remove(PULL_AT);
        data.remove(THROUGH);
    }

    /** Counts down to the next rift opening near a player in the Deep, and opens it when due. */
    public static void tick(ServerPlayer player, ServerLevel level) {
        CompoundTag data = player.getPersistentData();
        long now = level.getGameTime();

        if (!data.contains(NEXT)) {
            // With no schedule yet, the first opening is set for later instead of firing now.
            data.putLong(NEXT, now + between(player.getRandom(), FIRST_MIN, FIRST_MAX));
            return;
        }
        if (now < data.getLong(NEXT)) {
            return;
        }

        // Not while another is still open close by.
        if (get(level).nearest(player.blockPosition(), now, 150) != null) {
            // Another open rift within 150 blocks postpones the attempt by 600 ticks rather than
            // skipping a cycle.
            data.putLong(NEXT, now + 600);
            return;
        }

        Spot spot = findSpot(level, player, false);
        if (spot == null) {
            // No usable spot this tick, so the next try is 200 ticks later.
            data.putLong(NEXT, now + 200);
            return;
        }

        int life = between(player.getRandom(), OPEN_MIN, OPEN_MAX);
        BlockPos heart = open(level, spot, now + life);
        // The next one is timed from when this one shuts, not from when it opens.
        data.putLong(NEXT, now + life + between(player.getRandom(), GAP_MIN, GAP_MAX));

        announce(player, level, heart);
    }

    /** Opens a rift in front of the player, close by. */
    public static boolean openInFront(ServerPlayer player, ServerLevel level) {
        // Uses the same checks as the timed opening, but with a fixed life of 3600 ticks and no
        // announcement.
        Spot spot = findSpot(level, player, true);
        if (spot == null) {
            return false;
        }
        open(level, spot, level.getGameTime() + 3600);
        return true;
    }

    // ---------------------------------------------------------------------------------------------------------------

    private record Spot(BlockPos base, Direction.Axis axis) {}

    /**
     * Finds somewhere to stand the frame: clear, on solid ground and not on a fluid, and away from the player's Maw.
     * {@code inFront} aims toward where the player faces rather than anywhere around them.
     */
    @Nullable
    private static Spot findSpot(ServerLevel level, ServerPlayer player, boolean inFront) {
        RandomSource random = player.getRandom();
        // Up to 24 attempts; null is returned if none passes every check.
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle;
            double distance;
            if (inFront) {
                // Adding 90 degrees to the yaw turns it into an angle whose cosine and sine give
                // the facing direction in x and z. The random spread widens with each attempt:
                // none at attempt 0, up to ±0.3 radians at attempt 8.
                angle = Math.toRadians(player.getYRot() + 90.0) + (random.nextDouble() - 0.5) * 0.3 * attempt / 4.0;
                // The search steps outward from 9 blocks at attempt 0 to 32 blocks at attempt 23.
                distance = 9 + attempt;
            } else {
                angle = random.nextDouble() * Math.PI * 2;
                // Any whole distance from 40 to 90 inclusive.
                distance = NEAR_MIN + random.nextInt(NEAR_MAX - NEAR_MIN + 1);
            }
            int x = Mth.floor(player.getX() + Math.cos(angle) * distance);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * distance);
            // Requires every chunk covering ±5 blocks around the column to be loaded, so the frame
            // and ground checks read only loaded chunks.
            if (!level.hasChunksAt(x - 5, z - 5, x + 5, z + 5)) {
                continue;
            }
            BlockPos base = ground(level, x, z);
            if (base == null) {
                continue;
            }
            BlockPos maw = Maw.target(player);
            // Skips candidates within 24 blocks of whatever position Maw.target gives for this
            // player, when it gives one.
            if (maw != null && maw.distSqr(base) < 24.0 * 24.0) {
                continue;
            }
            // The frame spreads across the lesser offset, so its face points toward the player. A
            // candidate mostly east or west of the player gets a frame running north–south.
            Direction.Axis axis = Math.abs(x - player.getX()) > Math.abs(z - player.getZ())
                    ? Direction.Axis.Z : Direction.Axis.X;
            if (fits(level, base, axis)) {
                return new Spot(base, axis);
            }
        }
        return null;
    }

    /**
     * Scans down from y 70 to 54 and returns the first clear block standing on a sturdy,
     * fluid-free top face. If the first clear block found has fluid beneath it, the column is
     * rejected outright.
     */
    @Nullable
    private static BlockPos ground(ServerLevel level, int x, int z) {
        for (int y = 70; y >= 54; y--) {
            BlockPos feet = new BlockPos(x, y, z);
            if (!clear(level, feet)) {
                continue;
            }
            BlockPos below = feet.below();
            if (level.getFluidState(below).isEmpty()
                    && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                return feet;
            }
            if (!level.getFluidState(below).isEmpty()) {
                return null;
            }
        }
        return null;
    }

    private static boolean clear(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Air or a replaceable block, such as plants, with no fluid in it.
        return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced());
    }

    /** The whole frame must be clear, over ground without fluids or holes. */
    private static boolean fits(ServerLevel level, BlockPos base, Direction.Axis axis) {
        Direction along = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        for (int row = 0; row < ROWS.length; row++) {
            for (int k = -ROWS[row]; k <= ROWS[row]; k++) {
                if (!clear(level, base.above(row).relative(along, k))) {
                    return false;
                }
            }
        }
        // Checks a 7×7 area around the base. Fluid either at ground level or at standing level
        // rejects the spot, and so does any hole at least two blocks deep. A single-block dip is
        // allowed.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                BlockPos below = base.offset(dx, -1, dz);
                if (!level.getFluidState(below).isEmpty() || !level.getFluidState(below.above()).isEmpty()) {
                    return false;
                }
                if (level.getBlockState(below).isAir() && level.getBlockState(below.below()).isAir()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Stands the frame, dresses the ground beneath, and sounds the opening. Returns the heart. */
    private static BlockPos open(ServerLevel level, Spot spot, long closesAt) {
        Direction along = spot.axis() == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        BlockState piece = ModBlocks.DEEP_RIFT.get().defaultBlockState()
                .setValue(DeepRiftBlock.AXIS, spot.axis());
        BlockState heartState = ModBlocks.RIFT_HEART.get().defaultBlockState()
                .setValue(DeepRiftBlock.AXIS, spot.axis());
        BlockPos heart = spot.base().above(HEART_ROW);

        for (int row = 0; row < ROWS.length; row++) {
            for (int k = -ROWS[row]; k <= ROWS[row]; k++) {
                BlockPos pos = spot.base().above(row).relative(along, k);
                BlockState state = row == HEART_ROW && k == 0 ? heartState : piece;
                // Flag 3 updates neighbouring blocks and sends the change to clients.
                level.setBlock(pos, state, 3);
            }
        }
        // The heart's block entity learns its closing time only if the placed block created a
        // RiftHeartBlockEntity.
        if (level.getBlockEntity(heart) instanceof RiftHeartBlockEntity be) {
            be.setClosesAt(closesAt);
        }
        get(level).add(heart, closesAt);

        // A thin veining of eldritch growth on the ground around where a rift stands.
        RandomSource random = level.random;
        BlockState veins = ModBlocks.DEEP_VEINS.get().defaultBlockState().setValue(
                MultifaceBlock.getFaceProperty(Direction.DOWN), true);
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // Each of the 49 ground cells gets veins with about a 35% chance.
                if (random.nextFloat() > 0.35f) {
                    continue;
                }
                BlockPos p = spot.base().offset(dx, 0, dz);
                // The frame is already placed, so its cells are no longer air and the veins never
                // overwrite it. Veins go only on air over a sturdy top face, attached to the
                // floor.
                if (level.getBlockState(p).isAir() && level.getBlockState(p.below())
                        .isFaceSturdy(level, p.below(), Direction.UP)) {
                    level.setBlock(p, veins, 3);
                }
            }
        }

        // A null player sends the sound to everyone in range. The volume of 4 carries it farther
        // than normal.
        level.playSound(null, heart, ModSounds.RIFT_OPEN.get(), SoundSource.AMBIENT, 4.0f, 1.0f);
        level.sendParticles(new DustParticleOptions(GREEN, 2.0f),
                heart.getX() + 0.5, heart.getY() + 0.5, heart.getZ() + 0.5, 60, 1.2, 2.2, 1.2, 0.1);
        return heart;
    }

    /** Tells the player which way it opened, and puts the sound of it near them. */
    private static void announce(ServerPlayer player, ServerLevel level, BlockPos heart) {
        // The direction to the rift, which Scrying.direction turns into the suffix of the
        // translation key.
        Vec3 toward = Vec3.atCenterOf(heart).subtract(player.position());
        Component way = Component.translatable("message.binding.dir." + Scrying.direction(toward));
        player.displayClientMessage(Component.translatable("message.binding.rift_opens", way)
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), false);

        // Plays the sound at most 12 blocks out along that direction. A rift 60 blocks away is
        // heard as if 12 blocks off, still on the right side.
        Vec3 at = player.position().add(toward.normalize().scale(Math.min(12.0, toward.length())));
        // This packet goes only to this player, unlike the sound at the heart itself.
        player.connection.send(new ClientboundSoundPacket(
                ModSounds.RIFT_OPEN, SoundSource.AMBIENT, at.x, at.y, at.z, 1.2f, 0.9f, level.random.nextLong()));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Standing in one.
    // ---------------------------------------------------------------------------------------------------------------

    /** Called for anyone standing in a rift. The pull builds over a second, then lets go. */
    public static void touch(ServerPlayer player, ServerLevel level) {
        // Spectators, dead players and anyone outside the Deep dimension are ignored.
        if (player.isSpectator() || !player.isAlive() || level.dimension() != ModDimensions.ELDRITCH_DEEP) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        long now = level.getGameTime();
        long last = data.getLong(PULL_AT);
        // Count at most once per tick.
        if (last == now) {
            return;
        }
        // A gap of even one tick restarts the count at 1. A missing PULL_AT reads as 0, so a first
        // touch also starts at 1.
        int pull = last == now - 1 ? data.getInt(PULL) + 1 : 1;
        data.putLong(PULL_AT, now);
        data.putInt(PULL, pull);

        // Only the first tick of a pull plays the sound and gives 80 ticks of nausea, with no
        // particles and no icon.
        if (pull == 1) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.RIFT_PULL.get(), SoundSource.PLAYERS, 1.2f, 1.0f);
            player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 80, 0, false, false, false));
        }
        // Particles appear every third tick of the pull: 3, 6, 9 and so on.
        if (pull % 3 == 0) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    player.getX(), player.getY() + 1.0, player.getZ(), 8, 0.4, 0.8, 0.4, 0.15);
            level.sendParticles(new DustParticleOptions(GREEN, 1.2f),
                    player.getX(), player.getY() + 1.0, player.getZ(), 6, 0.5, 0.9, 0.5, 0.02);
        }

        // After 20 unbroken ticks the counters are cleared and THROUGH is set, so the next touch
        // starts a new pull from 1.
        if (pull >= PULL_TICKS) {
            data.remove(PULL);
            data.remove(PULL_AT);
            data.putBoolean(THROUGH, true);
        }
    }

    /** Consumes the mark left once the pull has run its course. */
    public static boolean takeThrough(ServerPlayer player) {
        // Returns true only once for each completed pull, because the flag is removed as it is
        // read.
        CompoundTag data = player.getPersistentData();
        if (!data.getBoolean(THROUGH)) {
            return false;
        }
        data.remove(THROUGH);
        return true;
    }

    /**
     * Both ends are inclusive: between(r, 1200, 3600) gives any value from 1200 to 3600. It needs
     * max to be at least min.
     */
    private static int between(RandomSource random, int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Persistence.
    // ---------------------------------------------------------------------------------------------------------------

    private static Rifts load(CompoundTag tag, HolderLookup.Provider registries) {
        Rifts rifts = new Rifts();
        // Type 10 is the compound tag, so only compound entries are read back.
        ListTag list = tag.getList("open", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag r = list.getCompound(i);
            rifts.open.put(BlockPos.of(r.getLong("pos")), r.getLong("closes"));
        }
        return rifts;
    }

    /**
     * Writes every entry, expired ones included. Those are dropped only when nearest next scans
     * past them.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, Long> entry : open.entrySet()) {
            CompoundTag r = new CompoundTag();
            r.putLong("pos", entry.getKey().asLong());
            r.putLong("closes", entry.getValue());
            list.add(r);
        }
        tag.put("open", list);
        return tag;
    }
}
