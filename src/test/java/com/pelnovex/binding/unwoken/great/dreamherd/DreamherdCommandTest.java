/*
 * Exercises the /dreamherd console commands on a shared test server: spawn, info, wake, act, gone,
 * puppet, debug, encounter, look and the refusals when nothing is near. Before each test, night()
 * moves the clock to the next night and turns the static puppet switch off. herdAt spawns a
 * herding Dreamherd four blocks ahead of the player and returns the first one found within 96
 * blocks. After each test, clear() discards each Dreamherd's flock members and then the Dreamherd.
 */
package com.pelnovex.binding.unwoken.great.dreamherd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.pelnovex.binding.TestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DreamherdCommandTest {
    /** The top of the raised ground round the test Well: the flat floor lies too near the bottom of the world for a Well. */
    private static final int TOP = -20;

    private static ServerLevel level() {
        return TestServer.get().server().overworld();
    }

    private static void standAt(double x, double y, double z) {
        TestServer.run("tp " + x + " " + y + " " + z);
        TestServer.get().player().setYRot(0);
        TestServer.get().player().setXRot(0);
        TestServer.tick(1);
    }

    private static List<DreamherdEntity> herdsNear(double x, double z) {
        // Searches 96 blocks each way between y -80 and 0, the reach info and gone report when
        // they refuse.
        return level().getEntitiesOfClass(DreamherdEntity.class, new AABB(x - 96, -80, z - 96, x + 96, 0, z + 96));
    }

    /** Stands the player at x z on the floor looking toward +Z and sets a herding Dreamherd down ahead; returns it. */
    private static DreamherdEntity herdAt(double x, double z) {
        standAt(x, -60, z);
        TestServer.run("/dreamherd spawn");
        return herdsNear(x, z).get(0);
    }

    @BeforeEach
    void night() {
        // Drops back to the start of the current day, then adds a full day and 14000 ticks, so the
        // clock only ever moves forward into night. For example, 30500 becomes 24000, then 62000,
        // which is 14000 into that day.
        level().setDayTime(level().getDayTime() - level().getDayTime() % 24000L + 24000L + 14000L);
        // puppet is static and outlives a test, so a test that sets it cannot carry it into the
        // next.
        DreamherdEntity.puppet = false;
    }

    @AfterEach
    void clear() {
        for (DreamherdEntity d : level().getEntitiesOfClass(DreamherdEntity.class, new AABB(7000, -80, 7000, 9000, 0, 11000))) {
            // The box search returns only Dreamherds, so flock members are reached through flock()
            // and discarded first.
            d.flock().members().forEach(s -> s.discard());
            d.discard();
        }
    }

    @Test
    void spawnSetsAHerdingDreamherdWithItsFlockFourBlocksAhead() {
        standAt(7000.5, -60, 9000.5);
        String said = TestServer.run("/dreamherd spawn");
        // Standing at z 9000.5 facing +Z, four blocks ahead puts it at block z 9004.
        assertTrue(said.contains("a Dreamherd at 7000, -60, 9004, herding with a flock of "), said);
        List<DreamherdEntity> made = herdsNear(7000, 9000);
        assertEquals(1, made.size());
        assertTrue(made.get(0).herding());
        assertTrue(made.get(0).flock().size() > 0);
    }

    @Test
    void spawnAwakeSetsItDownAwake() {
        standAt(7050.5, -60, 9000.5);
        TestServer.run("/dreamherd spawn awake");
        assertFalse(herdsNear(7050, 9000).get(0).herding());
    }

    @Test
    void infoReportsEachDreamherdNear() {
        DreamherdEntity herd = herdAt(7100.5, 9000.5);
        String said = TestServer.run("/dreamherd info");
        // A herding Dreamherd reports mode 0.
        assertTrue(said.contains("Dreamherd at " + herd.blockPosition().toShortString() + ": mode 0"), said);
        assertTrue(said.contains("flock " + herd.flock().size()), said);
    }

    @Test
    void wakeRousesItOnce() {
        DreamherdEntity herd = herdAt(7150.5, 9000.5);
        assertTrue(TestServer.run("/dreamherd wake").contains("it wakes"));
        assertFalse(herd.herding());
        // Waking it makes the player its target, and a second wake is turned away.
        assertEquals(TestServer.get().player(), herd.getTarget());
        assertTrue(TestServer.run("/dreamherd wake").contains("it's awake already"));
    }

    @Test
    void actForcesTheMoveOnTheNearestDreamherd() {
        DreamherdEntity herd = herdAt(7200.5, 9000.5);
        assertTrue(TestServer.run("/dreamherd act hook").contains("it begins: hook"));
        assertFalse(herd.herding());
        assertTrue(herd.action() != 0);
        assertTrue(TestServer.run("/dreamherd act dance").contains("no such move: dance"));
    }

    @Test
    void theHookMissesAPlayerBehindAWall() {
        DreamherdEntity herd = herdAt(7300.5, 9000.5);
        // Lays a stone wall 9 wide and 7 high at z 9012, between the Dreamherd at z 9004 and the
        // player moved behind the wall to z 9013.5.
        TestServer.run("fill 7296 -60 9012 7304 -54 9012 minecraft:stone");
        standAt(7300.5, -60, 9013.5);
        assertTrue(TestServer.run("/dreamherd act hook").contains("it begins: hook"));
        TestServer.tick(30);
        // After 30 ticks nothing is being hauled and the player has full health, so the hook
        // neither caught nor hurt through the wall.
        assertNull(herd.hauling());
        assertEquals(TestServer.get().player().getMaxHealth(), TestServer.get().player().getHealth());
    }

    @Test
    void goneSendsItAwayWithItsFlock() {
        DreamherdEntity herd = herdAt(7250.5, 9000.5);
        assertTrue(TestServer.run("/dreamherd gone").contains("it leaves with its flock"));
        // The reply comes at once, but removal is only checked after three more ticks.
        TestServer.tick(3);
        assertTrue(herd.isRemoved());
    }

    @Test
    void puppetAndDebugSetTheirSwitches() {
        // Both switches are static fields, so the test reads them directly after each command.
        TestServer.run("/dreamherd puppet true");
        assertTrue(DreamherdEntity.puppet);
        TestServer.run("/dreamherd debug true");
        assertTrue(DreamherdDamage.debug);
        TestServer.run("/dreamherd debug false");
        assertFalse(DreamherdDamage.debug);
    }

    @Test
    void encounterAndLookSetOneDownAtTheNearestWell() {
        // Builds a sandstone mound of radius 48 with its top at TOP: solid from -60 within radius
        // 20, and one layer at TOP beyond that.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int x = 8400;
        int mz = 9424;
        for (int dx = -48; dx <= 48; dx++) {
            for (int dz = -48; dz <= 48; dz++) {
                int r2 = dx * dx + dz * dz;
                if (r2 > 48 * 48) {
                    continue;
                }
                for (int y = r2 <= 20 * 20 ? -60 : TOP; y <= TOP; y++) {
                    level().setBlock(p.set(x + dx, y, mz + dz), Blocks.SANDSTONE.defaultBlockState(), 2);
                }
            }
        }
        standAt(x + 0.5, TOP + 1, mz - 23.5);
        TestServer.run("/unwoken build");
        TestServer.tick(2);
        // The Well mouth is expected at x, TOP+1, mz, and the Dreamherd that comes must record it
        // through well().
        BlockPos mouth = new BlockPos(x, TOP + 1, mz);
        String said = TestServer.run("/dreamherd encounter");
        assertFalse(level().isDay());
        List<DreamherdEntity> came = herdsNear(x, mz);
        assertEquals(1, came.size(), said);
        assertEquals(mouth, came.get(0).well());
        // Discards the first one and its flock so that look has to bring a new one, and exactly
        // one is then found.
        came.get(0).flock().members().forEach(s -> s.discard());
        came.get(0).discard();
        said = TestServer.run("/dreamherd look Dev");
        assertTrue(said.startsWith("look for Dev: a Dreamherd at "), said);
        assertEquals(1, herdsNear(x, mz).size(), said);
    }

    @Test
    void commandsRefuseWithNoDreamherdOrWellNear() {
        // The reaches differ: 96 for info and gone, 64 for act and wake, and 600 when seeking a
        // Well.
        standAt(9400.5, -60, 7200.5);
        assertTrue(TestServer.run("/dreamherd info").contains("no Dreamherd within 96"));
        assertTrue(TestServer.run("/dreamherd act hook").contains("no Dreamherd within 64"));
        assertTrue(TestServer.run("/dreamherd wake").contains("no Dreamherd within 64"));
        assertTrue(TestServer.run("/dreamherd gone").contains("no Dreamherd within 96"));
        assertTrue(TestServer.run("/dreamherd encounter").contains("no Well within 600"));
        // Moves to 1000 ticks into the next day, so look refuses because it is not night.
        level().setDayTime(level().getDayTime() - level().getDayTime() % 24000L + 24000L + 1000L);
        assertTrue(TestServer.run("/dreamherd look Dev").contains("look for Dev: not a night for it"));
        assertTrue(herdsNear(9400, 7200).isEmpty());
    }
}
