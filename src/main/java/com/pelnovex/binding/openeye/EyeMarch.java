package com.pelnovex.binding.openeye;

import com.pelnovex.binding.advancement.ModTriggers;
import com.pelnovex.binding.camp.CampData;
import com.pelnovex.binding.cult.Cult;
import com.pelnovex.binding.cult.CultEntities;
import com.pelnovex.binding.cult.CultistEntity;
import com.pelnovex.binding.cult.PriestEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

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
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Cult marches under an open Eye. A priest and his acolytes set down some way
 * off a player's nearest village bell (or the player, if there is no village),
 * walk there, and hold a rite that opens tears when it completes.
 */
final class EyeMarch {

    private EyeMarch() {}

    static final String MARCH = "binding_eye_march";
    static final String FOLLOWS = "binding_eye_follows";

    /** Ticks the rite lasts before the tears open. */
    static final int RITE = 600;

    private static final int AT_ONCE = 2;
    private static final int A_NIGHT = 3;
    private static final int VILLAGE_REACH = 96;
    /** How far from the destination a band sets down, before the random extra. */
    private static final double SET_DOWN = 40.0;
    /** Random extra set-down distance. */
    private static final double SET_DOWN_MORE = 16.0;
    /** How close a player can be before the band refuses to set down there. */
    private static final double UNSEEN = 32.0;

    private static final int FIRST = 1200;
    private static final int FIRST_MORE = 2400;
    private static final int WAIT = 3600;
    private static final int WAIT_MORE = 2400;
    private static final int RETRY = 900;

    /** Time of day from which marches are sent. */
    private static final long FROM = 14000L;

    /**
     * Weak keys, so an entity no longer referenced elsewhere drops out by itself. The set lives
     * only in memory, and joined refills it as band members load.
     */
    private static final Set<CultistEntity> BAND =
        Collections.newSetFromMap(new WeakHashMap<>());

    // ------------------------------------------------------------------------
    // The dispatcher
    // ------------------------------------------------------------------------

    static void tick(ServerLevel level, EyeNight night, long now) {
        // Upkeep first: drop members that are gone, and keep every priest
        // whose march is not done.
        List<CultistEntity> out = new ArrayList<>(BAND);
        int standing = 0;
        for (CultistEntity c : out) {
            // The set is static and not per level, so a member found in another level is dropped
            // from it here.
            if (c.isRemoved() || c.level() != level) {
                BAND.remove(c);
                continue;
            }
            if (c instanceof PriestEntity p) {
                CompoundTag march = p.getPersistentData().getCompound(MARCH);
                // Done priests are neither counted toward AT_ONCE nor tended.
                if (march.getBoolean("Done")) continue;
                standing++;
                keep(level, p, march, now);
            }
        }

        // And the sending of fresh priests out.
        if (!night.awake(now)
            || level.getDifficulty() == Difficulty.PEACEFUL
            || night.marches >= A_NIGHT
            || standing >= AT_ONCE
            || level.getDayTime() % 24000L < FROM) return;

        // Players are tried in random order.
        List<ServerPlayer> players = new ArrayList<>(level.players());
        Collections.shuffle(players, new Random(level.random.nextLong()));
        for (ServerPlayer p : players) {
            if (!EyeGaze.eligible(p) || !EyeTears.outside(level, p)) continue;

            // The first check for a player fixes their first possible march 1200 to 3599 ticks
            // later.
            long first = night.nextMarch
                .computeIfAbsent(p.getUUID(), k -> now + FIRST + level.random.nextInt(FIRST_MORE));
            if (now < first) continue;

            // Not every time.
            boolean send = level.random.nextFloat() < 0.35f && send(level, night, p, null);
            // Send is true only when the 35% roll passes and a band was actually set down. The
            // player then waits 3600 to 5999 ticks. A missed roll or failed set-down retries after
            // 900 ticks, 45 seconds.
            long next = send ? now + WAIT + level.random.nextInt(WAIT_MORE) : now + RETRY;

            // This player waits; after a march, so does everyone near them.
            for (ServerPlayer o : level.players()) {
                // After a march, everyone within 64 blocks of this player gets the same wait, so
                // one area is not sent a second band straight away.
                if (o == p || (send && o.distanceToSqr(p) < 64.0 * 64.0)) {
                    night.nextMarch.put(o.getUUID(), next);
                }
            }
            // At most one march is sent per tick.
            if (send) return;
        }
    }

    // ------------------------------------------------------------------------
    // Keeping a band on its feet
    // ------------------------------------------------------------------------

    private static void keep(ServerLevel level, PriestEntity p, CompoundTag march, long now) {
        BlockPos dest = BlockPos.of(march.getLong("Dest"));

        if (!march.getBoolean("Village")) {
            // Following a player is a moving target, so the destination is
            // re-picked from where they are, and not every tick.
            if (now % 200L < 20L) {
                // Re-picked during the first 20 ticks of every 200. If no eligible player is
                // within 96 blocks, the old destination stands.
                ServerPlayer near = nearest(level, p.position(), VILLAGE_REACH);
                if (near != null) march.putLong("Dest", near.blockPosition().asLong());
            }
            // Marches without a village stop here. Only village marches go on to the rite below.
            return;
        }

        // The rite centres on the bell, or on the destination if there is none.
        BlockPos focus = march.contains("Focus") ? BlockPos.of(march.getLong("Focus")) : dest;
        Vec3 chant = Vec3.atBottomCenterOf(focus).add(0, 0.5, 0);

        // ---- walking ----
        long riteAt = march.getLong("RiteStart");
        // RiteStart is -1 while walking. Send writes it, and an interrupted rite sets it back.
        if (riteAt < 0) {
            double dx = p.getX() - (dest.getX() + 0.5);
            double dz = p.getZ() - (dest.getZ() + 0.5);
            double bell = p.position().distanceTo(chant);

            // Note when he last got a block closer to the bell.
            boolean failed = bell < march.getDouble("Closest") - 1.0
                || !march.contains("Closest");
            // Closest moves only when he gains more than one block on it, so small shuffles do not
            // reset CloserAt. The first pass has no Closest and always records one.
            if (failed) {
                march.putDouble("Closest", bell);
                march.putLong("CloserAt", now);
            }

            // Arrival means within 3.5 blocks of the destination centre across and under 3 blocks
            // up or down. March stops walking at 4 blocks, so a priest can halt just outside this;
            // the stuck rule, measured to the bell, then starts the rite once he has gone 100
            // ticks without getting a block closer.
            boolean there = dx * dx + dz * dz < 3.5 * 3.5
                && Math.abs(p.getY() - dest.getY()) < 3.0;

            // Or he is near the bell but has stopped getting closer.
            boolean stuck = bell < 12.0 && now - march.getLong("CloserAt") > 100L;

            if ((there || stuck) && p.getTarget() == null) {
                march.putLong("RiteStart", now);
                // Chanting is set for 660 ticks, 60 past the rite, so it is still running when the
                // rite completes at 600 and finish stops it. Only band members within 16 blocks of
                // the priest are told to chant.
                for (CultistEntity m : band(level, p)) m.chant(RITE + 60, chant);

                tell(level, focus, Component.translatable(
                    "message.binding.open_eye.march.rite", p.cult().displayName())
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), 64);
            }
            return;
        }

        // ---- standing ----
        // The rite lasts only while the priest keeps chanting.
        if (!p.isChanting()) {
            // Interrupted: walk again.
            march.putLong("RiteStart", -1L);
            // CloserAt is reset so the stuck rule gives him another 100 ticks of walking before it
            // can restart the rite. Closest is kept.
            march.putLong("CloserAt", now);
            return;
        }

        // Particles over the rite while it lasts.
        Cult cult = p.cult();
        level.sendParticles(new DustParticleOptions(cult.colour(), 1.4f),
            chant.x, chant.y + 0.6, chant.z, 10, 0.6, 0.8, 0.6, 0.02);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
            chant.x, chant.y + 0.6, chant.z, 6, 0.4, 0.6, 0.4, 0.05);

        if (now - riteAt >= RITE) finish(level, p, march, focus);
    }

    private static void finish(ServerLevel level, PriestEntity p, CompoundTag march, BlockPos dest) {
        march.putBoolean("Done", true);
        for (CultistEntity m : band(level, p)) m.stopChanting();

        // The tears face the nearest player, or the priest if nobody is near.
        Vec3 around = Vec3.atBottomCenterOf(dest);
        ServerPlayer near = nearest(level, around, 64.0);
        Vec3 facing = near != null ? near.position() : p.position();

        EyeTears.Spot spot = EyeTears.spotNear(level, p.position(), 2.0, 12.0, 2.5, facing, 32);
        if (spot == null) {
            // No spot found: open them under the priest, facing the same way.
            Vec3 out = new Vec3(facing.x - p.getX(), 0, facing.z - p.getZ());
            // With no player near, facing is the priest's own position and the vector is zero, so
            // it falls back to positive z before normalising.
            out = out.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : out.normalize();
            spot = new EyeTears.Spot(p.position(), out);
        }

        // Hard opens with 4, any other difficulty with 3.
        int n = level.getDifficulty() == Difficulty.HARD ? 4 : 3;
        EyeTearEntity.open(level, spot.foot(), spot.way(), p.cult(), n);

        tell(level, dest, Component.translatable("message.binding.open_eye.march.done")
            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), VILLAGE_REACH);
    }

    /**
     * A free spot to stand on in rings of radius 2 to 7 around the bell, or the
     * surface above the bell if there is none.
     */
    private static BlockPos riteSpot(ServerLevel level, BlockPos c) {
        // Sixteen points per ring, 22.5 degrees apart, from radius 2 out to 7, each tried from 3
        // below the bell to 1 above. The first match is returned, so inner rings and lower heights
        // win. At most 480 positions are checked.
        for (int ring = 2; ring <= 7; ring++)
            for (int i = 0; i < 16; i++) {
                double a = Math.PI * 2 * i / 16;
                int x = c.getX() + (int) Math.round(Math.cos(a) * ring);
                int z = c.getZ() + (int) Math.round(Math.sin(a) * ring);
                for (int y = c.getY() - 3; y <= c.getY() + 1; y++) {
                    BlockPos foot = new BlockPos(x, y, z);
                    BlockPos base = foot.below();
                    if (level.getBlockState(base).isFaceSturdy(level, base, Direction.UP)
                        && level.getFluidState(foot).isEmpty()
                        && level.getBlockState(foot).getCollisionShape(level, foot).isEmpty()
                        && level.getBlockState(foot.above()).getCollisionShape(level, foot.above()).isEmpty())
                        return foot;
                }
            }
        // Fallback: the heightmap top over the bell itself, with no standing check.
        return new BlockPos(c.getX(),
            level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, c.getX(), c.getZ()), c.getZ());
    }

    private static List<CultistEntity> band(ServerLevel level, PriestEntity p) {
        List<CultistEntity> out = new ArrayList<>();
        out.add(p);
        for (CultistEntity c : BAND) {
            // Only acolytes within 16 blocks that name this priest belong to his band.
            if (c == p || c.isRemoved() || c.distanceToSqr(p) > 16 * 16) continue;
            CompoundTag f = c.getPersistentData().getCompound(FOLLOWS);
            if (f.hasUUID("Priest") && f.getUUID("Priest").equals(p.getUUID())) out.add(c);
        }
        return out;
    }

    // ------------------------------------------------------------------------
    // Sending one out
    // ------------------------------------------------------------------------

    /**
     * Put a priest and his band on their feet aimed at this player's nearest
     * village, or the player. A null cult picks one at random.
     */
    static boolean send(ServerLevel level, EyeNight night, ServerPlayer player, @Nullable Cult cult) {
        RandomSource r = level.random;
        Cult c = cult != null ? cult : Cult.values()[r.nextInt(Cult.values().length)];

        // The nearest village; follow the player if there is none.
        Optional<BlockPos> village = level.getPoiManager()
            .findClosest(t -> t.is(PoiTypes.MEETING), player.blockPosition(), VILLAGE_REACH, PoiManager.Occupancy.ANY);
        BlockPos dest = village.map(v -> riteSpot(level, v)).orElse(player.blockPosition());

        BlockPos stand = setDown(level, dest, c, r);
        // No spot means nothing is spawned and the night's count is untouched.
        if (stand == null) return false;

        int load = level.getDifficulty() == Difficulty.HARD ? 2
            : level.getDifficulty() == Difficulty.NORMAL ? 1 : 0;

        // Two to five acolytes: more on harder difficulty, and one more with
        // three or more eligible players near.
        int denied = 0;
        for (ServerPlayer p : level.players())
            if (EyeGaze.eligible(p) && p.distanceToSqr(player) < 32 * 32) denied++;
        // Example: normal difficulty with three eligible players within 32 blocks, this player
        // included, gives 2 + 1 + 1 = 4 acolytes. Hard alone gives 4, and 5 is the cap.
        int count = Math.min(5, AT_ONCE + load + (denied >= 3 ? 1 : 0));
        PriestEntity priest = (PriestEntity) make(level, CultEntities.of(c, true), stand, r);
        if (priest == null) return false;

        CompoundTag march = new CompoundTag();
        // Night ties the band to this opening of the Eye. Joined rejects members whose Night
        // differs.
        march.putLong("Night", night.openedAt);
        march.putLong("Dest", dest.asLong());
        march.putBoolean("Village", village.isPresent());
        village.ifPresent(v -> march.putLong("Focus", v.asLong()));
        march.putLong("RiteStart", -1L);
        march.putBoolean("Done", false);
        priest.getPersistentData().put(MARCH, march);
        level.addFreshEntity(priest);

        // The band, walking behind of its own accord (see Follow).
        for (int i = 0; i < count; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Acolytes land 1.2 to 2.8 blocks from the priest's centre. Where that is not
            // standable, they share the priest's block.
            double rad = 1.2 + r.nextDouble() * 1.6;
            BlockPos s = BlockPos.containing(stand.getX() + 0.5 + Math.cos(a) * rad, stand.getY(),
                stand.getZ() + 0.5 + Math.sin(a) * rad);
            BlockPos at = standing(level, s);
            CultistEntity acolyte = make(level, CultEntities.of(c, false), at == null ? stand : at, r);
            if (acolyte != null) {
                CompoundTag follows = new CompoundTag();
                follows.putUUID("Priest", priest.getUUID());
                follows.putLong("Night", night.openedAt);
                acolyte.getPersistentData().put(FOLLOWS, follows);
                level.addFreshEntity(acolyte);
            }
        }

        // Counted once the priest is in the level, even if no acolyte could be made.
        night.marches++;
        night.setDirty();

        // Told to players around the destination.
        Component line = Component.translatable(village.isPresent()
                ? "message.binding.open_eye.march.village" : "message.binding.open_eye.march.you",
                c.displayName())
            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC);
        tell(level, dest, line, VILLAGE_REACH + 16);

        level.playSound(null, stand.getX() + 0.5, stand.getY() + 1, stand.getZ() + 0.5,
            OpenEyeSounds.MARCH.get(), SoundSource.HOSTILE, 5.0f, 1.0f);
        return true;
    }

    /** Creates a cultist at the spot as an event spawn, without adding it to the level. */
    @Nullable
    private static CultistEntity make(ServerLevel level, EntityType<? extends CultistEntity> type,
                                      BlockPos at, RandomSource r) {
        CultistEntity c = type.create(level);
        if (c == null) return null;
        c.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, r.nextFloat() * 360.0f, 0);
        EventHooks.finalizeMobSpawn(c, level, level.getCurrentDifficultyAt(at),
            MobSpawnType.EVENT, null);
        return c;
    }

    // ------------------------------------------------------------------------
    // Where to put one down
    // ------------------------------------------------------------------------

    @Nullable
    private static BlockPos setDown(ServerLevel level, BlockPos dest, Cult cult, RandomSource r) {
        CampData data = CampData.get(level);
        BlockPos camp = data.nearest(dest, cult);

        // Toward the cult's camp if one is near enough; otherwise any direction.
        double base;
        // A camp sets the direction only when it is between 4 and 1500 blocks off. atan2(z, x)
        // matches the cos for x and sin for z used below.
        if (camp != null && camp.distSqr(dest) < 1500.0 * 1500.0 && camp.distSqr(dest) > 4 * 4) {
            base = Math.atan2(camp.getZ() - dest.getZ(), camp.getX() - dest.getX());
        } else {
            base = r.nextDouble() * Math.PI * 2;
        }

        for (int attempt = 0; attempt < 20; attempt++) {
            // The first ten stay near that direction, the rest go all round.
            double a = base + (r.nextDouble() - 0.5) * (attempt < 10 ? Math.PI * 0.6 : Math.PI * 2);
            double d = SET_DOWN + r.nextDouble() * SET_DOWN_MORE;
            BlockPos cand = BlockPos.containing(dest.getX() + 0.5 + Math.cos(a) * d, dest.getY(),
                dest.getZ() + 0.5 + Math.sin(a) * d);

            // Only in loaded chunks.
            if (!level.hasChunkAt(cand)) continue;

            BlockPos at = standing(level, cand);
            if (at == null) continue;

            // And only where no player is near.
            if (nearest(level, Vec3.atCenterOf(at), UNSEEN) == null) return at;
        }
        return null;
    }

    /** The surface block, if it is one you can stand on. */
    @Nullable
    private static BlockPos standing(ServerLevel level, BlockPos pick) {
        // The heightmap height is the first y above the highest motion-blocking block, leaves
        // ignored, so at is the block a mob would stand in.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pick.getX(), pick.getZ());
        BlockPos at = new BlockPos(pick.getX(), y, pick.getZ());
        BlockPos under = at.below();
        // Needs a sturdy top below, no fluid in the floor or the foot block, and two blocks of
        // clear room.
        if (!level.getBlockState(under).isFaceSturdy(level, under, Direction.UP)) return null;
        if (!level.getFluidState(under).isEmpty() || !level.getFluidState(at).isEmpty()) return null;
        if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) return null;
        if (!level.getBlockState(at.above()).getCollisionShape(level, at.above()).isEmpty()) return null;
        return at;
    }

    @Nullable
    private static ServerPlayer nearest(ServerLevel level, Vec3 from, double within) {
        ServerPlayer best = null;
        // Only eligible players count, and the bound is strict.
        double bd = within * within;
        for (ServerPlayer p : level.players()) {
            if (!EyeGaze.eligible(p)) continue;
            double d = p.distanceToSqr(from);
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }

    private static void tell(ServerLevel level, BlockPos at, Component line, double within) {
        Vec3 v = Vec3.atCenterOf(at);
        for (ServerPlayer p : level.players()) {
            // Unlike nearest, every player in range hears it, eligible or not.
            if (p.distanceToSqr(v) < within * within) p.displayClientMessage(line, false);
        }
    }

    // ------------------------------------------------------------------------
    // Their goals
    // ------------------------------------------------------------------------

    /** The priest. Walks to where he is going and stops there. */
    static final class March extends Goal {
        private final PriestEntity priest;

        March(PriestEntity priest) {
            this.priest = priest;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Nullable
        private BlockPos dest() {
            CompoundTag march = priest.getPersistentData().getCompound(MARCH);
            if (march.isEmpty() || march.getBoolean("Done")) return null;
            return BlockPos.of(march.getLong("Dest"));
        }

        @Override
        public boolean canUse() {
            if (priest.getTarget() != null || priest.isChanting()) return false;
            BlockPos dest = dest();
            if (dest == null) return false;

            double dx = priest.getX() - (dest.getX() + 0.5);
            double dz = priest.getZ() - (dest.getZ() + 0.5);
            // Within 4 blocks across, the goal does not start. Arrival itself is judged in keep.
            if (dx * dx + dz * dz < 4.0 * 4.0) return false;

            // Close in, walk straight there; further off, step toward it.
            Vec3 to = Vec3.atBottomCenterOf(dest);
            // Under 14 blocks he is sent straight to the destination. Further off, he goes to a
            // random point up to 16 across and 7 up or down, within 90 degrees of the way there,
            // and failing that to a land point toward it.
            Vec3 s = dx * dx + dz * dz < 14 * 14 ? to
                : DefaultRandomPos.getPosTowards(priest, 16, 7, to, Math.PI / 2);
            if (s == null) s = LandRandomPos.getPosTowards(priest, 12, 7, to);
            if (s == null) return false;
            return priest.getNavigation().moveTo(s.x, s.y, s.z, 1.0);
        }

        @Override
        public boolean canContinueToUse() {
            // Ends when the path is done, so canUse picks the next step from the new position.
            return !priest.getNavigation().isDone()
                && priest.getTarget() == null && !priest.isChanting() && dest() != null;
        }

        @Override
        public void stop() {
            priest.getNavigation().stop();
        }
    }

    /** An acolyte. Keeps with its priest, and nothing more. */
    static final class Follow extends Goal {
        private final CultistEntity acolyte;
        @Nullable
        private CultistEntity priest;

        Follow(CultistEntity acolyte) {
            this.acolyte = acolyte;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Nullable
        private CultistEntity priest() {
            CompoundTag f = acolyte.getPersistentData().getCompound(FOLLOWS);
            if (!f.hasUUID("Priest") || !(acolyte.level() instanceof ServerLevel level)) return null;
            // The priest is found by UUID among loaded entities. An unloaded or dead one leaves
            // the acolyte with nothing to follow.
            if (!(level.getEntity(f.getUUID("Priest")) instanceof CultistEntity c) || !c.isAlive()) return null;
            return c;
        }

        @Override
        public boolean canUse() {
            if (acolyte.getTarget() != null || acolyte.isChanting()) return false;
            priest = priest();
            // Starts beyond 6 blocks and runs until within 3, so it does not switch on and off at
            // one distance.
            return priest != null && acolyte.distanceToSqr(priest) > 6.0 * 6.0;
        }

        @Override
        public boolean canContinueToUse() {
            return priest != null && priest.isAlive()
                && acolyte.getTarget() == null && !acolyte.isChanting()
                && acolyte.distanceToSqr(priest) > 3.0 * 3.0;
        }

        @Override
        public void tick() {
            // Re-paths every 10 ticks as the priest moves.
            if (priest != null && acolyte.tickCount % 10 == 0) {
                acolyte.getNavigation().moveTo(priest, 1.1);
            }
        }

        @Override
        public void stop() {
            priest = null;
            acolyte.getNavigation().stop();
        }
    }

    // ------------------------------------------------------------------------
    // Things that happen to cultists
    // ------------------------------------------------------------------------

    /**
     * Puts a loaded band member back in the band with its goal. Cultists not in
     * a band are accepted; band members from a night that is no longer open are
     * not.
     */
    static boolean joined(ServerLevel level, CultistEntity c) {
        CompoundTag data = c.getPersistentData();
        boolean priest = data.contains(MARCH);
        boolean acolyte = data.contains(FOLLOWS);
        if (!priest && !acolyte) return true;

        EyeNight night = EyeNight.get(level);
        CompoundTag march = priest ? data.getCompound(MARCH) : data.getCompound(FOLLOWS);
        // For an acolyte, this reads Night from its Follows tag. A band member is refused when no
        // night is open or it belongs to an earlier one.
        if (!night.isOpen() || march.getLong("Night") != night.openedAt) return false;

        BAND.add(c);
        // A cultist with a March tag that is not a PriestEntity is given Follow instead.
        if (priest && c instanceof PriestEntity p) {
            p.goalSelector.addGoal(3, new March(p));
        } else {
            c.goalSelector.addGoal(3, new Follow(c));
        }
        return true;
    }

    /** Whether this cultist is in a band. */
    static boolean marching(CultistEntity c) {
        return BAND.contains(c);
    }

    /**
     * A priest killed before his rite is done breaks the march; a player who
     * killed him gets the trigger.
     */
    static void died(ServerLevel level, CultistEntity dead, DamageSource src) {
        CompoundTag march = dead.getPersistentData().getCompound(MARCH);
        // Only a priest whose march is still under way counts.
        if (!(dead instanceof PriestEntity) || march.isEmpty() || march.getBoolean("Done")) return;
        // Done stops keep from tending it and frees its place under AT_ONCE.
        march.putBoolean("Done", true);

        tell(level, dead.blockPosition(), Component.translatable(
            "message.binding.open_eye.march.broken").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), 64);

        Entity by = src.getEntity();
        // getEntity is the entity credited with the damage, so a player's projectile counts as
        // well.
        if (by instanceof ServerPlayer player) ModTriggers.fire(player, "open_eye_march_broken");
    }

    /** Whether this entity is a priest that leads a march. */
    static boolean ledABand(Entity entity) {
        // Stays true after the march is done, until dawn removes the tag.
        return entity instanceof PriestEntity && entity.getPersistentData().contains(MARCH);
    }

    // ------------------------------------------------------------------------
    // Finishing
    // ------------------------------------------------------------------------

    /**
     * When the Eye closes, the marches stand down where they are; members with
     * no player near vanish in smoke.
     */
    static void dawn(ServerLevel level) {
        for (CultistEntity c : new ArrayList<>(BAND)) {
            if (c.isRemoved() || c.level() != level) continue;
            c.getPersistentData().remove(MARCH);
            c.getPersistentData().remove(FOLLOWS);
            c.stopChanting();
            // Tags and chant are cleared first, so a member that is kept stays as a plain cultist.
            if (nearest(level, c.position(), UNSEEN) != null) continue;
            level.sendParticles(ParticleTypes.LARGE_SMOKE,
                c.getX(), c.getY() + 1.0, c.getZ(), 12, 0.3, 0.6, 0.3, 0.02);
            c.discard();
        }
        // Members in other levels were skipped above but are still dropped from the set.
        BAND.clear();
    }

    /** The band, and how many of its priests are still walking. */
    static int[] count() {
        int all = 0;
        int walking = 0;
        for (CultistEntity c : BAND) {
            if (c.isRemoved()) continue;
            all++;
            // Chanting priests count as walking; only Done ones do not.
            if (c instanceof PriestEntity p
                && !p.getPersistentData().getCompound(MARCH).getBoolean("Done")) walking++;
        }
        return new int[] { all, walking };
    }
}
