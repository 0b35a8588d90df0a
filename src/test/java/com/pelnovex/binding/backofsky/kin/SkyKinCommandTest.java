/*
 * Drives the /skykin command as the shared player in the overworld and checks the kin it makes and
 * the states and effects it sets. Tests that place kin stand at their own x along z 10000 and look
 * for kin with near, 40 blocks around that spot. After each test, clear frees the player from any
 * Welter and discards every sky kin and armor stand in the strip that holds all those spots, so no
 * test counts another's kin.
 */
package com.pelnovex.binding.backofsky.kin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.pelnovex.binding.TestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SkyKinCommandTest {
    private static ServerLevel level() {
        return TestServer.get().server().overworld();
    }

    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    /**
     * Yaw 0 and pitch 0 face the player toward +z, so ahead means +z, and the tick lets the move
     * settle.
     */
    private static void standAt(double x, double z) {
        TestServer.run("tp " + x + " -60 " + z);
        player().setYRot(0);
        player().setXRot(0);
        TestServer.tick(1);
    }

    private static <T extends Entity> List<T> near(Class<T> type, double x, double z) {
        // The box reaches 40 blocks each way on x and z, from y -80 to 40.
        return level().getEntitiesOfClass(type, new AABB(x - 40, -80, z - 40, x + 40, 40, z + 40));
    }

    @AfterEach
    void clear() {
        // Lets the player go before the kin are discarded, so the next test starts free of any
        // Welter.
        WelterEntity.letGo(player());
        for (Entity e : level().getEntitiesOfClass(Entity.class, new AABB(7000, -80, 10000, 9000, 40, 10600),
                e -> SkyKinEntity.isSkyKin(e) || e instanceof net.minecraft.world.entity.decoration.ArmorStand)) {
            e.discard();
        }
    }

    @Test
    void spawnPutsTheKindFourBlocksAheadAndRefusesOthers() {
        standAt(7000.5, 10000.5);
        TestServer.run("/skykin spawn starwretch");
        List<StarwretchEntity> made = near(StarwretchEntity.class, 7000, 10000);
        assertEquals(1, made.size());
        // Four blocks ahead of z 10000.5 is 10004.5.
        assertEquals(10004.5, made.get(0).getZ(), 0.01);
        assertTrue(TestServer.run("/skykin spawn dragon").contains("no such kind: dragon"));
        // dragon is refused and spawns nothing, so exactly one sky kin is near.
        assertEquals(1, near(Entity.class, 7000, 10000).stream().filter(SkyKinEntity::isSkyKin).count());
    }

    @Test
    void starFallsAStarwretchOntoTheGivenSpot() {
        standAt(7050.5, 10000.5);
        // The reply gives the block centre and a 40-tick fall; 45 ticks leave a margin for the
        // star to land.
        assertTrue(TestServer.run("/skykin star 7055 -60 10005").contains("a star falls onto 7055.5 -60.0 10005.5 (in 40 ticks)"));
        TestServer.tick(45);
        assertFalse(near(StarwretchEntity.class, 7055, 10005).isEmpty());
    }

    @Test
    void chanterWalksToItsPostOwnedOrWild() {
        standAt(7100.5, 10000.5);
        TestServer.run("/skykin chanter 7100 -60 10010 0");
        TestServer.run("/skykin chanter 7110 -60 10010 0 owned");
        List<ChanterEntity> made = near(ChanterEntity.class, 7105, 10010);
        assertEquals(2, made.size());
        // Each chanter is told apart by its post.
        ChanterEntity wild = made.stream().filter(c -> c.post().equals(new BlockPos(7100, -60, 10010))).findFirst().orElseThrow();
        ChanterEntity owned = made.stream().filter(c -> c.post().equals(new BlockPos(7110, -60, 10010))).findFirst().orElseThrow();
        assertFalse(wild.owned());
        assertTrue(owned.owned());
        // Straight after the command, the wild one stands at z 10005.5 and not on its post at z
        // 10010.
        assertEquals(10005.5, wild.getZ(), 0.01);
    }

    @Test
    void welterDriftsAtThePlayer() {
        standAt(7150.5, 10000.5);
        assertTrue(TestServer.run("/skykin welter Dev").contains("drifting at Dev"));
        List<WelterEntity> made = near(WelterEntity.class, 7150, 10000);
        assertEquals(1, made.size());
        assertEquals(player(), made.get(0).getTarget());
    }

    @Test
    void takeEngulfsThePlayerAndStruggleCountsTowardFreedom() {
        standAt(7200.5, 10000.5);
        // take reports the engulfing, and SkyKin.engulfed then reads true for the player.
        assertTrue(TestServer.run("/skykin take Dev").contains("engulfed true"));
        assertTrue(SkyKin.engulfed(player()));
        WelterEntity welter = WelterEntity.holding(player());
        assertNotNull(welter);
        // Reads the count first so the check is relative: one struggle adds exactly one.
        int before = welter.struggles();
        TestServer.run("/skykin struggle Dev");
        assertEquals(before + 1, welter.struggles());
    }

    @Test
    void drowsySetsTheLevelAndRefusesOthers() {
        TestServer.run("/skykin drowsy Dev 2");
        // Level 2 shows as amplifier 1, so level n is amplifier n − 1.
        assertEquals(1, player().getEffect(Drowsy.EFFECT).getAmplifier());
        TestServer.run("/skykin drowsy Dev sleep");
        assertTrue(Drowsy.asleep(player()));
        // A bad level is refused and leaves the player asleep.
        assertTrue(TestServer.run("/skykin drowsy Dev 7").contains("a level is 0, 1, 2, 3 or sleep"));
        assertTrue(Drowsy.asleep(player()));
        TestServer.run("/skykin drowsy Dev 0");
        // Level 0 removes the effect entirely.
        assertFalse(player().hasEffect(Drowsy.EFFECT));
    }

    @Test
    void wakeWakesASleeperAndAwakeKeepsThemAwake() {
        TestServer.run("/skykin drowsy Dev sleep");
        assertTrue(TestServer.run("/skykin wake Dev").contains("Dev woken"));
        assertFalse(Drowsy.asleep(player()));
        TestServer.run("/skykin awake Dev");
        assertTrue(Drowsy.keptAwake(player()));
    }

    @Test
    void actMakesTheNearestChanterSourOrStarwretchPounce() {
        standAt(7250.5, 10000.5);
        // With nothing spawned yet, both acts report that no target is within 24 blocks.
        assertTrue(TestServer.run("/skykin act sour").contains("no Chanter within 24"));
        assertTrue(TestServer.run("/skykin act pounce").contains("no Starwretch within 24"));
        TestServer.run("/skykin spawn chanter");
        TestServer.run("/skykin act sour");
        // Only the one chanter was spawned here, so get(0) is that chanter, and sour puts it in
        // SOUR_RISE.
        assertEquals(ChanterEntity.SOUR_RISE, near(ChanterEntity.class, 7250, 10000).get(0).state());
        TestServer.run("/skykin spawn starwretch");
        TestServer.run("/skykin act pounce");
        assertEquals(StarwretchEntity.POUNCE_RISE, near(StarwretchEntity.class, 7250, 10000).get(0).state());
        // An unknown act is refused with the four known ones.
        assertTrue(TestServer.run("/skykin act dance").contains("act sour, pounce, smash or cool"));
    }

    @Test
    void stunHoldsTheChantersNearStill() {
        standAt(7300.5, 10000.5);
        TestServer.run("/skykin spawn chanter");
        // stun reports how many chanters it held.
        assertTrue(TestServer.run("/skykin stun 40").contains("stunned 1 Chanter(s)"));
        assertEquals(ChanterEntity.STUNNED, near(ChanterEntity.class, 7300, 10000).get(0).state());
    }

    @Test
    void aStunnedChanterStruckStaysStunned() {
        standAt(7600.5, 10000.5);
        TestServer.run("/skykin spawn chanter");
        TestServer.run("/skykin stun 100");
        TestServer.run("attack binding:chanter");
        // SOUR_TELL plus two ticks after the strike, the chanter must still be STUNNED.
        TestServer.tick(ChanterEntity.SOUR_TELL + 2);
        assertEquals(ChanterEntity.STUNNED, near(ChanterEntity.class, 7600, 10000).get(0).state());
    }

    @Test
    void dismissSendsTheKinNearAway() {
        standAt(7350.5, 10000.5);
        TestServer.run("/skykin spawn chanter");
        TestServer.run("/skykin spawn starwretch");
        assertTrue(TestServer.run("/skykin dismiss").contains("dismissed 2"));
        // Dismiss counts both kin; the chanter is left in CRUMBLE while the starwretch is gone at
        // once.
        assertEquals(ChanterEntity.CRUMBLE, near(ChanterEntity.class, 7350, 10000).get(0).state());
        assertTrue(near(StarwretchEntity.class, 7350, 10000).isEmpty());
    }

    @Test
    void emberLightsAirOnly() {
        // y -59 is air over the floor and takes the light; y -61 is not air, so ember refuses and
        // places nothing there.
        assertTrue(TestServer.run("/skykin ember 7400 -59 10000 100").contains("lit for 100 ticks"));
        assertTrue(level().getBlockState(new BlockPos(7400, -59, 10000)).is(SkyKinBlocks.EMBER_LIGHT.get()));
        assertTrue(TestServer.run("/skykin ember 7400 -61 10000").contains("not air there"));
        assertFalse(level().getBlockState(new BlockPos(7400, -61, 10000)).is(SkyKinBlocks.EMBER_LIGHT.get()));
    }

    @Test
    void aRelitEmberLightDimsOnItsNewSchedule() {
        BlockPos at = new BlockPos(7650, -59, 10000);
        TestServer.run("/skykin ember 7650 -59 10000 200");
        TestServer.tick(50);
        TestServer.run("/skykin ember 7650 -59 10000 200");
        TestServer.tick(60);
        // Lit for 200 ticks, relit for 200 after 50, then read 60 ticks later: the level is still
        // 15, so the relighting set a fresh schedule.
        assertEquals(15, level().getBlockState(at).getValue(EmberLightBlock.LEVEL));
    }

    @Test
    void infoListsTheKinAndPlayersNear() {
        standAt(7450.5, 10000.5);
        TestServer.run("/skykin spawn starwretch");
        String said = TestServer.run("/skykin info");
        assertTrue(said.contains("[skykin] starwretch at 7450.5 -60.0 10004.5: state "), said);
        // Players near the spot get their own [skykin] line stating their drowsiness.
        assertTrue(said.contains("[skykin] Dev: not drowsy"), said);
    }

    @Test
    void spotRunsTheRegisteredSpawnerAndNamesUnknownKinds() {
        standAt(7500.5, 10000.5);
        String said = TestServer.run("/skykin spot chanter_balcony");
        // The chanter_balcony spawner makes one new chanter within 8 blocks, the only one near.
        assertTrue(said.contains(": 1 new within 8"), said);
        assertEquals(1, near(ChanterEntity.class, 7500, 10000).size());
        assertTrue(TestServer.run("/skykin spot nowhere").contains("nothing registered for nowhere"));
    }

    @Test
    void spawnsCountsFallenStarsAndResetStartsAgain() {
        standAt(7550.5, 10000.5);
        TestServer.run("/skykin spawns reset");
        // After a reset the count is empty, so the reply says none.
        assertTrue(TestServer.run("/skykin spawns").contains("falling stars in ~0 min: none"));
        TestServer.run("/skykin star 7555 -60 10005");
        String said = TestServer.run("/skykin spawns");
        // One fallen star gives a count of 1.
        assertTrue(said.contains(": 1; alive within 48: "), said);
        TestServer.run("/skykin spawns reset");
        // Reset clears the FALLEN record itself, not just the reply.
        assertTrue(SkyKinSpawner.FALLEN.isEmpty());
    }
}
