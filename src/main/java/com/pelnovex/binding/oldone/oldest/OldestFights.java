package com.pelnovex.binding.oldone.oldest;

import com.pelnovex.binding.BindingMod;
import com.pelnovex.binding.backofsky.BackOfSky;
import com.pelnovex.binding.backofsky.WhorlLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The boss's lifecycle facade: build a round in a copy, place the sleeper,
 * wake the fight, and answer the world's touches (keys, bells, lullabies).
 */
public final class OldestFights {

    private OldestFights() {}

    /** A waking that arrived while the round was still being built, held until
     *  the build finishes. */
    private record Pending(UUID opener, List<UUID> party, UUID[] setters) {}

    /**
     * At most one held waking per copy; a second put replaces the first. Emptied by clear().
     */
    private static final java.util.Map<Integer, Pending> PENDING = new java.util.HashMap<>();

    // ════════════════════════════════════════════════════════════════
    //  round birth
    // ════════════════════════════════════════════════════════════════

    /**
     * Start building the round of a copy in the realm. A round that is
     * already READY or in a FIGHT is left alone.
     */
    public static void furnish(ServerLevel realm, int copy) {
        if (copy < 0 || !BackOfSky.isRealm(realm)) return;
        OldestRecord.Round round = OldestRecord.get(realm.getServer()).round(copy);
        // A copy with no round yet, or in any other state, is built anew.
        if (round != null && (round.state() == OldestRecord.State.READY
                || round.state() == OldestRecord.State.FIGHT)) return;
        RoundBuilder.start(realm, copy);
    }

    /** Called once the round is built: find or place the sleeper, record the
     *  round, and fire a waking that came in while it was being built. */
    static void furnished(ServerLevel realm, int copy) {
        OldestRecord record = OldestRecord.get(realm.getServer());
        OldestRecord.Round round = record.begin(copy);
        // Tracked sleeper first, then a search of the world, and only then a new one, so a loaded
        // but untracked sleeper is not doubled.
        OldestEntity sleeper = OldestEntity.in(copy);
        if (sleeper == null) sleeper = findSleeper(realm, copy);
        if (sleeper == null) sleeper = OldestEntity.place(realm, copy);
        record.setSleeper(round, sleeper.getUUID());
        record.setVersion(round, RoundTemplate.VERSION);
        // A sleeper in any mode but 0 marks the round as a fight in progress.
        record.setState(round,
                sleeper.mode() == 0 ? OldestRecord.State.READY
                        : OldestRecord.State.FIGHT);
        // The held waking is removed even when it is not fired, so it never fires on a later
        // build.
        Pending p = PENDING.remove(copy);
        if (p != null && sleeper.mode() == 0) {
            MinecraftServer server = realm.getServer();
            // The opener may have logged out and is then passed as null. Party members who left
            // are dropped.
            net.minecraft.server.level.ServerPlayer opener = server.getPlayerList().getPlayer(p.opener());
            List<net.minecraft.server.level.ServerPlayer> party = new ArrayList<>();
            for (UUID id : p.party()) {
                net.minecraft.server.level.ServerPlayer pl = server.getPlayerList().getPlayer(id);
                if (pl != null) party.add(pl);
            }
            sleeper.wake(realm, opener, party, p.setters());
        } else if (sleeper.mode() == 0) {
            RoundBuilder.hold(realm, copy, false);
        }
    }

    /** Find the sleeper of a copy in the world when it is not tracked in memory. */
    @javax.annotation.Nullable
    private static OldestEntity findSleeper(ServerLevel realm, int copy) {
        // Search box from a zero-size box at the copy's centre: 16 wide, 32 tall, 16 deep.
        Vec3 c = Vec3.atBottomCenterOf(WhorlLayout.centre(copy));
        for (OldestEntity o : realm.getEntitiesOfClass(OldestEntity.class,
                new net.minecraft.world.phys.AABB(c, c).inflate(8, 16, 8))) {
            // Removed entities and sleepers of a neighbouring copy inside the box are skipped.
            if (!o.isRemoved() && o.copy() == copy) return o;
        }
        return null;
    }

    // ════════════════════════════════════════════════════════════════
    //  waking
    // ════════════════════════════════════════════════════════════════

    /**
     * Wake the sleeper of a READY round. Returns false on Peaceful, for a
     * negative copy, for a round that is not READY, or when a fight is
     * already on.
     */
    public static boolean wake(ServerLevel realm, int copy,
                               net.minecraft.server.level.ServerPlayer opener,
                               List<net.minecraft.server.level.ServerPlayer> party,
                               UUID[] setters) {
        if (realm.getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL || copy < 0) return false;
        OldestRecord.Round round = OldestRecord.get(realm.getServer()).round(copy);
        if (round == null || round.state() != OldestRecord.State.READY) return false;
        if (fighting(realm, copy)) return false;
        OldestEntity sleeper = OldestEntity.in(copy);
        if (sleeper == null) sleeper = findSleeper(realm, copy);
        if (sleeper == null) sleeper = OldestEntity.place(realm, copy);
        // The record may say READY while the entity is already in another mode; that also refuses.
        if (sleeper.mode() != 0) return false;
        sleeper.wake(realm, opener, party, setters);
        BindingMod.LOGGER.info("The Old One older than the stars wakes in copy {} "
                        + "(opener {}, {} at the Door)",
                copy, opener == null ? "nobody" : opener.getGameProfile().getName(), party.size());
        return true;
    }

    public static boolean fighting(ServerLevel realm, int copy) {
        OldestEntity o = OldestEntity.in(copy);
        // While the boss is tracked, its modes 1 to 3 decide, and the record is not read.
        if (o != null) return o.mode() == 1
                || o.mode() == 2 || o.mode() == 3;
        OldestRecord.Round round = OldestRecord.get(realm.getServer()).round(copy);
        return round != null && round.state() == OldestRecord.State.FIGHT;
    }

    // ════════════════════════════════════════════════════════════════
    //  record + world queries
    // ════════════════════════════════════════════════════════════════

    public static boolean anyWon(MinecraftServer server) {
        return OldestRecord.get(server).anyWon();
    }

    public static int phaseWon(MinecraftServer server, UUID player) {
        return OldestRecord.get(server).phaseWon(player);
    }

    /** A key pressed at the given position. */
    static boolean play(net.minecraft.server.level.ServerPlayer player, BlockPos pos) {
        int key = PipeKeysBlockEntity.keyAt(pos);
        int copy = WhorlLayout.copyAt(pos);
        // Off a key or outside the realm the player gets the idle message and the press fails.
        OldestEntity fight = key < 0 || !BackOfSky.isRealm(player.level())
                ? null : OldestEntity.in(copy);
        if (fight == null) {
            player.displayClientMessage(OldestEntity.say("message.binding.oldest.keys_idle"), true);
            return false;
        }
        return fight.play(player, key);
    }

    /** A bell struck at the given position. */
    static void ring(net.minecraft.server.level.ServerPlayer player, BlockPos pos) {
        int bell = SleepBellBlockEntity.bellAt(pos);
        OldestEntity o = bell < 0 || !BackOfSky.isRealm(player.level()) ? null
                : OldestEntity.in(WhorlLayout.copyAt(pos));
        if (o != null) o.ring(player, bell);
    }

    /** A Lullaby Shell finished: every boss in the player's level within the
     *  lullaby reach (plus 22 blocks) hears it. */
    static void lullaby(net.minecraft.server.level.ServerPlayer player) {
        OldestTuning t = OldestTuning.get();
        for (OldestEntity o : OldestEntity.all()) {
            if (o.level() != player.level()) continue;
            // Squared distances avoid a root: a reach of 10 gives 32 blocks, compared as 1024.
            if (o.bodyCentre(0).distanceToSqr(player.position())
                    > (t.lullabyReach() + 22.0) * (t.lullabyReach() + 22.0)) continue;
            o.lullaby(player);
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  the testing hook
    // ════════════════════════════════════════════════════════════════

    /**
     * Wake the copy for a test: a laid-out READY round is woken directly;
     * otherwise, unless a fight is already on, the round is built and the
     * waking held until it is done.
     */
    static boolean openForTest(ServerLevel realm, int copy,
                               net.minecraft.server.level.ServerPlayer opener,
                               List<net.minecraft.server.level.ServerPlayer> party) {
        // Setters come from the opener followed by the party. With opener A and party [B], the
        // slots are A, B, B, then slot 2 becomes A. With an empty party, all three are A. The
        // opener must not be null.
        UUID[] setters = new UUID[3];
        List<net.minecraft.server.level.ServerPlayer> all = new ArrayList<>(party);
        if (!all.contains(opener)) all.add(0, opener);
        for (int i = 0; i < 3; i++) {
            setters[i] = all.get(Math.min(i, all.size() - 1)).getUUID();
        }
        setters[2] = opener.getUUID();
        OldestRecord.Round round = OldestRecord.get(realm.getServer()).round(copy);
        // Only a round that is READY, not being built and with its bowl closed can be woken
        // directly.
        boolean laid = round != null && round.state() == OldestRecord.State.READY
                && !RoundBuilder.building(copy) && !RoundBuilder.bowlOpen(realm, copy);
        // A failed direct waking falls through to a rebuild with the waking held.
        if (laid && wake(realm, copy, opener, party, setters)) return true;
        if (fighting(realm, copy)) return false;
        List<UUID> ids = new ArrayList<>();
        for (net.minecraft.server.level.ServerPlayer p : party) ids.add(p.getUUID());
        // The party ids do not include the opener, who is stored apart.
        PENDING.put(copy, new Pending(opener.getUUID(), ids, setters));
        RoundBuilder.start(realm, copy);
        // True means the build has started. The waking itself comes later in furnished().
        return true;
    }

    // ════════════════════════════════════════════════════════════════
    //  teardown
    // ════════════════════════════════════════════════════════════════

    static void clear() {
        // Held wakings are dropped first so that no build finishing during teardown fires one.
        PENDING.clear();
        RoundBuilder.clear();
        OldestEntity.clearAll();
    }

    static void onServerTick(ServerTickEvent.Post event) {
        RoundBuilder.onServerTick(event);
    }

}
