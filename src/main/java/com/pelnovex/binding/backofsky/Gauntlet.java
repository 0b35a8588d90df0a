package com.pelnovex.binding.backofsky;

import com.pelnovex.binding.BindingMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * <h2>The gauntlet — guarding the Whorl</h2>
 *
 * <p>The Whorl has three guardians. This class decides what the world enforces around
 * them: the veils that stand while their guardian does, the boundary that turns players
 * back, the bookkeeping of guardians set down, fallen or gone missing, and the lifting of a
 * veil once its guardian has fallen.
 */
public final class Gauntlet {

    private Gauntlet() {}

    // ------------------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------------------

    /** Ticks between two layers of a lifting veil. */
    static final int LIFT_EVERY = 10; // ticks

    /** Ticks a guardian may fail to answer for before it is taken for lost and set down again. */
    static final int MISSING_AFTER = 100; // ticks

    /** The distance from a standing veil at which the hint is given. */
    static final double HINT_NEAR = 5.0; // blocks

    /** Ticks between two hints to one player. */
    static final int HINT_EVERY = 300; // ticks

    /** Blocks' margin around a standing veil in which building is barred. */
    static final int NO_BUILDING = 3;

    private static final int UNDER_BUILT = 6;

    // ------------------------------------------------------------------------------------
    // State (process lifetime; rebuilt rather than persisted)
    // ------------------------------------------------------------------------------------

    /** Veils being lifted. */
    private static final List<Lift> LIFTS = new ArrayList<>();

    /** copyId*4 + guardian → ticks since last seen. */
    private static final Map<Long, Integer> MISSING = new HashMap<>();

    /** Player UUID → game time of the last veil hint / waylight notice. */
    private static final Map<UUID, Long> HINTED = new HashMap<>();
    /**
     * Player UUID to game time of the last waylight-waits notice.
     */
    private static final Map<UUID, Long> WAITED = new HashMap<>();

    private static final class Lift {
        final int k, g;
        int row = Integer.MIN_VALUE; // current layer being swept
        int wait;
        boolean sounded; // the lift sound has played

        Lift(int k, int g) {
            this.k = k;
            this.g = g;
        }
    }

    private static long key(int k, int g) {
        // Guardians are 0..2, so four slots per copy keep the keys distinct: copy 5, guardian 2
        // gives 22. The cast comes before the multiply so large copy ids do not overflow int.
        return (long) k * 4 + g;
    }

    // ------------------------------------------------------------------------------------
    // Arenas — pure geometry
    // ------------------------------------------------------------------------------------

    /**
     * Is a point inside a guardian's permitted arena? Exact: the ellipse's own test, and the
     * authored band around its centre height.
     */
    public static boolean inArena(int k, int g, double x, double y, double z) {
        // The 0.5 shifts measure from the middle of the centre block, not its corner.
        BlockPos o = WhorlLayout.centre(k);
        WhorlShape.Arena a = WhorlShape.ARENAS.get(g);
        return a.holds(x - o.getX() - 0.5, y, z - o.getZ() - 0.5);
    }

    /** Is a point within {@code margin} of an arena? */
    public static boolean nearArena(int k, int g, double x, double y, double z, double margin) {
        WhorlShape.Arena a = WhorlShape.ARENAS.get(g);
        BlockPos o = WhorlLayout.centre(k);
        double dx = x - o.getX() - 0.5 - a.x(), dz = z - o.getZ() - 0.5 - a.z();
        // A horizontal circle of reach plus margin around the arena's offset: reach 10 with margin
        // 2 covers 12 blocks. The vertical band widens by the same margin.
        double r = a.reach() + margin;
        return dx * dx + dz * dz <= r * r
                && y >= a.y() - a.below() - margin
                && y <= a.y() + a.above() + margin;
    }

    // ------------------------------------------------------------------------------------
    // Veils — derived from the template's marks
    // ------------------------------------------------------------------------------------

    /** A guardian's veil: its cells as offsets from the copy centre, and their bounding box. */
    private record Veil(int[] x, int[] y, int[] z, int x0, int y0, int z0, int x1, int y1, int z1) {
        double midX() {
            return (x0 + x1) * 0.5;
        }

        double midZ() {
            return (z0 + z1) * 0.5;
        }

        /** Distance from a point to the veil's bounding box — a cheap first test. */
        double distance(double px, double py, double pz) {
            // Zero inside the box. A cell covers its x and z offset ±0.5 and its y up to y+1, so a
            // point half a block past the last cell's centre is still at distance 0.
            double dx = Math.max(0, Math.max(x0 - 0.5 - px, px - x1 - 0.5));
            double dy = Math.max(0, Math.max(y0 - py, py - y1 - 1.0));
            double dz = Math.max(0, Math.max(z0 - 0.5 - pz, pz - z1 - 0.5));
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    private static final Veil[] VEILS = new Veil[3];
    private static final int[] SPOTS = new int[3]; // spot index per guardian, -1 if missing

    /** The template the veil and spot caches were read from. */
    @Nullable
    private static WhorlTemplate readFrom;

    private static boolean ready() {
        WhorlTemplate t = WhorlTemplate.ready();
        if (t == null) return false;
        // The caches are rebuilt only when the template object changes; the test is by identity,
        // not content. readFrom is set only after all three guardians are read.
        if (t == readFrom) return true;
        for (int g = 0; g < 3; g++) {
            int[] cells = t.veil(g);
            int[] x = new int[cells.length], y = new int[cells.length], z = new int[cells.length];
            int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE,
                x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
            for (int i = 0; i < cells.length; i++) {
                x[i] = t.dx(cells[i]);
                y[i] = t.y(cells[i]);
                z[i] = t.dz(cells[i]);
                x0 = Math.min(x0, x[i]);
                y0 = Math.min(y0, y[i]);
                z0 = Math.min(z0, z[i]);
                x1 = Math.max(x1, x[i]);
                y1 = Math.max(y1, y[i]);
                z1 = Math.max(z1, z[i]);
            }
            // A guardian whose template marks no veil cells gets no Veil; every user skips a null
            // entry.
            VEILS[g] = cells.length == 0 ? null : new Veil(x, y, z, x0, y0, z0, x1, y1, z1);

            // The last spot whose kind belongs to this guardian.
            SPOTS[g] = -1;
            List<WhorlPlan.Spot> spots = t.plan().spots;
            for (int i = 0; i < spots.size(); i++)
                if (WhorlSpawns.guardianOf(spots.get(i).kind()) == g) SPOTS[g] = i;
        }
        readFrom = t;
        return true;
    }

    /** The spot index a guardian is placed at, or {@code -1}. */
    public static int spotOf(int g) {
        return ready() ? SPOTS[g] : -1;
    }

    // ------------------------------------------------------------------------------------
    // Set down / struck down / taken for lost
    // ------------------------------------------------------------------------------------

    /** The caller has just placed guardian {@code g}; record it. */
    public static void placed(ServerLevel realm, int k, int g, Entity guardian) {
        WhorlCopies data = WhorlCopies.get(realm.getServer());
        WhorlCopies.Copy c = data.get(k);
        if (c == null) return;
        data.guardian(c, g, guardian.getUUID());
        MISSING.remove(key(k, g));
        BindingMod.LOGGER.info("[gauntlet] copy {}: guardian {} ({}) set down at {}",
                k, g, guardian.getType().getDescriptionId(), guardian.blockPosition().toShortString());
    }

    /**
     * Guardian {@code g} has died ({@code by}: the entity that did it, or {@code null} if it
     * fell some other way). Its veil begins to lift.
     */
    public static void fallen(ServerLevel realm, int k, int g, @Nullable Entity by) {
        WhorlCopies data = WhorlCopies.get(realm.getServer());
        WhorlCopies.Copy c = data.get(k);
        // fall() answers false for a guardian already recorded as fallen, so a repeated death
        // report does not start a second lift or message players again.
        if (c == null || !c.guarded() || !data.fall(c, g)) return; // not ours, or already told
        MISSING.remove(key(k, g));
        BindingMod.LOGGER.info("[gauntlet] copy {}: guardian {} has fallen ({}) - its veil lifts",
                k, g, by == null ? "nobody's doing" : by.getName().getString());
        startLift(k, g);
        // The last guardian falling lights the last waylight.
        if (g == 2) Waylights.light(realm, data, c, WhorlShape.WAYLIGHTS.size() - 1);

        for (ServerPlayer p : realm.players()) {
            // Only players standing in this copy are told.
            if (WhorlLayout.copyAt(p.blockPosition()) != k) continue;
            p.displayClientMessage(Component.translatable("message.binding.backofsky.veil_lifts." + g)
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC), true);
        }
    }

    /**
     * Guardian {@code g} has not been found on its ground for too long and has not fallen.
     * Its record is cleared and its spot freed, so it will be set down again.
     */
    public static void lost(ServerLevel realm, int k, int g) {
        WhorlCopies data = WhorlCopies.get(realm.getServer());
        WhorlCopies.Copy c = data.get(k);
        // A fallen guardian is never taken for lost; its record stays as it is.
        if (c == null || c.fallen(g)) return;
        BindingMod.LOGGER.info("[gauntlet] copy {}: guardian {} is gone from its ground without falling"
                + " - it will be set down again", k, g);
        data.guardian(c, g, null);
        int spot = spotOf(g);
        if (spot >= 0) data.unfill(c, spot); // the ground is empty again; a new one may be placed
    }

    /**
     * Should this in-world guardian keep the place it is in? In a copy laid before the
     * guardians, yes; otherwise only a standing guardian that is the one on record. A
     * standing guardian found while the record is empty (it was taken for lost) is recorded
     * again and keeps its post.
     */
    public static boolean keeps(ServerLevel realm, int k, int g, Entity guardian) {
        WhorlCopies data = WhorlCopies.get(realm.getServer());
        WhorlCopies.Copy c = data.get(k);
        if (c == null || c.state() == WhorlCopies.State.CLOSED) return false;
        if (!c.guarded()) return true; // begun before the Whorl had guardians
        // The range test comes before any use of g as an index.
        if (g < 0 || g >= 3 || c.fallen(g)) return false;
        UUID id = c.guardian(g);
        if (id == null) {
            // The first standing guardian seen while the record is empty is adopted; any other one
            // after it fails the UUID match below and loses its place.
            data.guardian(c, g, guardian.getUUID()); // taken for lost, but back: it keeps its post
            int spot = spotOf(g);
            if (spot >= 0 && !c.filled(spot)) data.fill(c, spot);
            MISSING.remove(key(k, g));
            BindingMod.LOGGER.info("[gauntlet] copy {}: guardian {}, taken for lost, is back at {}"
                    + " - it keeps its post", k, g, guardian.blockPosition().toShortString());
            return true;
        }
        return id.equals(guardian.getUUID());
    }

    // ------------------------------------------------------------------------------------
    // The turn-back — the server's read of the position they sent in
    // ------------------------------------------------------------------------------------

    /** Is this waylight still held by a guardian that stands? */
    public static boolean waits(WhorlCopies.Copy c, int waylight) {
        if (!c.guarded()) return false;
        // A waylight waits while any guardian from 0 up to its WAYLIGHT_WAITS entry stands: with
        // an entry of 1 it waits until guardians 0 and 1 have both fallen. An unguarded copy never
        // waits.
        for (int g = 0; g <= WhorlShape.WAYLIGHT_WAITS[waylight]; g++) {
            if (!c.fallen(g)) return true;
        }
        return false;
    }

    /** The highest-numbered waylight lit and safe to wake at, or {@code -1}: the Brim. */
    public static int safeWaylight(WhorlCopies.Copy c) {
        // Searched from the highest waylight down, so the furthest lit one that is not waiting
        // wins.
        for (int n = WhorlShape.WAYLIGHTS.size() - 1; n >= 0; n--) {
            if (c.lit(n) && !waits(c, n)) return n;
        }
        return -1;
    }

    /**
     * Is a spot of this kind filled in this copy? A guardian's spot only while that guardian
     * stands in a guarded copy; any other kind always, except the unwoken loft in a guarded copy.
     */
    static boolean fills(WhorlCopies.Copy c, String kind) {
        int g = WhorlSpawns.guardianOf(kind);
        if (g >= 0) return c.guarded() && !c.fallen(g);
        return !c.guarded() || !"unwoken_loft".equals(kind);
    }

    /** Are the sockets held by sleep? Only while some guardian of a guarded copy stands. */
    public static boolean socketsHeld(WhorlCopies.Copy c) {
        // Only the low three bits count. With fallen at 0b101, guardian 1 still stands, so the
        // sockets stay held.
        return c.guarded() && (c.fallen & 0b111) != 0b111;
    }

    /** Is building barred here: within {@link #NO_BUILDING} blocks of a veil that has not lifted? */
    static boolean buildingBarred(WhorlCopies.Copy c, BlockPos pos) {
        // A copy whose three veils have all lifted returns at once, before the caches are read.
        if (!c.guarded() || (c.lifted & 0b111) == 0b111 || !ready()) return false;
        BlockPos o = WhorlLayout.centre(c.k);
        int x = pos.getX() - o.getX(), y = pos.getY(), z = pos.getZ() - o.getZ();
        for (int g = 0; g < 3; g++) {
            Veil v = VEILS[g];
            if (v == null || c.lifted(g)) continue;
            // The veil's bounding box grown by NO_BUILDING on every side. A veil spanning x 4..8
            // bars x 1..11. y is compared as an absolute height, because veil y values are not
            // offsets.
            if (x >= v.x0() - NO_BUILDING && x <= v.x1() + NO_BUILDING
                    && y >= v.y0() - NO_BUILDING && y <= v.y1() + NO_BUILDING
                    && z >= v.z0() - NO_BUILDING && z <= v.z1() + NO_BUILDING) return true;
        }
        return false;
    }

    /**
     * The per-player position check for one copy: a player standing past a standing
     * guardian's boundary is turned back (returns {@code true}); one near a standing veil
     * gets a hint.
     */
    static boolean checkPlayer(ServerPlayer player, ServerLevel realm, int k, double x, double y, double z) {
        if (player.isSpectator() || player.isCreative()) return false;
        WhorlCopies.Copy c = WhorlCopies.get(realm.getServer()).get(k);
        if (c == null || !c.guarded() || !c.state().open() || (c.lifted & 0b111) == 0b111) return false;
        if (!ready() || readFrom == null) return false;

        WhorlPlan plan = readFrom.plan();
        int at = placeOf(plan, c, player, x, y, z);
        if (at >= 0) {
            // Past the boundary of a guardian that still stands: turn back and say why.
            WhorlShape.Section where = plan.sectionOf(at);
            for (int g = 0; g < 3; g++) {
                // Guardians are tried in order, and the first standing one whose boundary is
                // crossed is the one named in the turn-back.
                if (c.fallen(g)) continue;
                if (WhorlShape.beyond(g, where, WhorlPlan.xOf(at), WhorlPlan.zOf(at))) {
                    turnBack(player, realm, c, g, at);
                    return true;
                }
            }
        }

        long now = realm.getGameTime();
        Long was = HINTED.get(player.getUUID());
        // A recorded time later than now does not hold the hint back, so a clock that moved
        // backwards cannot silence it.
        if (was != null && now - was < HINT_EVERY && now >= was) return false;
        // Near a veil and not past the boundary: one line, once per HINT_EVERY.
        for (int g = 0; g < 3; g++) {
            Veil v = VEILS[g];
            if (v == null || c.fallen(g)) continue;
            if (v.distance(x, y, z) > HINT_NEAR) continue;
            HINTED.put(player.getUUID(), now);
            player.displayClientMessage(Component.translatable("message.binding.backofsky.veil." + g)
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC), true);
            return false;
        }
        return false;
    }

    /** Tells a player, at most once per {@link #HINT_EVERY}, that a waylight waits on a guardian. */
    static void waylightWaits(ServerPlayer player, ServerLevel realm) {
        long now = realm.getGameTime();
        Long was = WAITED.get(player.getUUID());
        // The same throttle as the veil hint, kept in its own map so the two notices do not hold
        // each other back.
        if (was != null && now - was < HINT_EVERY && now >= was) return;
        WAITED.put(player.getUUID(), now);
        player.displayClientMessage(Component.translatable("message.binding.backofsky.waylight_waits")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }

    /**
     * Where, in plan indices, a player stands — the plan cell at or just above their feet,
     * or {@code -1}.
     */
    private static int placeOf(WhorlPlan plan, WhorlCopies.Copy c, ServerPlayer player, double x, double y, double z) {
        // floor(x + 0.5) rounds to the nearest whole coordinate. The 0.01 lets feet a hair below a
        // block top, such as y 63.995, count as standing at 64.
        int bx = (int) Math.floor(x + 0.5), bz = (int) Math.floor(z + 0.5);
        int fy = (int) Math.floor(y + 0.01);
        if (plan.standingAt(bx, fy, bz)) return WhorlPlan.idx(bx, fy, bz);
        // The cell one above the feet is tried too.
        if (plan.standingAt(bx, fy + 1, bz)) return WhorlPlan.idx(bx, fy + 1, bz);
        // Standing on a block a player placed: look up to six blocks below for the plan's floor.
        if (player.onGround() && c.placedByPlayer(player.getOnPos())) {
            for (int d = 1; d <= 6; d++) {
                if (plan.standingAt(bx, fy - d, bz)) return WhorlPlan.idx(bx, fy - d, bz);
            }
        }
        return -1;
    }

    private static void turnBack(ServerPlayer player, ServerLevel realm,
                                 WhorlCopies.Copy c, int g, int at) {
        int n = safeWaylight(c);
        Vec3 to;
        float yaw;
        // With no safe waylight the player goes back to the Brim, facing yaw 0.
        if (n < 0) {
            to = BackOfSky.brim(c.k, 0);
            yaw = 0;
        } else {
            WhorlShape.Waylight w = WhorlShape.WAYLIGHTS.get(n);
            BlockPos o = WhorlLayout.centre(c.k);
            to = new Vec3(o.getX() + w.sx(), w.sy(), o.getZ() + w.sz());
            yaw = w.yaw();
        }
        BindingMod.LOGGER.info("[gauntlet] copy {}: {} found past guardian {}'s veil (at {} {} {})"
                + " - turned back to {}", c.k, player.getGameProfile().getName(), g,
                WhorlPlan.xOf(at), WhorlPlan.yOf(at), WhorlPlan.zOf(at),
                n < 0 ? "the Brim" : "Waylight " + n);

        WhorlRules.sendBack(player, realm, to, yaw, "message.binding.backofsky.turned_back");
    }

    // ------------------------------------------------------------------------------------
    // The per-copy pass — fallen and missing guardians
    // ------------------------------------------------------------------------------------

    /**
     * One pass over one copy: fallen guardians get their veil lifting, and a standing
     * guardian that cannot be found on its loaded ground for {@link #MISSING_AFTER} ticks
     * is taken for lost.
     */
    static void tick(ServerLevel realm, WhorlCopies data, WhorlCopies.Copy c) {
        if (!c.guarded() || !c.state().open() || !ready()) return;
        for (int g = 0; g < 3; g++) {
            long key = key(c.k, g);
            if (c.fallen(g)) {
                MISSING.remove(key);
                // A fallen guardian's veil must lift; start the lift if it has not.
                if (!c.lifted(g)) startLift(c.k, g);
                continue;
            }
            int spot = SPOTS[g];
            // A spot that is not filled, or ground that is not fully loaded, is not evidence of a
            // missing guardian, so the count is reset rather than advanced.
            if (spot < 0 || !c.filled(spot) || !groundLoaded(realm, c.k, g)) { MISSING.remove(key); continue; }

            UUID id = c.guardian(g);
            // Entity lookup by UUID, so a guardian pushed out of its chunk is still found.
            Entity e = id == null ? null : realm.getEntity(id);
            if (e != null) { MISSING.remove(key); continue; }
            // Each pass counts as 20 ticks, so with MISSING_AFTER at 100 the fifth pass in a row
            // without a sighting takes the guardian for lost. Any sighting, fallen guardian,
            // unfilled spot or unloaded ground drops the count back to nothing.
            int missing = MISSING.merge(key, 20, Integer::sum);
            if (missing >= MISSING_AFTER) {
                MISSING.remove(key);
                lost(realm, c.k, g);
            }
        }
    }

    /**
     * May "is the guardian there" be answered from the entity registry? Only if every chunk
     * around its arena has its entities loaded and the arena centre is entity-ticking; a
     * guardian in an unloaded chunk is not gone.
     */
    private static boolean groundLoaded(ServerLevel realm, int k, int g) {
        WhorlShape.Arena a = WhorlShape.ARENAS.get(g);
        BlockPos o = WhorlLayout.centre(k);
        // The search square reaches 9 blocks past the arena's reach on each side.
        double r = a.reach() + 8 + 1;
        // The floor comes before the shift, and >> 4 is arithmetic, so negative coordinates map to
        // the right chunk: block -1 is chunk -1, not 0.
        int x0 = (int) Math.floor(o.getX() + a.x() - r) >> 4, x1 = (int) Math.floor(o.getX() + a.x() + r) >> 4;
        int z0 = (int) Math.floor(o.getZ() + a.z() - r) >> 4, z1 = (int) Math.floor(o.getZ() + a.z() + r) >> 4;
        for (int cx = x0; cx <= x1; cx++)
            for (int cz = z0; cz <= z1; cz++)
                if (!realm.areEntitiesLoaded(ChunkPos.asLong(cx, cz))
                        || !realm.isNaturalSpawningAllowed(new ChunkPos(cx, cz))) return false;
        return realm.isPositionEntityTicking(new BlockPos((int) Math.floor(o.getX() + a.x()), a.y(),
                (int) Math.floor(o.getZ() + a.z())));
    }

    // ------------------------------------------------------------------------------------
    // Veils lifting
    // ------------------------------------------------------------------------------------

    static void startLift(int k, int g) {
        // At most one lift per copy and guardian; a repeated start is ignored.
        for (Lift l : LIFTS) if (l.k == k && l.g == g) return;
        LIFTS.add(new Lift(k, g));
    }

    public static boolean lifting(int k, int g) {
        for (Lift l : LIFTS) if (l.k == k && l.g == g) return true;
        return false;
    }

    /**
     * Every {@link #LIFT_EVERY} ticks per lifting veil, the lowest layer still holding veil
     * blocks is set to air. A veil whose blocks are not all loaded waits.
     */
    static void onServerTick(MinecraftServer server) {
        if (LIFTS.isEmpty() || !ready()) return;
        ServerLevel realm = server.getLevel(BackOfSky.LEVEL);
        if (realm == null) return;
        WhorlCopies data = WhorlCopies.get(server);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Iterator<Lift> it = LIFTS.iterator();
        while (it.hasNext()) {
            Lift job = it.next();
            WhorlCopies.Copy c = data.get(job.k);
            Veil v = VEILS[job.g];
            // A lift for a missing or closed copy, or for a guardian with no veil, is dropped for
            // good.
            if (c == null || c.state() == WhorlCopies.State.CLOSED || v == null) { it.remove(); continue; }
            // A new Lift starts with wait 0, so its first sweep runs on the next server tick;
            // after that a sweep runs every LIFT_EVERY ticks, or after twice that if some veil
            // cell was not loaded.
            if (--job.wait > 0) continue;
            job.wait = LIFT_EVERY;

            BlockPos o = WhorlLayout.centre(job.k);
            boolean loaded = true;
            // The loop stops at the first unloaded cell; a veil is only lifted once every one of
            // its cells is loaded.
            for (int i = 0; i < v.x().length && loaded; i++)
                loaded = realm.isLoaded(pos.set(o.getX() + v.x()[i], v.y()[i], o.getZ() + v.z()[i]));
            if (!loaded) { job.wait = LIFT_EVERY * 2; continue; }

            // Integer.MIN_VALUE marks a lift that has not swept yet; its first sweep starts at the
            // veil's lowest row.
            if (job.row == Integer.MIN_VALUE) job.row = v.y0();
            boolean took = false;
            // Rows with no veil block left are skipped within the same sweep, so each sweep clears
            // exactly one row that still held blocks. The row counter moves past that row, so a
            // sweep that clears the top row also ends the job.
            while (!took && job.row <= v.y1()) {
                for (int i = 0; i < v.x().length; i++) {
                    if (v.y()[i] != job.row) continue;
                    pos.set(o.getX() + v.x()[i], v.y()[i], o.getZ() + v.z()[i]);
                    if (!realm.getBlockState(pos).is(WhorlBlocks.SLEEPERS_VEIL.get())) continue;
                    // Taken by data: no break, no destroy progress, nothing drops.
                    realm.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    realm.sendParticles(WhorlParticles.MOTE.get(),
                            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 2, 0.3, 0.3, 0.3, 0.03);
                    if (realm.random.nextInt(3) == 0)
                        realm.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 1, 0.2, 0.2, 0.2, 0.02);
                    took = true;
                }
                job.row++;
            }
            // The lift sound plays once per job, on the first sweep that actually removed blocks,
            // not when the lift is queued.
            if (took && !job.sounded) {
                job.sounded = true;
                realm.playSound(null, o.getX() + v.midX() + 0.5, v.y0() + 2, o.getZ() + v.midZ() + 0.5,
                        WhorlSounds.VEIL_LIFT.get(), SoundSource.BLOCKS, 3f, 1f);
            }
            // Only a finished sweep marks the veil lifted in the saved data, so a lift dropped
            // with the process state is started again by tick() while the guardian is fallen and
            // not yet lifted.
            if (job.row > v.y1()) {
                it.remove();
                data.lift(c, job.g);
                BindingMod.LOGGER.info("[gauntlet] copy {}: guardian {}'s veil has lifted", job.k, job.g);
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // Redeciding the gauntlet
    // ------------------------------------------------------------------------------------

    /**
     * Bring a copy begun before the Whorl had guardians under guard, and clear at once the
     * veils of guardians that have already fallen. Returns whether the copy was unguarded.
     */
    static boolean laid(ServerLevel realm, WhorlCopies data, WhorlCopies.Copy c) {
        // The copy is put under guard before any veils are touched, and the return value reports
        // the state before this call, even when the caches are not ready.
        boolean old = !c.guarded();
        if (old) {
            data.guard(c);
            BindingMod.LOGGER.info("[gauntlet] copy {} was begun before the Whorl had its guardians"
                    + " and has been laid again with them", c.k);
        }
        if (!ready()) return old;
        // Veils of fallen guardians are taken down and marked lifted.
        BlockPos o = WhorlLayout.centre(c.k);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int g = 0; g < 3; g++) {
            Veil v = VEILS[g];
            if (v == null || !c.fallen(g)) continue;
            for (int i = 0; i < v.x().length; i++) {
                pos.set(o.getX() + v.x()[i], v.y()[i], o.getZ() + v.z()[i]);
                if (realm.getBlockState(pos).is(WhorlBlocks.SLEEPERS_VEIL.get()))
                    realm.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            // Marked lifted even if no veil block was found, so tick() will not start a lift for
            // this guardian.
            data.lift(c, g);
        }
        return old;
    }

    // ------------------------------------------------------------------------------------
    // Reversion
    // ------------------------------------------------------------------------------------

    /** Guardian {@code g} stands again and its veil is hung in the air; returns the blocks set. */
    static int rehang(ServerLevel realm, WhorlCopies data, WhorlCopies.Copy c, int g) {
        if (!ready() || VEILS[g] == null) return 0;
        // Any lift still running is cancelled first; otherwise it would sweep away the blocks hung
        // below.
        LIFTS.removeIf(l -> l.k == c.k && l.g == g);
        // The guardian's spot is passed along with the fall being undone.
        data.unfall(c, g, SPOTS[g]);
        Veil v = VEILS[g];
        BlockPos o = WhorlLayout.centre(c.k);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int n = 0;
        for (int i = 0; i < v.x().length; i++) {
            pos.set(o.getX() + v.x()[i], v.y()[i], o.getZ() + v.z()[i]);
            // Only air cells are refilled, so whatever else now stands in a veil cell is left in
            // place and not counted.
            if (realm.getBlockState(pos).isAir()) {
                realm.setBlock(pos, WhorlBlocks.SLEEPERS_VEIL.get().defaultBlockState(), Block.UPDATE_ALL);
                n++;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------------------------
    // Inspection
    // ------------------------------------------------------------------------------------

    /** Operator-facing description of one copy's guarding state. */
    static List<String> describe(ServerLevel realm, WhorlCopies.Copy c) {
        List<String> out = new ArrayList<>();
        ready(); // (re)read the caches so the veil figures below are current
        out.add("copy " + c.k + ": " + (c.guarded()
                ? "laid with its guardians" : "laid before the guardians (none here)")
                + ", fallen " + bits(c.fallen) + ", veils lifted " + bits(c.lifted));
        String[] names = {"the Dreamherd (the Fold)", "the Carillon (the Loft)", "the Sleepless (the Forecourt)"};
        for (int g = 0; g < 3; g++) {
            UUID id = c.guardian(g);
            Entity e = id == null ? null : realm.getEntity(id);
            int spot = SPOTS[g];
            String where = e == null
                    ? (id == null ? "not set down" : "not here (not loaded, or gone)")
                    : e.blockPosition().toShortString()
                    + (e.isAlive() ? "" : " (dying)")
                    + (inArena(c.k, g, e.getX(), e.getY(), e.getZ()) ? ", on its ground" : ", OFF its ground");
            Veil v = VEILS[g];
            out.add("  " + g + " " + names[g] + ": "
                    + (c.fallen(g) ? "fallen" : "stands")
                    + ", spot " + spot + (spot >= 0 && c.filled(spot) ? " (filled)" : " (not filled)")
                    + ", " + where
                    + (lifting(c.k, g) ? ", its veil lifting" : "")
                    + (v == null ? "" : ", veil " + v.x().length + " blocks at "
                    + v.x0() + ".." + v.x1() + " " + v.y0() + ".." + v.y1() + " " + v.z0() + ".." + v.z1())
                    + (MISSING.containsKey(key(c.k, g)) ? ", missing " + MISSING.get(key(c.k, g)) + " t" : ""));
        }
        StringBuilder w = new StringBuilder("  Waylights: ");
        for (int n = 0; n < WhorlShape.WAYLIGHTS.size(); n++)
            w.append(n).append(c.lit(n) ? " lit" : waits(c, n) ? " waits" : " unlit").append(n < 4 ? ", " : "");
        out.add(w.append("; the sockets ").append(socketsHeld(c) ? "held by sleep" : "take tokens").toString());
        return out;
    }

    private static String bits(int b) {
        // Pads to three digits by setting bit 3 and dropping it: 0b101 gives "1101" and then
        // "101", and 1 gives "001". Only values below 8 come out as three digits.
        return Integer.toBinaryString(b | 0b1000).substring(1);
    }

    /** The arena centre as a world position. */
    static Vec3 arenaMiddle(int k, int g) {
        WhorlShape.Arena a = WhorlShape.ARENAS.get(g);
        BlockPos o = WhorlLayout.centre(k);
        // Block-centred in x and z; y is the arena's height as authored.
        return new Vec3(o.getX() + a.x() + 0.5, a.y(), o.getZ() + a.z() + 0.5);
    }

    /** Drops all runtime caches and timers. */
    static void clear() {
        LIFTS.clear();
        MISSING.clear();
        HINTED.clear();
        WAITED.clear();
        readFrom = null;
    }

    /** Drops a player's hint timers. */
    static void forget(UUID player) {
        HINTED.remove(player);
        WAITED.remove(player);
    }
}
