/*
 * Drives the /grafter command on the shared test server and checks what it does to the overworld:
 * Grafter entities, their grafts, dropped pieces, grudges and the day clock. Each test uses its
 * own far-off x, z spot, so entities from one test stay outside the 64-block search box of
 * another. The AfterEach step clears Grafters and forgets the player's grudges before the next
 * test runs. Most tests call grafterAt, which teleports, faces the player toward +Z, spawns, and
 * reads back the first Grafter found around that spot.
 */
package com.pelnovex.binding.cult.great.grafter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.pelnovex.binding.TestServer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GrafterCommandTest {
    private static ServerLevel level() {
        return TestServer.get().server().overworld();
    }

    /**
     * The box reaches 64 blocks each way horizontally and runs from y -80 to 0, so it spans the
     * ground at y -60 where the player is put.
     */
    private static AABB around(double x, double z) {
        return new AABB(x - 64, -80, z - 64, x + 64, 0, z + 64);
    }

    private static List<GrafterEntity> graftersNear(double x, double z) {
        return level().getEntitiesOfClass(GrafterEntity.class, around(x, z));
    }

    /**
     * Yaw 0 and pitch 0 face the player level toward +Z, so commands that place things "ahead"
     * land at a known +Z offset. The one tick lets the move settle before anything reads
     * positions.
     */
    private static void standAt(double x, double z) {
        TestServer.run("tp " + x + " -60 " + z);
        TestServer.get().player().setYRot(0);
        TestServer.get().player().setXRot(0);
        TestServer.tick(1);
    }

    /** Stands the player at x z looking toward +Z and sets a Grafter down ahead; returns it. */
    private static GrafterEntity grafterAt(double x, double z) {
        standAt(x, z);
        TestServer.run("/grafter spawn");
        // get(0) throws if the spawn put nothing in the box, so a failed spawn fails here instead
        // of surfacing later.
        return graftersNear(x, z).get(0);
    }

    @AfterEach
    void clear() {
        // JUnit runs this after every test, failed or not, so Grafters and pieces never carry into
        // the next test's box.
        TestServer.run("/grafter clear");
        // a grudge left standing would send a Grafter after Dev in a later test, at a random hour of the night
        GrafterGrudges.get(level()).forget(TestServer.get().player().getUUID());
        TestServer.tick(1);
    }

    @Test
    void spawnSetsAGrafterWithItsAttendantsEightBlocksAhead() {
        standAt(7000.5, 7600.5);
        // From 7000.5, 7600.5 facing +Z, eight blocks ahead is block 7000, -60, 7608, which the
        // command echoes back.
        assertTrue(TestServer.run("/grafter spawn").contains("a Grafter at 7000, -60, 7608"));
        List<GrafterEntity> made = graftersNear(7000, 7600);
        assertEquals(1, made.size());
        assertFalse(made.get(0).attendants().isEmpty());
    }

    @Test
    void encounterBringsNightAndAGrafterFromTheNearestFleshWedGrove() {
        standAt(8600.5, 7600.5);
        // The 25 ticks give the camp time to be in place before the encounter looks for the
        // nearest grove. The Grafter is then searched for around z 7620, 20 blocks ahead.
        TestServer.run("/camp build flesh_wed");
        TestServer.tick(25);
        String said = TestServer.run("/grafter encounter");
        assertTrue(said.contains("a Grafter"), said);
        assertTrue(GrafterSpawner.night(level()));
        assertFalse(graftersNear(8600, 7620).isEmpty());
        TestServer.run("/cult peace");
    }

    @Test
    void lookReportsWhyNoneComes() {
        standAt(7050.5, 7600.5);
        // Dawn sets the clock to morning, so look must give "not night" as its reason and spawn
        // nothing.
        TestServer.run("/grafter dawn");
        assertTrue(TestServer.run("/grafter look").contains("not night"));
        assertTrue(graftersNear(7050, 7600).isEmpty());
    }

    @Test
    void infoAndSeamsDescribeTheGrafterNear() {
        GrafterEntity grafter = grafterAt(7100.5, 7600.5);
        String info = TestServer.run("/grafter info");
        assertTrue(info.contains("Grafter at " + grafter.blockPosition().toShortString()), info);
        assertTrue(info.contains("hp " + (int) grafter.getHealth()), info);
        String seams = TestServer.run("/grafter seams");
        // The report leads with the cleaver seam and then the Grafter's x. Only the first four
        // characters of the two-decimal x are compared: for example, 7100.50 gives "7100", so
        // drift within the block still passes.
        assertTrue(seams.startsWith("seams: cleaver " + String.format("%.2f", grafter.getX()).substring(0, 4)), seams);
    }

    @Test
    void actForcesTheMoveOnTheNearestGrafter() {
        GrafterEntity grafter = grafterAt(7150.5, 7600.5);
        assertTrue(TestServer.run("/grafter act stitch").contains("the Grafter: stitch"));
        assertEquals(GrafterMotion.STITCH, grafter.action());
    }

    @Test
    void graftSewsOnASlotAndShedTakesItOff() {
        GrafterEntity grafter = grafterAt(7200.5, 7600.5);
        // Shedding first takes off any needle the spawn may have given it, so the graft step must
        // really add one. A second shed afterwards reports that it has none.
        TestServer.run("/grafter shed needle");
        assertFalse(grafter.has(Grafts.NEEDLE));
        TestServer.run("/grafter graft needle");
        assertTrue(grafter.has(Grafts.NEEDLE));
        assertTrue(TestServer.run("/grafter shed needle").contains("shed: needle"));
        assertFalse(grafter.has(Grafts.NEEDLE));
        assertTrue(TestServer.run("/grafter shed needle").contains("it has no needle"));
    }

    @Test
    void pieceDropsAPieceOfThatKindAndTintThreeBlocksAhead() {
        standAt(7250.5, 7600.5);
        // This drops an arm piece with tint 3. Facing +Z from z 7600.5, three blocks ahead is near
        // z 7603.5, checked to within half a block.
        TestServer.run("/grafter piece arm 3");
        List<GraftPiece> pieces = level().getEntitiesOfClass(GraftPiece.class, around(7250, 7600));
        assertEquals(1, pieces.size());
        assertEquals(GraftPiece.ARM, pieces.get(0).kind());
        assertEquals(3, pieces.get(0).tint());
        assertEquals(7603.5, pieces.get(0).getZ(), 0.5);
    }

    @Test
    void grudgeClearsAGroveAndGrudgesListsWhatIsHeldAgainstThePlayer() {
        standAt(7300.5, 7600.5);
        // The starting count makes the test hold whatever grudges already exist; /grafter grudge
        // must add exactly one.
        int before = GrafterGrudges.get(level()).of(TestServer.get().player().getUUID()).size();
        TestServer.run("/grafter grudge");
        List<GrafterGrudges.Grudge> held = GrafterGrudges.get(level()).of(TestServer.get().player().getUUID());
        assertEquals(before + 1, held.size());
        String said = TestServer.run("/grafter grudges");
        assertTrue(said.startsWith(held.size() + " grudge(s) against Dev"), said);
        // The newest grudge is the last in the list, and the report must name its grove's
        // position.
        assertTrue(said.contains("the grove at " + held.get(held.size() - 1).camp().toShortString()), said);
    }

    @Test
    void oweSetsTheNearestGraftersGrudge() {
        GrafterEntity grafter = grafterAt(7350.5, 7600.5);
        // The player is named here rather than passed as an entity; the nearest Grafter's grudge
        // must then hold that player's UUID.
        TestServer.run("/grafter owe Dev");
        assertEquals(TestServer.get().player().getUUID(), grafter.grudge());
    }

    @Test
    void stillHoldsTheGraftersInPlace() {
        GrafterEntity grafter = grafterAt(7400.5, 7600.5);
        // With still on, the Grafter must stay within 0.01 of its x and z across 60 ticks.
        TestServer.run("/grafter still true");
        Vec3 at = grafter.position();
        TestServer.tick(60);
        assertEquals(at.x, grafter.getX(), 0.01);
        assertEquals(at.z, grafter.getZ(), 0.01);
    }

    @Test
    void nightAndDawnMoveTheClockForward() {
        // The day index is dayTime / 24000. Dawn goes to tick 1000 of the next day and night to
        // 13500 of that same day; a second night, from night, jumps to 13500 of the day after. For
        // example, 30000 gives day 1, then 49000, 61500 and 85500.
        long day = level().getDayTime() / 24000L;
        TestServer.run("/grafter dawn");
        assertEquals((day + 1) * 24000L + 1000L, level().getDayTime());
        TestServer.run("/grafter night");
        assertEquals((day + 1) * 24000L + 13500L, level().getDayTime());
        assertTrue(GrafterSpawner.night(level()));
        TestServer.run("/grafter night");
        assertEquals((day + 2) * 24000L + 13500L, level().getDayTime());
    }

    @Test
    void clearTakesGraftersAndTheirPiecesAway() {
        grafterAt(7450.5, 7600.5);
        TestServer.run("/grafter piece saw");
        // The single tick lets removal apply. Removed Grafters may still turn up in the query, but
        // each must be flagged removed.
        assertTrue(TestServer.run("/grafter clear").contains("1 gone"));
        TestServer.tick(1);
        assertTrue(level().getEntitiesOfClass(GraftPiece.class, around(7450, 7600)).isEmpty());
        assertTrue(graftersNear(7450, 7600).stream().allMatch(GrafterEntity::isRemoved));
    }

    @Test
    void logSwitchesBlowLoggingOnAndOff() {
        // logHits is static and shared with the running game, so toggling it twice leaves it as
        // later tests expect.
        boolean was = GrafterEvents.logHits;
        TestServer.run("/grafter log");
        assertNotEquals(was, GrafterEvents.logHits);
        TestServer.run("/grafter log");
        assertEquals(was, GrafterEvents.logHits);
    }

    @Test
    void commandsOnAGrafterRefuseWhenNoneIsNearOrTheNameIsUnknown() {
        // No Grafter stands near 8800, 8700. Commands that act on one reach 32 blocks, and seams
        // and owe reach 64. The piece kind is checked without any Grafter; slot and move names are
        // checked after one is spawned at 7500.
        standAt(8800.5, 8700.5);
        assertTrue(TestServer.run("/grafter act call").contains("no Grafter within 32"));
        assertTrue(TestServer.run("/grafter graft saw").contains("no Grafter within 32"));
        assertTrue(TestServer.run("/grafter seams").contains("no Grafter within 64"));
        assertTrue(TestServer.run("/grafter owe Dev").contains("no Grafter within 64"));
        assertTrue(TestServer.run("/grafter piece tail").contains("no such kind: tail"));
        grafterAt(7500.5, 7600.5);
        assertTrue(TestServer.run("/grafter graft wing").contains("no such slot: wing"));
        assertTrue(TestServer.run("/grafter shed wing").contains("no such slot: wing"));
        assertTrue(TestServer.run("/grafter act dance").contains("unknown: dance"));
    }
}
