/*
 * Exercises the /sleepless console commands on a shared test server: spawn, info, doors, act,
 * dawn, clear, log, encounter, look and the refusals when none is near. sleeplessAt spawns one
 * eight blocks ahead of the player and returns the first one found within 64 blocks. After each
 * test, clear() runs "/sleepless clear" and then ticks once. Checks match substrings of each reply
 * together with the entity's home, sleepers and action.
 */
package com.pelnovex.binding.unwoken.great.sleepless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.pelnovex.binding.TestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SleeplessCommandTest {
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

    private static List<SleeplessEntity> sleeplessNear(double x, double z) {
        // Searches 64 blocks each way between y -80 and 0, the reach info and doors report when
        // they refuse.
        return level().getEntitiesOfClass(SleeplessEntity.class, new AABB(x - 64, -80, z - 64, x + 64, 0, z + 64));
    }

    /** Stands the player at x z on the floor looking toward +Z and sets a Sleepless down ahead; returns it. */
    private static SleeplessEntity sleeplessAt(double x, double z) {
        standAt(x, -60, z);
        TestServer.run("/sleepless spawn");
        return sleeplessNear(x, z).get(0);
    }

    @AfterEach
    void clear() {
        // The extra tick lets the removal take hold before the next test looks for Sleepless near
        // its spot.
        TestServer.run("/sleepless clear");
        TestServer.tick(1);
    }

    @Test
    void spawnSetsASleeplessWithItsSleepersEightBlocksAhead() {
        standAt(7000.5, -60, 9600.5);
        String said = TestServer.run("/sleepless spawn");
        assertTrue(said.contains("a Sleepless at "), said);
        List<SleeplessEntity> made = sleeplessNear(7000, 9600);
        assertEquals(1, made.size());
        // From z 9600.5 facing +Z, eight blocks ahead gives home at block z 9608 on the floor at
        // -60.
        assertEquals(new BlockPos(7000, -60, 9608), made.get(0).home());
        assertFalse(made.get(0).sleepers().isEmpty());
    }

    @Test
    void infoDescribesEachSleeplessNear() {
        SleeplessEntity sleepless = sleeplessAt(7050.5, 9600.5);
        String said = TestServer.run("/sleepless info");
        // The reply prints health cast to int, so the test builds the same truncated number.
        assertTrue(said.contains(" at " + sleepless.blockPosition().toShortString() + " hp " + (int) sleepless.getHealth()), said);
    }

    @Test
    void doorsListsTheSleepersRoundIt() {
        SleeplessEntity sleepless = sleeplessAt(7100.5, 9600.5);
        String said = TestServer.run("/sleepless doors");
        assertTrue(said.contains(sleepless.sleepers().size() + " sleepers within 40 of it"), said);
        // Each sleeper must take exactly one reply line holding an "entity.binding.unwoken_" key,
        // so the line count equals sleepers().size().
        assertEquals(sleepless.sleepers().size(), said.lines().filter(l -> l.contains("entity.binding.unwoken_")).count(), said);
    }

    @Test
    void actForcesTheMoveOnTheNearestSleepless() {
        SleeplessEntity sleepless = sleeplessAt(7150.5, 9600.5);
        assertTrue(TestServer.run("/sleepless act throw").contains("the Sleepless: throw"));
        // Forcing throw must set action() to SleeplessMotion.THROW, not only print the reply.
        assertEquals(SleeplessMotion.THROW, sleepless.action());
        assertTrue(TestServer.run("/sleepless act dance").contains("unknown: dance"));
    }

    @Test
    void dawnMovesTheClockToTheNextMorning() {
        // Integer division gives the day index. For example, 30500 gives day 1, and dawn must set
        // (1 + 1) * 24000 + 1000 = 49000, where night() is false.
        long day = level().getDayTime() / 24000L;
        TestServer.run("/sleepless dawn");
        assertEquals((day + 1) * 24000L + 1000L, level().getDayTime());
        assertFalse(SleeplessSpawner.night(level()));
    }

    @Test
    void clearTakesEverySleeplessNearAway() {
        SleeplessEntity sleepless = sleeplessAt(7200.5, 9600.5);
        assertTrue(TestServer.run("/sleepless clear").contains("1 gone"));
        TestServer.tick(2);
        // Either end counts as taken away: removed from the world, or gone inside.
        assertTrue(sleepless.isRemoved() || sleepless.isInside());
    }

    @Test
    void logSwitchesBlowLoggingOnAndOff() {
        // logHits is a static toggle, so two runs of the command must bring it back to where it
        // started.
        boolean was = SleeplessEvents.logHits;
        TestServer.run("/sleepless log");
        assertNotEquals(was, SleeplessEvents.logHits);
        TestServer.run("/sleepless log");
        assertEquals(was, SleeplessEvents.logHits);
    }

    @Test
    void encounterBringsNightAndOneByTheNearestWell() {
        // Builds a sandstone mound of radius 48 with its top at TOP: solid from -60 within radius
        // 20, and one layer at TOP beyond that.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int x = 8400;
        int mz = 10424;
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
        String said = TestServer.run("/sleepless encounter");
        assertTrue(said.contains("by the Well at " + x + ", " + (TOP + 1) + ", " + mz), said);
        // The encounter must make it night by the spawner's own test and set down exactly one
        // Sleepless.
        assertTrue(SleeplessSpawner.night(level()));
        List<SleeplessEntity> came = sleeplessNear(x, mz);
        assertEquals(1, came.size());
        // Clearing and then moving to dawn leaves look no night to work in, so it refuses.
        TestServer.run("/sleepless clear");
        TestServer.run("/sleepless dawn");
        assertTrue(TestServer.run("/sleepless look").contains("not night"));
    }

    @Test
    void commandsOnASleeplessRefuseWhenNoneIsNear() {
        standAt(8900.5, -60, 7000.5);
        // The reaches differ: 64 for info and doors, 32 for act.
        assertTrue(TestServer.run("/sleepless info").contains("no Sleepless within 64"));
        assertTrue(TestServer.run("/sleepless doors").contains("no Sleepless within 64"));
        assertTrue(TestServer.run("/sleepless act stab").contains("no Sleepless within 32"));
        assertTrue(sleeplessNear(8900, 7000).isEmpty());
    }
}
