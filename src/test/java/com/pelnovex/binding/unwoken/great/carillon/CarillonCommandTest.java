/*
 * Exercises the /carillon console commands on a shared test server: spawn, info, wake, settle,
 * crack, act, strike, fade, encounter and the refusals when nothing is near. Each test works at
 * its own spot, and carillonAt spawns one where the player stands and returns the first Carillon
 * found within 96 blocks. Checks match substrings of each reply and the Carillon's own state.
 * After each test, clear() discards every Carillon in a box covering the spots where Carillons are
 * made.
 */
package com.pelnovex.binding.unwoken.great.carillon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.pelnovex.binding.TestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CarillonCommandTest {
    /** The top of the raised ground round the test Well: the flat floor lies too near the bottom of the world for a Well. */
    private static final int TOP = -20;

    private static ServerLevel level() {
        return TestServer.get().server().overworld();
    }

    /**
     * Teleports, faces the player level toward +Z, then ticks once before any command reads the
     * player's place.
     */
    private static void standAt(double x, double y, double z) {
        TestServer.run("tp " + x + " " + y + " " + z);
        TestServer.get().player().setYRot(0);
        TestServer.get().player().setXRot(0);
        TestServer.tick(1);
    }

    /**
     * Searches 96 blocks each way between y -80 and 0, the same 96-block reach the commands name
     * when they refuse.
     */
    private static List<CarillonEntity> carillonsNear(double x, double z) {
        return level().getEntitiesOfClass(CarillonEntity.class, new AABB(x - 96, -80, z - 96, x + 96, 0, z + 96));
    }

    /** Stands the player at x z on the floor and sets a sleeping Carillon down there; returns it. */
    private static CarillonEntity carillonAt(double x, double z) {
        standAt(x, -60, z);
        TestServer.run("/carillon spawn");
        return carillonsNear(x, z).get(0);
    }

    @AfterEach
    void clear() {
        // x 7000 to 9000 by z 7000 to 11000 covers every spot where a test here creates a
        // Carillon.
        for (CarillonEntity c : level().getEntitiesOfClass(CarillonEntity.class, new AABB(7000, -80, 7000, 9000, 0, 11000))) {
            c.discard();
        }
    }

    @Test
    void spawnSetsASleepingCarillonWhereThePlayerStands() {
        standAt(7000.5, -60, 8800.5);
        // The reply gives the block position, so 7000.5 and 8800.5 show as 7000 and 8800.
        assertTrue(TestServer.run("/carillon spawn").contains("a Carillon at 7000, -60, 8800, asleep"));
        List<CarillonEntity> made = carillonsNear(7000, 8800);
        assertEquals(1, made.size());
        assertTrue(made.get(0).isAsleep());
    }

    @Test
    void spawnAwakeStartsItAwake() {
        standAt(7050.5, -60, 8800.5);
        TestServer.run("/carillon spawn awake");
        assertFalse(carillonsNear(7050, 8800).get(0).isAsleep());
    }

    @Test
    void infoDescribesTheNearestCarillon() {
        CarillonEntity carillon = carillonAt(7100.5, 8800.5);
        String said = TestServer.run("/carillon info");
        assertTrue(said.contains("at 7100, -60, 8800: asleep"), said);
        // The reply prints health and max health to one decimal, so the test builds the same text
        // from the live entity.
        assertTrue(said.contains(String.format("health %.1f/%.1f", carillon.getHealth(), carillon.getMaxHealth())), said);
    }

    @Test
    void wakeAndSettleTurnItAwakeAndAsleepAgain() {
        CarillonEntity carillon = carillonAt(7150.5, 8800.5);
        TestServer.run("/carillon wake");
        assertFalse(carillon.isAsleep());
        TestServer.run("/carillon settle");
        assertTrue(carillon.isAsleep());
    }

    @Test
    void crackCracksTheBell() {
        CarillonEntity carillon = carillonAt(7200.5, 8800.5);
        TestServer.run("/carillon crack 50");
        // crack() is a fraction of crackMax: cracking by 50 gives 50 / crackMax. Cracking again by
        // all of crackMax, cast to int, must break the bell.
        assertEquals(50.0F / carillon.crackMax(), carillon.crack(), 0.001F);
        TestServer.run("/carillon crack " + (int) carillon.crackMax());
        assertTrue(carillon.isBroken());
    }

    @Test
    void actWakesASleeperFirstThenPlaysTheMove() {
        CarillonEntity carillon = carillonAt(7250.5, 8800.5);
        // On a sleeper, act only wakes it. The 100 ticks pass before the Carillon is checked as
        // awake and a real act is asked for.
        assertTrue(TestServer.run("/carillon act toll").contains("it was asleep: woken"));
        TestServer.tick(100);
        assertTrue(carillon.isAwake());
        // Naming Dev makes that player its target, and a nonzero action() shows a move is under
        // way.
        assertTrue(TestServer.run("/carillon act stamp Dev").contains("begun: stamp"));
        assertTrue(carillon.action() != 0);
        assertEquals(TestServer.get().player(), carillon.getTarget());
        assertTrue(TestServer.run("/carillon act dance").contains("no such act: dance"));
    }

    @Test
    void strikeHasThePlayerHitItsBell() {
        CarillonEntity carillon = carillonAt(7300.5, 8800.5);
        TestServer.tick(20);
        // Health and crack are read after 20 ticks, so the strike must lower the one and raise the
        // other from these values.
        float health = carillon.getHealth();
        float crack = carillon.crack();
        assertTrue(TestServer.run("/carillon strike Dev").contains("Dev struck its bell"));
        assertTrue(carillon.getHealth() < health);
        assertTrue(carillon.crack() > crack);
    }

    @Test
    void fadeTakesItAway() {
        CarillonEntity carillon = carillonAt(7350.5, 8800.5);
        assertTrue(TestServer.run("/carillon fade").contains("[carillon] gone"));
        // The reply comes at once, but removal is only checked after three more ticks.
        TestServer.tick(3);
        assertTrue(carillon.isRemoved());
    }

    @Test
    void encounterSetsOneDownAsleepRoundTheNearestWell() {
        // Builds a sandstone mound of radius 48 centred on x, mz with its top at TOP. Within
        // radius 20 the columns are solid from -60 up; beyond that only the top layer is laid. For
        // example, dx 30 with dz 0 gives r2 900, which is over 400, so only y -20 is set.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int x = 8400;
        int mz = 8424;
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
        // Stands on the mound 23.5 blocks toward -Z from its centre. /unwoken build then raises
        // the Well whose mouth the reply places at x, TOP+1, mz.
        standAt(x + 0.5, TOP + 1, mz - 23.5);
        TestServer.run("/unwoken build");
        TestServer.tick(2);
        String said = TestServer.run("/carillon encounter");
        assertTrue(said.contains("night by the Well at " + x + ", " + (TOP + 1) + ", " + mz + ": a Carillon asleep at"), said);
        assertFalse(level().isDay());
        List<CarillonEntity> came = carillonsNear(x, mz);
        assertEquals(1, came.size());
        assertTrue(came.get(0).isAsleep());
        // The sleeper must be set at least 18 blocks from the Well mouth's centre, a squared
        // distance of 324.
        assertTrue(came.get(0).distanceToSqr(x + 0.5, TOP + 1, mz + 0.5) >= 18 * 18);
    }

    @Test
    void aWrathfulThrowLeavesNoMoreThanTwoOfItsBellsDown() {
        CarillonEntity carillon = carillonAt(7400.5, 8800.5);
        TestServer.run("/carillon act toll");
        TestServer.tick(100);
        assertTrue(TestServer.run("/carillon act bell Dev").contains("begun: bell"));
        TestServer.tick(20);
        assertEquals(1, ownBells(carillon));
        // Grown to wrath 2, as a carillon loaded at that wrath, it throws two at a time.
        CompoundTag tag = new CompoundTag();
        // The full state is written first, so reading it back changes only Wrath.
        carillon.addAdditionalSaveData(tag);
        tag.putInt("Wrath", 2);
        carillon.readAdditionalSaveData(tag);
        assertTrue(TestServer.run("/carillon act bell Dev").contains("begun: bell"));
        TestServer.tick(20);
        assertEquals(2, ownBells(carillon));
    }

    private static int ownBells(CarillonEntity carillon) {
        // Only FallenBells within 64 of the Carillon's box that it owns are counted, so no other
        // bell is counted.
        return level().getEntitiesOfClass(FallenBell.class, carillon.getBoundingBox().inflate(64), b -> b.ownedBy(carillon)).size();
    }

    @Test
    void commandsRefuseWithNoCarillonOrWellNear() {
        // Neither a Carillon nor a Well is near this spot. The refusals name different reaches: 96
        // for info and wake, 16 around the named player for strike, and 256 for a Well.
        standAt(9400.5, -60, 7200.5);
        assertTrue(TestServer.run("/carillon info").contains("no Carillon within 96"));
        assertTrue(TestServer.run("/carillon wake").contains("no Carillon within 96"));
        assertTrue(TestServer.run("/carillon strike Dev").contains("no Carillon within 16 of Dev"));
        assertTrue(TestServer.run("/carillon encounter").contains("no Well within 256"));
        // The look reply is only checked to mention a Well.
        assertTrue(TestServer.run("/carillon look").contains("Well"));
        assertTrue(carillonsNear(9400, 7200).isEmpty());
    }
}
