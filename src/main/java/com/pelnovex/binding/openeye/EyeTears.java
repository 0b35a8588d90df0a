package com.pelnovex.binding.openeye;

import com.pelnovex.binding.cult.Cult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Where the Open Eye's night opens its tears: up to {@link #MOST} at once, near players who are
 * outdoors, never within {@link #APART} of an open tear. Each player has a clock for their next
 * tear; when one opens, the clocks of the players around it are put back.
 */
final class EyeTears {

    /** At most this many open tears at once. */
    static final int MOST = 3;

    /** Players within this of a player a tear opened for have their clocks put back. */
    private static final double GROUP = 48.0;

    /** No new tear opens for a player within this of an open tear. */
    private static final double APART = 64.0;

    /** A player's first tear is due {@code FIRST} plus up to {@code FIRST_MORE} ticks later. */
    private static final int FIRST = 600;
    private static final int FIRST_MORE = 1200;

    /** After a tear opens, the players around it wait {@code WAIT} plus up to {@code WAIT_MORE} ticks. */
    private static final int WAIT = 1800;
    private static final int WAIT_MORE = 1800;

    private EyeTears() {
    }

    static void tick(ServerLevel level, EyeNight night, long now) {
        // Nothing opens on peaceful or while the night isn't awake; player clocks stay as they
        // are.
        if (!night.awake(now) || level.getDifficulty() == Difficulty.PEACEFUL) {
            return;
        }
        // Players are shuffled so the same one isn't always served first.
        List<EyeTearEntity> open = open(level);
        List<ServerPlayer> people = new ArrayList<>(level.players());
        // The shuffle is seeded from the level's random, so the order follows the level's random
        // stream.
        Collections.shuffle(people, new Random(level.random.nextLong()));
        for (ServerPlayer person : people) {
            if (!EyeGaze.eligible(person)) {
                continue;
            }
            // The first time a player is seen, their first tear is due in 600 to 1799 ticks.
            long at = night.nextTear.computeIfAbsent(person.getUUID(),
                    id -> now + FIRST + level.random.nextInt(FIRST_MORE));
            if (now < at) {
                continue;
            }
            // Here it returns, not continues: once MOST tears are open, no one else is served this
            // tick.
            if (open.size() >= MOST) {
                return;
            }
            // Indoors, or too close to an open tear: try again a little later.
            if (!outside(level, person) || near(open, person.position(), APART)) {
                // A 200-tick retry. The same wait follows when no spot fits.
                night.nextTear.put(person.getUUID(), now + 200L);
                continue;
            }
            EyeTearEntity tear = openNear(level, person, null);
            if (tear == null) {
                night.nextTear.put(person.getUUID(), now + 200L);
                continue;
            }
            // The new tear counts at once toward MOST and APART for the rest of this pass.
            open.add(tear);
            // Everyone near the player (the player included) waits before their next tear.
            for (ServerPlayer other : level.players()) {
                // This includes the player served (distance 0) and players who aren't eligible;
                // each waits 1800 to 3599 ticks.
                if (other.distanceToSqr(person) < GROUP * GROUP) {
                    night.nextTear.put(other.getUUID(),
                            now + WAIT + level.random.nextInt(WAIT_MORE));
                }
            }
        }
    }

    /** The live Open Eye tears in the level. */
    static List<EyeTearEntity> open(ServerLevel level) {
        List<EyeTearEntity> open = new ArrayList<>();
        // The cast picks the predicate overload; only tears still alive are listed.
        level.getEntities(OpenEyeEntities.EYE_TEAR.get(), (Predicate<EyeTearEntity>) EyeTearEntity::isAlive, open);
        return open;
    }

    /** Is an open tear within {@code range} of {@code pos} already? */
    private static boolean near(List<EyeTearEntity> open, Vec3 pos, double range) {
        for (EyeTearEntity tear : open) {
            if (tear.position().distanceToSqr(pos) < range * range) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is this player roughly outdoors — less than 10 blocks below the top of the surface column
     * they stand in?
     */
    static boolean outside(ServerLevel level, ServerPlayer player) {
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                player.getBlockX(), player.getBlockZ());
        // Example: with the surface at 70, standing above Y 60 counts as outside.
        return player.getY() > surface - 10.0;
    }

    /** Opens a tear near the player, of the given cult or a random one; {@code null} if no spot fits. */
    @Nullable
    static EyeTearEntity openNear(ServerLevel level, ServerPlayer player, @Nullable Cult cult) {
        // 10 to 22 blocks away, within 10 blocks of height, facing the player.
        Spot spot = spotNear(level, player.position(), 10.0, 22.0, 10.0, player.position(), 16);
        if (spot == null) {
            return null;
        }
        // Without a given cult, each cult is equally likely.
        Cult pick = cult != null ? cult : Cult.values()[level.random.nextInt(Cult.values().length)];
        EyeTearEntity tear = EyeTearEntity.open(level, spot.foot(), spot.way(), pick, count(level, pick, player));
        // Only players near the tear get the message.
        Component line = Component.translatable("message.binding.open_eye.tear")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC);
        for (ServerPlayer other : level.players()) {
            // Within 40 blocks of the tear's foot, shown over the action bar rather than in chat.
            if (other.distanceToSqr(spot.foot()) < 40.0 * 40.0) {
                other.displayClientMessage(line, true);
            }
        }
        return tear;
    }

    /** Where a tear may stand, and the way it opens onto. */
    record Spot(Vec3 foot, Vec3 way) {
    }

    /**
     * Where a tear may open near {@code anchor}: a random spot on the surface in a ring
     * {@code near}-to-{@code far} around it, within {@code rise} of its height, that passes
     * {@link #standsHere}. The way out faces {@code from}, falling back to {@code anchor}, then to +Z.
     * Gives up after {@code tries} attempts.
     */
    @Nullable
    static Spot spotNear(ServerLevel level, Vec3 anchor, double near, double far,
                         double rise, Vec3 from, int tries) {
        RandomSource random = level.random;
        for (int tried = 0; tried < tries; tried++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double dist = near + random.nextDouble() * (far - near);
            int x = Mth.floor(anchor.x + Math.cos(angle) * dist);
            int z = Mth.floor(anchor.z + Math.sin(angle) * dist);
            // Spots in chunks that aren't loaded are skipped rather than loaded.
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) {
                continue;
            }
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // The height limit is measured against the anchor's Y, not the player's feet.
            if (Math.abs(y - anchor.y) > rise) {
                continue;
            }
            Vec3 foot = new Vec3(x + 0.5, y, z + 0.5);
            Vec3 way = new Vec3(from.x - foot.x, 0.0, from.z - foot.z);
            // When from is within a block of the foot, the tear faces the anchor instead. The
            // 1.0E-4 check keeps a zero vector from being normalized.
            if (way.lengthSqr() < 1.0) {
                way = new Vec3(anchor.x - foot.x, 0.0, anchor.z - foot.z);
            }
            if (way.lengthSqr() < 1.0E-4) {
                way = new Vec3(0.0, 0.0, 1.0);
            }
            way = way.normalize();
            if (standsHere(level, foot, way)) {
                return new Spot(foot, way);
            }
        }
        return null;
    }

    /**
     * Whether a tear may stand at {@code foot}: sturdy ground with no fluid, open to the sky, with
     * the width of the slit clear of blocks and the block just in front of it clear too.
     */
    private static boolean standsHere(ServerLevel level, Vec3 foot, Vec3 way) {
        BlockPos at = BlockPos.containing(foot);
        BlockPos beneath = at.below();
        if (!level.getBlockState(beneath).isFaceSturdy(level, beneath, Direction.UP)
                || !level.getFluidState(at).isEmpty()
                || !level.getFluidState(beneath).isEmpty()
                || !level.canSeeSky(at.above())) {
            return false;
        }
        // Across the slit, 2.6 to each side, and from 0.5 up to 3.5 blocks high.
        Vec3 side = new Vec3(-way.z, 0.0, way.x);
        // Offsets -2.6, -1.3, 0, 1.3, 2.6 across and heights 0.5 to 3.5 give 20 checks. The 2.61
        // and 3.6 bounds keep float drift from dropping the last step.
        for (double s = -2.6; s <= 2.61; s += 1.3) {
            for (double up = 0.5; up <= 3.6; up += 1.0) {
                BlockPos wall = BlockPos.containing(foot.add(side.scale(s)).add(0.0, up, 0.0));
                if (!level.getBlockState(wall).getCollisionShape(level, wall).isEmpty()) {
                    return false;
                }
            }
        }
        // One block, 1.6 out along the way at half-block height, must be clear for kin to step
        // onto.
        BlockPos ahead = BlockPos.containing(foot.add(way.scale(1.6)).add(0.0, 0.5, 0.0));
        if (!level.getBlockState(ahead).getCollisionShape(level, ahead).isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * How many of its kin a tear carries when it opens near the player: more with the world's
     * difficulty (half as much for the Drowned), one more with three or more eligible players
     * within 32 blocks, and never above 5.
     */
    private static int count(ServerLevel level, Cult cult, ServerPlayer nearby) {
        Difficulty difficulty = level.getDifficulty();
        // Examples: HARD gives 4 for Watchful and Flesh-wed, 3 for Drowned; NORMAL gives 3 and 2
        // (1/2 is 0); EASY gives 2.
        int byDifficulty = difficulty == Difficulty.HARD ? 2 : difficulty == Difficulty.NORMAL ? 1 : 0;
        int eligible = 0;
        for (ServerPlayer p : level.players()) {
            // The player the tear opened for counts too, if eligible.
            if (EyeGaze.eligible(p) && p.distanceToSqr(nearby) < 32.0 * 32.0) {
                eligible++;
            }
        }
        int byPresence = eligible >= 3 ? 1 : 0;
        int base = switch (cult) {
            case WATCHFUL, FLESH_WED -> 2 + byDifficulty;
            case DROWNED -> 2 + byDifficulty / 2;
        };
        // The most base can be is 4, plus 1 for presence, so the cap is reached but never
        // exceeded.
        return Math.min(5, base + byPresence);
    }
}
