/*
 * Exercises the /unwoken commands against one Well sunk once for the whole class. sinkAWell raises
 * sandstone ground from y -60 up to TOP, stands the player on it and runs /unwoken build, keeping
 * the reply in built. The Well's mouth then lies 24 blocks toward +Z at TOP + 1, and the Well
 * tests stand on that ground. The spawning tests use spots near x 7200 to 7500, and the tests that
 * must find nothing stand at 8900, 7000. clear discards Unwoken around the Well and around 7200
 * after each test, so counts there start fresh.
 */
package com.pelnovex.binding.unwoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.oldone.OldOneRecord;
import com.pelnovex.binding.unwoken.well.GreatBellBlockEntity;
import com.pelnovex.binding.unwoken.well.Lift;
import com.pelnovex.binding.unwoken.well.WellLayout;
import com.pelnovex.binding.unwoken.well.WellSites;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UnwokenCommandTest {
    /** Where the player stands to sink the test Well; its mouth comes 24 blocks toward +Z. */
    private static final int X = 8000;
    private static final int Z = 8400;
    /** The top of the raised ground: the flat floor lies too near the bottom of the world for a Well's depth. */
    private static final int TOP = -20;
    /**
     * The reply of the single build run in sinkAWell, read later by the build test.
     */
    private static String built;

    private static ServerLevel level() {
        return TestServer.get().server().overworld();
    }

    private static void standAt(double x, double y, double z) {
        TestServer.run("tp " + x + " " + y + " " + z);
        // Yaw and pitch 0 face +Z, toward the mouth; hum's "0 degrees off" relies on this, and the
        // tick lets the teleport take effect.
        TestServer.get().player().setYRot(0);
        TestServer.get().player().setXRot(0);
        TestServer.tick(1);
    }

    private static List<UnwokenEntity> unwokenNear(double x, double y, double z, double r) {
        // A cube of half-side r around the point.
        return level().getEntitiesOfClass(UnwokenEntity.class, new AABB(x - r, y - r, z - r, x + r, y + r, z + r));
    }

    @BeforeAll
    static void sinkAWell() {
        // Ten layers a fill keeps each under the fill command's limit.
        for (int y = -60; y <= TOP; y += 10) {
            TestServer.run("fill " + (X - 26) + " " + y + " " + (Z - 4) + " " + (X + 26) + " " + Math.min(y + 9, TOP) + " " + (Z + 52)
                    + " minecraft:sandstone");
        }
        standAt(X + 0.5, TOP + 1, Z + 0.5);
        // Run while standing on the raised ground, since the Well's mouth is placed from the
        // player's spot.
        built = TestServer.run("/unwoken build");
        TestServer.tick(2);
    }

    @AfterEach
    void clear() {
        unwokenNear(X, TOP, Z, 90).forEach(u -> u.discard());
        unwokenNear(7200, -60, 8600, 40).forEach(u -> u.discard());
    }

    @Test
    void buildSinksAWellWithItsGreatBellBelowTheMouth() {
        BlockPos mouth = new BlockPos(X, TOP + 1, Z + 24);
        // The mouth must be at TOP + 1 = -19, 24 blocks toward +Z from the standing spot.
        assertTrue(built.contains("a Well sunk with its mouth at " + X + " " + (TOP + 1) + " " + (Z + 24)), built);
        GreatBellBlockEntity bell = assertInstanceOf(GreatBellBlockEntity.class,
                level().getBlockEntity(WellLayout.bell(mouth)));
        assertEquals(mouth, bell.mouth());
        // build must also record the mouth among UnwokenData's wells.
        assertTrue(UnwokenData.get(TestServer.get().server()).wells().contains(mouth));
    }

    @Test
    void locateFindsTheKnownWellAndSaysHowFarItIs() {
        standAt(X + 0.5, TOP + 1, Z + 0.5);
        String said = TestServer.run("/unwoken locate");
        assertTrue(said.contains("the nearest Well: mouth " + X + ", " + (TOP + 1) + ", " + (Z + 24) + ", 24 blocks"), said);
        assertTrue(said.contains("known (its Bell has been heard)"), said);
    }

    @Test
    void sitesCountsTheWellSitesInTheRadius() {
        standAt(X + 0.5, TOP + 1, Z + 0.5);
        // The expected count uses WellSites.within with the same seed, centre and radius; the
        // reply lists at most six sites, so the listed lines are min(6, sites).
        int sites = WellSites.within(level().getSeed(), X, Z, 1500).size();
        String said = TestServer.run("/unwoken sites 1500");
        assertTrue(said.contains(sites + " sites within 1500"), said);
        assertEquals(Math.min(6, sites), said.lines().filter(l -> l.contains("  site ")).count());
    }

    @Test
    void sitesForeseeTriesEverySite() {
        standAt(X + 0.5, TOP + 1, Z + 0.5);
        int sites = WellSites.within(level().getSeed(), X, Z, 600).size();
        String said = TestServer.run("/unwoken sites 600 foresee");
        // The text after "foreseen in" holds a map whose entries "key=count" are split on ", " and
        // summed; an empty map gives one empty part, which is skipped, for a total of 0. The total
        // must equal the number of sites, so every site is counted once.
        String counts = said.substring(said.indexOf("foreseen in"));
        int total = 0;
        for (String part : counts.substring(counts.indexOf('{') + 1, counts.indexOf('}')).split(", ")) {
            if (!part.isEmpty()) {
                total += Integer.parseInt(part.substring(part.indexOf('=') + 1));
            }
        }
        assertEquals(sites, total, said);
    }

    @Test
    void surveyReportsTheLightOfEachPartOfTheWell() {
        // At Z + 20.5 the player stands four blocks short of the mouth, within reach of the Well
        // for survey, dump and rite.
        standAt(X + 0.5, TOP + 1, Z + 20.5);
        String said = TestServer.run("/unwoken survey");
        // Each part must appear on a line tagged [unwoken], and the cells line must count 108
        // spots.
        for (String part : List.of("stair: ", "cells: 108 spots", "rite floor: ", "paving: ")) {
            assertTrue(said.contains("[unwoken] " + part), said);
        }
        // Either fluid outcome passes; only that the check ran is tested.
        assertTrue(said.contains("no water or lava") || said.contains("FLUID: "), said);
    }

    @Test
    void dumpWritesTheWellToAFileAndRefusesPathNames() throws Exception {
        standAt(X + 0.5, TOP + 1, Z + 20.5);
        String said = TestServer.run("/unwoken dump \"unwoken-test\" 12");
        assertTrue(said.contains("to unwoken_dumps/unwoken-test.json"), said);
        Path file = TestServer.get().server().getServerDirectory().resolve("unwoken_dumps/unwoken-test.json");
        String json = Files.readString(file);
        // The expected 25 across equals 2 × 12 + 1, with the mouth at 12 in the middle.
        assertTrue(json.contains("\"size\": [25, 60, 25]"), json.substring(0, 200));
        assertTrue(json.contains("\"mouth\": [12, 43, 12]"));
        // A name that climbs out with ".." or starts with a dot gets the same refusal.
        assertTrue(TestServer.run("/unwoken dump \"../escape\"").contains("a plain file name, please"));
        assertTrue(TestServer.run("/unwoken dump \".hidden\"").contains("a plain file name, please"));
    }

    @Test
    void spawnSetsOneOfTheRankAsleepOrStartingAwake() {
        standAt(7200.5, -60, 8600.5);
        // Without "awake" the acolyte is reported, and left, asleep at the player's spot.
        assertTrue(TestServer.run("/unwoken spawn acolyte").contains("a acolyte at 7200.5 -60.0 8600.5, asleep"));
        TestServer.run("/unwoken spawn priest awake");
        List<UnwokenEntity> made = unwokenNear(7200, -60, 8600, 8);
        assertEquals(2, made.size());
        assertTrue(made.stream().anyMatch(u -> u instanceof UnwokenAcolyteEntity && u.isAsleep()));
        assertTrue(made.stream().anyMatch(u -> u instanceof UnwokenPriestEntity && !u.isAsleep()));
        // An unknown rank is refused and spawns nothing, so the count stays 2.
        assertTrue(TestServer.run("/unwoken spawn abbot").contains("no rank 'abbot'"));
        assertEquals(2, unwokenNear(7200, -60, 8600, 8).size());
    }

    @Test
    void wakeStartsEverySleeperNearAwake() {
        standAt(7210.5, -60, 8600.5);
        TestServer.run("/unwoken spawn bellwarden");
        TestServer.run("/unwoken spawn acolyte");
        // Both fresh sleepers must be counted, and none near may stay asleep.
        assertTrue(TestServer.run("/unwoken wake").contains("2 start awake"));
        assertTrue(unwokenNear(7210, -60, 8600, 8).stream().noneMatch(UnwokenEntity::isAsleep));
    }

    @Test
    void infoListsTheUnwokenNear() {
        standAt(7220.5, -60, 8600.5);
        TestServer.run("/unwoken spawn acolyte");
        UnwokenEntity acolyte = unwokenNear(7220, -60, 8600, 8).get(0);
        String said = TestServer.run("/unwoken info");
        assertTrue(said.contains("unwoken_acolyte " + acolyte.getId() + " at 7220.5 -60.0 8600.5"), said);
        // Health is printed with %.0f, so the expected text is rounded the same way.
        assertTrue(said.contains(String.format("health %.0f/%.0f", acolyte.getHealth(), acolyte.getMaxHealth())), said);
        // 8900, 7000 lies far from the Well and the spawn spots, so info finds nothing within 48.
        standAt(8900.5, -60, 7000.5);
        assertTrue(TestServer.run("/unwoken info").contains("none within 48"));
    }

    @Test
    void riteInfoDescribesTheBellAndRestEndsItsRest() {
        standAt(X + 0.5, TOP + 1, Z + 20.5);
        String said = TestServer.run("/unwoken rite info");
        // info must name the Bell at WellLayout.bell of the mouth.
        assertTrue(said.contains("the Bell at " + WellLayout.bell(new BlockPos(X, TOP + 1, Z + 24)).toShortString()), said);
        assertTrue(TestServer.run("/unwoken rite rest").contains("the Bell is rested"));
        assertFalse(TestServer.run("/unwoken rite info").contains("resting"));
        standAt(8900.5, -60, 7000.5);
        assertTrue(TestServer.run("/unwoken rite info").contains("no Great Bell within 64"));
    }

    @Test
    void riteStartBeginsTheRiteAtTheBellAndSkipEndsItsHold() {
        standAt(X + 0.5, TOP + 1, Z + 20.5);
        GreatBellBlockEntity bell = (GreatBellBlockEntity) level().getBlockEntity(WellLayout.bell(new BlockPos(X, TOP + 1, Z + 24)));
        assertTrue(TestServer.run("/unwoken rite start").contains("the rite begins at the Bell " + bell.getBlockPos().toShortString()));
        // riteTicks is at least 0 once the rite has begun.
        assertTrue(bell.riteTicks() >= 0);
        assertTrue(TestServer.run("/unwoken rite info").contains("the rite holds: "));
        // Two skips are run, and the reply to the second must say the hold is done.
        TestServer.run("/unwoken rite skip");
        assertTrue(TestServer.run("/unwoken rite skip").contains("the hold is done"));
        assertTrue(bell.riteTicks() > 0);
    }

    @Test
    void processionTollSetsAProcessionWalkingTowardThePlayer() {
        standAt(7300.5, -60, 8600.5);
        String said = TestServer.run("/unwoken procession toll");
        assertTrue(said.contains("walking toward Dev"), said);
        assertFalse(unwokenNear(7300, -60, 8600, 64).isEmpty());
        // These are discarded here because clear only searches 40 blocks around 7200, which does
        // not reach 7300.
        unwokenNear(7300, -60, 8600, 64).forEach(u -> u.discard());
    }

    @Test
    void processionNeedsAWellNear() {
        standAt(8900.5, -60, 7000.5);
        // From the far spot no Well lies within 800 blocks.
        assertTrue(TestServer.run("/unwoken procession").contains("no Well within 800"));
    }

    @Test
    void chartPointsTheWayToTheNearestWell() {
        standAt(X + 0.5, TOP + 1, Z - 2.5);
        // Standing three blocks behind the start spot, the chart must give its way message, shown
        // as the raw translation key.
        assertTrue(TestServer.run("/unwoken chart").contains("the chart says: message.binding.unwoken.chart.way"));
    }

    @Test
    void humFindsTheNearestWellAndHowFarOffThePlayerFaces() {
        standAt(X + 0.5, TOP + 1, Z + 0.5);
        String said = TestServer.run("/unwoken hum");
        // Facing +Z, straight at the mouth 24 blocks ahead, the angle off it must be 0.
        assertTrue(said.contains("the nearest Well at " + X + ", " + (TOP + 1) + ", " + (Z + 24) + ", 24 blocks; you face 0 degrees off it"), said);
        assertTrue(said.contains("you don't carry all three"), said);
    }

    @Test
    void liftRaisesAColumnUnderThePlayer() {
        standAt(7500.5, -60, 8600.5);
        try {
            assertTrue(TestServer.run("/unwoken lift").contains("the column lifts Dev"));
            assertTrue(Lift.lifting(TestServer.get().player()));
        } finally {
            // The finally block calls Lift.clear even when an assertion fails, so a lift never
            // carries into later tests.
            Lift.clear();
        }
    }

    @Test
    void facedRecordsAllThreeVictories() {
        TestServer.run("/unwoken faced Dev");
        // hasWonAll must then be true for the test player's UUID.
        assertTrue(OldOneRecord.get(TestServer.get().server()).hasWonAll(TestServer.get().player().getUUID()));
    }

    @Test
    void spotRunsTheRegisteredSpawnerAndNamesUnknownKinds() {
        standAt(7400.5, -60, 8600.5);
        String said = TestServer.run("/unwoken spot unwoken_nave");
        // The reply's placed count must equal the Unwoken actually found within 8 blocks; 7400
        // lies outside clear's reach, so they are discarded below.
        int placed = unwokenNear(7400, -60, 8600, 8).size();
        assertTrue(placed > 0);
        assertTrue(said.contains(": " + placed + " placed"), said);
        assertTrue(TestServer.run("/unwoken spot nowhere").contains("nothing is registered for 'nowhere'"));
        unwokenNear(7400, -60, 8600, 8).forEach(u -> u.discard());
    }

    @Test
    void eyePretendMakesTheUnwokenBelieveTheEyeOpen() {
        TestServer.run("/unwoken eye pretend on");
        // With pretending on, UnwokenEye.open must report true; turning it off must clear
        // pretending().
        assertTrue(UnwokenEye.open(TestServer.get().server()));
        TestServer.run("/unwoken eye pretend off");
        assertFalse(UnwokenEye.pretending());
    }
}
