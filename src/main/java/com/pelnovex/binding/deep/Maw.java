package com.pelnovex.binding.deep;

import com.pelnovex.binding.entity.EldritchTentacleEntity;
import com.pelnovex.binding.entity.MawEntity;
import com.pelnovex.binding.registry.ModBlocks;
import com.pelnovex.binding.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * The Maw's lair, kept per player: its position, whether it still has to be
 * built, the regrow clock and the number of tentacles cut all live in the
 * player's persistent data. This class holds no state of its own.
 */
public final class Maw {

    /**
     * Holds no instances. All state is in the player's persistent data, so every method takes the
     * player.
     */
    private Maw() {}

    /** How many cut tentacles it takes to wake the Maw. */
    public static final int TENTACLES_TO_WAKE = 8;

    /** Persisted keys, on the player. */
    private static final String KEY = "binding_deep_maw";
    private static final String PENDING = "binding_deep_maw_pending";
    private static final String CUT = "binding_deep_tentacles_cut";
    private static final String REGROW = "binding_deep_regrow";

    /** Distance range from the old lair to the next one. */
    private static final int NEXT_MIN = 70, NEXT_MAX = 120;

    /** Colour of the ichor dust particles. */
    private static final Vector3f ICHOR = new Vector3f(0.25f, 0.65f, 0.25f);

    /** Radius of the ichor pool and of the brick rim around it. */
    private static final double POOL = 6.5, RIM = 8.2;

    /* ----------------------------------------------------------------- */

    @Nullable
    public static BlockPos target(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        // The lair is stored as a packed BlockPos long. A missing key means the player has no lair
        // yet, and callers get null.
        return tag.contains(KEY) ? BlockPos.of(tag.getLong(KEY)) : null;
    }

    /**
     * Clears the lair, its pending flag and any regrow pause. The cut-tentacle count lives under
     * PlayerPersisted, so it is kept.
     */
    public static void forget(ServerPlayer player) {
        player.getPersistentData().remove(KEY);
        player.getPersistentData().remove(PENDING);
        player.getPersistentData().remove(REGROW);
    }

    /**
     * Stored inside {@code PlayerPersisted} so the count survives the
     * player's death.
     */
    public static int tentaclesCut(Player player) {
        return player.getPersistentData().getCompound("PlayerPersisted").getInt(CUT);
    }

    /**
     * A count of zero or less removes the key instead of storing it. Reading then gives 0 again.
     */
    public static void setTentaclesCut(Player player, int count) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound("PlayerPersisted");
        if (count <= 0) persisted.remove(CUT);
        else persisted.putInt(CUT, count);
        // Put back explicitly, because getCompound hands out a new empty tag when PlayerPersisted
        // is absent. Without this the first count would be lost.
        root.put("PlayerPersisted", persisted);
    }

    /** Counts one more cut tentacle and returns the new total. */
    public static int tentacleCut(ServerPlayer player) {
        int cut = tentaclesCut(player) + 1;
        setTentaclesCut(player, cut);
        return cut;
    }

    /**
     * Moves the lair elsewhere if {@code where} is at the current one; the new
     * lair is built once its chunks are loaded.
     */
    public static boolean moveOn(ServerPlayer player, BlockPos where) {
        BlockPos lair = target(player);
        // Anywhere within Manhattan distance 6 of the lair counts as "at" it. Otherwise nothing is
        // changed and false is returned.
        if (lair == null || lair.distManhattan(where) > 6) return false;

        RandomSource random = player.getRandom();
        double angle = random.nextDouble() * Math.PI * 2;
        // nextInt(51) gives 0..50, so the new lair is 70 to 120 blocks away, both ends included.
        int distance = NEXT_MIN + random.nextInt(NEXT_MAX - NEXT_MIN + 1);
        // Y is always 64. build() and watch() take the lair height from this position.
        BlockPos next = new BlockPos(
                (int) Math.floor(where.getX() + Math.cos(angle) * distance), 64,
                (int) Math.floor(where.getZ() + Math.sin(angle) * distance));

        CompoundTag tag = player.getPersistentData();
        tag.putLong(KEY, next.asLong());
        // The new lair is only marked here. watch() builds it once its area is loaded.
        tag.putBoolean(PENDING, true);
        tag.remove(REGROW); // the new lair starts without a regrow pause

        player.displayClientMessage(Component.translatable("message.binding.tentacle_moves")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), false);
        return true;
    }

    /** Starts the regrow pause: no tentacle rises for the next 100 ticks. */
    public static void settle(ServerPlayer player, ServerLevel level) {
        // Stores an absolute game time, which watch() compares against the current game time.
        player.getPersistentData().putLong(REGROW, level.getGameTime() + 100);
    }

    /**
     * Warns players near the lair of the Maw's temper; the message, sound and
     * particles grow stronger as fewer tentacles remain before it wakes.
     */
    public static void omen(ServerLevel level, BlockPos at, int cut) {
        // With 8 to wake, cuts of 7 or more (even past 8) give "near", 5 to 6 give "stirs", and
        // fewer give "sleeps".
        int remaining = TENTACLES_TO_WAKE - cut;
        String key;
        float strength;
        if (remaining <= 1) {
            key = "message.binding.maw_omen_near";
            strength = 1f;
        } else if (remaining <= 3) {
            key = "message.binding.maw_omen_stirs";
            strength = 0.6f;
        } else {
            key = "message.binding.maw_omen_sleeps";
            strength = 0.25f;
        }
        // Only players within 32 blocks on each axis of the lair see the message.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, new AABB(at).inflate(32))) {
            p.displayClientMessage(Component.translatable(key)
                    .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), false);
        }
        // Volume is 5.0, 3.6 or 2.375 for strength 1, 0.6 or 0.25. Pitch varies between 0.9 and
        // 1.1.
        level.playSound(null, at, ModSounds.MAW_STIR.get(), SoundSource.HOSTILE,
                1.5f + 3.5f * strength, 0.9f + level.random.nextFloat() * 0.2f);
        // One block below the centre is the open top of the pool, just above the ichor.
        double cx = at.getX() + 0.5, cy = at.getY() - 0.95, cz = at.getZ() + 0.5;
        // Strength 1, 0.6 and 0.25 give 85, 57 and 32 bubbles, and 48, 32 and 18 dust particles.
        level.sendParticles(ParticleTypes.BUBBLE_POP, cx, cy, cz, (int) (15 + 70 * strength),
                2.6, 0, 2.6, 0.0);
        level.sendParticles(new DustParticleOptions(ICHOR, 1.8f), cx, cy + 0.2, cz, (int) (8 + 40 * strength),
                2.6, 0.3, 2.6, 0.05);
    }

    /* ----------------------------------------------------------------- */

    /**
     * Returns the player's lair, picking a new place for it if there is none
     * yet. The lair is only marked here, not built.
     */
    public static BlockPos ensureFor(ServerPlayer player, ServerLevel level) {
        BlockPos existing = target(player);
        if (existing != null) return existing;

        // 110-179 blocks away from the player.
        RandomSource random = player.getRandom();
        double angle = random.nextDouble() * Math.PI * 2;
        // nextInt(70) gives 0..69.
        int distance = 110 + random.nextInt(70);
        BlockPos center = new BlockPos(
                (int) Math.floor(player.getX() + Math.cos(angle) * distance), 64,
                (int) Math.floor(player.getZ() + Math.sin(angle) * distance));
        player.getPersistentData().putLong(KEY, center.asLong());
        player.getPersistentData().putBoolean(PENDING, true);
        return center;
    }

    /**
     * Builds a pending lair once its chunks are loaded, then raises a tentacle
     * when the player is within 64 blocks and neither a tentacle nor the Maw
     * is already out.
     */
    public static void watch(ServerPlayer player, ServerLevel server) {
        BlockPos center = target(player);
        if (center == null) return;
        CompoundTag data = player.getPersistentData();
        if (data.getBoolean(PENDING)) {
            // Requires ±16 blocks to be loaded, which is wider than the 13.2-block radius build()
            // touches. Every setBlock then lands in a loaded chunk.
            if (!server.hasChunksAt(center.getX() - 16, center.getZ() - 16, center.getX() + 16, center.getZ() + 16)) {
                return; // build only once the whole area is loaded
            }
            build(server, center, player.getRandom());
            // The flag is cleared only after a successful build, so each lair is built exactly
            // once.
            data.remove(PENDING);
        }
        if (player.distanceToSqr(center.getX() + 0.5, center.getY(), center.getZ() + 0.5) > 64 * 64) return;
        // Only the centre chunk's entities are checked. Without this the tentacle and Maw lookups
        // below could come back empty and spawn duplicates.
        if (!server.areEntitiesLoaded(ChunkPos.asLong(center))) return;

        // Regrowing: only bubbles until the pause is over.
        if (server.getGameTime() < data.getLong(REGROW)) {
            server.sendParticles(ParticleTypes.BUBBLE_POP, center.getX() + 0.5, center.getY() - 0.95, center.getZ() + 0.5,
                    6, 1.0, 0, 1.0, 0.0);
            return;
        }
        // 12 blocks out horizontally and 16 vertically. The Maw check widens this to 20 and 24.
        AABB around = new AABB(center).inflate(12, 16, 12);
        if (!server.getEntitiesOfClass(EldritchTentacleEntity.class, around).isEmpty()) return;
        // No tentacle while the Maw itself is near.
        if (!server.getEntitiesOfClass(MawEntity.class, around.inflate(8)).isEmpty()) return;

        raiseTentacle(server, center, player);
    }

    private static void raiseTentacle(ServerLevel level, BlockPos center, ServerPlayer target) {
        // Rises from 4.2 below the centre, inside the ichor layers, and is bound to this player.
        level.addFreshEntity(EldritchTentacleEntity.rising(level,
                center.getX() + 0.5, center.getY() - 4.2, center.getZ() + 0.5, target.getUUID()));
    }

    /* ----------------------------------------------------------------- */

    /**
     * Builds the lair: an ichor pool inside a brick rim, a deepstone and mire
     * ring around it, brick columns with veins, and tentacle sprouts on the mire.
     */
    private static void build(ServerLevel level, BlockPos c, RandomSource random) {
        BlockState air = Blocks.AIR.defaultBlockState(),
                ichor = ModBlocks.ICHOR.get().defaultBlockState(),
                brick = ModBlocks.DEEPSTONE_BRICKS.get().defaultBlockState(),
                stone = ModBlocks.DEEPSTONE.get().defaultBlockState(),
                mire = ModBlocks.MIRE.get().defaultBlockState();
        int surface = c.getY() - 1;

        // A 27×27 square trimmed to a disc of radius 13.2. Pool up to 6.5, rim up to 8.2, mire
        // ring beyond.
        for (int dx = -13; dx <= 13; dx++)
            for (int dz = -13; dz <= 13; dz++) {
                double r = Math.sqrt(dx * dx + dz * dz);
                if (r > 13.2) continue;
                // Clear the space above the lair.
                for (int dy = 0; dy <= 14; dy++) level.setBlock(c.offset(dx, dy, dz), air, 2);
                if (r <= POOL) {
                    // The pool: open top, four layers of ichor, deepstone floor.
                    level.setBlock(c.offset(dx, -1, dz), air, 2);
                    for (int dy = -5; dy <= -2; dy++) level.setBlock(c.offset(dx, dy, dz), ichor, 2);
                    level.setBlock(c.offset(dx, -6, dz), stone, 2);
                } else if (r <= RIM) {
                    // Brick rim down to the pool floor, with a ragged low curb on its outer part.
                    for (int dy = -6; dy <= -1; dy++) level.setBlock(c.offset(dx, dy, dz), brick, 2);
                    // About 55% of the outer rim cells get a curb. Its height is 1 to 2, or 1 to 3
                    // with 30% chance.
                    if (r > 6.999999999999999 && random.nextFloat() < 0.55f) {
                        int h = 1 + random.nextInt(random.nextFloat() < 0.3f ? 3 : 2);
                        for (int dy = 0; dy < h; dy++) level.setBlock(c.offset(dx, dy, dz), brick, 2);
                    }
                } else {
                    // Outside the rim: fill fluid and air with deepstone, topped with mire.
                    for (int dy = -6; dy <= -1; dy++) {
                        BlockPos p = c.offset(dx, dy, dz);
                        // Solid, dry blocks already there are kept. Only air and fluid-holding
                        // cells are replaced.
                        if (level.getFluidState(p).isEmpty() && !level.getBlockState(p).isAir()) continue;
                        level.setBlock(p, dy == -1 ? mire : stone, 2);
                    }
                }
            }

        // Brick columns around the lair, each with a chance of veins on one side.
        int columns = 6 + random.nextInt(3);
        for (int i = 0; i < columns; i++) {
            // Evenly spaced around the circle, each pushed up to 0.4 rad further.
            double a = i * Math.PI * 2 / columns + random.nextDouble() * 0.4;
            int x = (int) Math.round(Math.cos(a) * 11);
            int z = (int) Math.round(Math.sin(a) * 11);
            int h = 2 + random.nextInt(6);
            for (int dy = 0; dy < h; dy++) level.setBlock(c.offset(x, dy, z), brick, 2);
            // A random height on the column, then one random horizontal step. Veins are placed
            // only if that cell is air.
            BlockPos side = c.offset(x, random.nextInt(h), z)
                    .relative(Direction.Plane.HORIZONTAL.getRandomDirection(random));
            if (level.getBlockState(side).isAir()) {
                // Veins cling to the face pointing back at the column.
                Direction toward = Direction.getNearest(c.getX() + x - side.getX(), 0f, c.getZ() + z - side.getZ());
                BlockState veins = MultifaceBlock.getFaceProperty(toward) != null
                        ? ModBlocks.DEEP_VEINS.get().defaultBlockState()
                                .setValue(MultifaceBlock.getFaceProperty(toward), true)
                        : null;
                if (veins != null) level.setBlock(side, veins, 2);
            }
        }
        // Tentacle sprouts scattered on the mire ring.
        for (int i = 0; i < 18; i++) {
            // Radius 9 to 12.5 keeps the sprouts on the mire ring.
            double a = random.nextDouble() * Math.PI * 2, r = 9.0 + random.nextDouble() * 3.5;
            BlockPos p = c.offset((int) Math.round(Math.cos(a) * r), 0, (int) Math.round(Math.sin(a) * r));
            // Cells that are occupied, fall on a column or curb, or sit on a kept block are
            // skipped. Fewer than 18 sprouts may result.
            if (level.getBlockState(p).isAir() && level.getBlockState(p.below()).is(ModBlocks.MIRE.get())) {
                level.setBlock(p, ModBlocks.TENTACLE_SPROUT.get().defaultBlockState(), 2);
            }
        }
    }
}
