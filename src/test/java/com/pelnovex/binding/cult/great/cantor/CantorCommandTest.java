/*
 * Drives the /cantor command family against live Cantor entities and Drowned Choir shrines.
 * Helpers stand the player at a fixed point facing +z, then spawn a Cantor or build a shrine ahead
 * and find it by box search. Before each test the clock moves to night and the static puppet
 * switch is cleared; after each test every Cantor in a wide box is discarded and /cult peace runs.
 * Tests check the command's reply text, then the entity state the command should have changed.
 */
package com.pelnovex.binding.cult.great.cantor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.camp.CampData;
import com.pelnovex.binding.cult.Cult;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CantorCommandTest {
    private static ServerLevel level() {
        return TestServer.get().server().overworld();
    }

    private static List<CantorEntity> cantorsNear(double x, double z) {
        // The box reaches 96 blocks each way horizontally, the same radius that gone and info name
        // in their refusals.
        return level().getEntitiesOfClass(CantorEntity.class, new AABB(x - 96, -80, z - 96, x + 96, 0, z + 96));
    }

    private static void standAt(double x, double z) {
        TestServer.run("tp " + x + " -60 " + z);
        TestServer.get().player().setYRot(0);
        TestServer.get().player().setXRot(0);
        TestServer.tick(1);
    }

    /** Stands the player at x z looking toward +Z and sets a wandering Cantor down ahead; returns it. */
    private static CantorEntity cantorAt(double x, double z) {
        standAt(x, z);
        TestServer.run("/cantor spawn");
        return cantorsNear(x, z).get(0);
    }

    /** Builds a shrine of the Drowned Choir ahead of x z and lets its altar become known; returns the altar. */
    private static BlockPos shrineAt(double x, double z) {
        standAt(x, z);
        TestServer.run("/camp build drowned");
        TestServer.tick(25);
        // nearest may return null when no Drowned altar is known, which the encounter test checks
        // for.
        return CampData.get(level()).nearest(BlockPos.containing(x, -60, z), Cult.DROWNED);
    }

    @BeforeEach
    void night() {
        // The expression subtracts the time already past in the current day, adds a full day and
        // then 14000. For example, 30500 becomes 30500 - 6500 + 24000 + 14000 = 62000, which is
        // 14000 into its day, and the clock never moves backward.
        level().setDayTime(level().getDayTime() - level().getDayTime() % 24000L + 24000L + 14000L);
        // puppet is static and the switch test sets it true, so it is cleared here before each
        // test.
        CantorEntity.puppet = false;
    }

    @AfterEach
    void clear() {
        // The box spans x 7000 to 9000 and z 7000 to 11000, which takes in every spot these tests
        // use.
        for (CantorEntity c : level().getEntitiesOfClass(CantorEntity.class,
                new AABB(7000, -80, 7000, 9000, 0, 11000))) {
            c.discard();
        }
        TestServer.run("/cult peace");
    }

    @Test
    void spawnSetsAWanderingCantorFiveBlocksAhead() {
        standAt(7000.5, 7800.5);
        // Five blocks ahead of z 7800.5 is 7805.5, reported as block 7805.
        assertTrue(TestServer.run("/cantor spawn").contains("a Cantor at 7000, -60, 7805, wandering"));
        List<CantorEntity> made = cantorsNear(7000, 7800);
        assertEquals(1, made.size());
        assertTrue(made.get(0).roaming());
    }

    @Test
    void spawnAwakeSetsItDownAwakeAndHunting() {
        standAt(7050.5, 7800.5);
        TestServer.run("/cantor spawn awake");
        CantorEntity cantor = cantorsNear(7050, 7800).get(0);
        assertFalse(cantor.roaming());
    }

    @Test
    void wakeRousesTheNearestWanderingCantorOnce() {
        CantorEntity cantor = cantorAt(7100.5, 7800.5);
        assertTrue(TestServer.run("/cantor wake").contains("it wakes"));
        assertFalse(cantor.roaming());
        // Waking again only reports it awake, so a wake takes effect once.
        assertTrue(TestServer.run("/cantor wake").contains("it's awake already"));
    }

    @Test
    void theHymnsTideDrownsThePlayerUnderIt() {
        cantorAt(7550.5, 7800.5);
        TestServer.run("/cantor act hymn");
        ServerPlayer player = TestServer.get().player();
        boolean drowned = false;
        // Ticks at most 190 times and stops on the first tick whose last damage is drowning, so
        // the message reports the air left on failure.
        for (int i = 0; i < 190 && !drowned; i++) {
            TestServer.tick(1);
            DamageSource last = player.getLastDamageSource();
            drowned = last != null && last.is(DamageTypes.DROWN);
        }
        assertTrue(drowned, "air " + player.getAirSupply());
    }

    @Test
    void infoReportsEachCantorNear() {
        CantorEntity cantor = cantorAt(7150.5, 7800.5);
        String said = TestServer.run("/cantor info");
        assertTrue(said.contains("Cantor at " + cantor.blockPosition().toShortString() + ": "), said);
        // The reply's health uses one decimal, the same format built here.
        assertTrue(said.contains(String.format("hp %.1f/", cantor.getHealth())), said);
    }

    @Test
    void actForcesTheMoveOnTheNearestCantor() {
        CantorEntity cantor = cantorAt(7200.5, 7800.5);
        assertTrue(TestServer.run("/cantor act lash").contains("it begins: lash"));
        assertEquals(CantorMotion.LASH, cantor.action());
        assertFalse(cantor.roaming());
    }

    @Test
    void goneSendsItBackIntoTheDeep() {
        CantorEntity cantor = cantorAt(7250.5, 7800.5);
        assertTrue(TestServer.run("/cantor gone").contains("it goes back into the deep"));
        TestServer.tick(2);
        assertTrue(cantor.isRemoved());
    }

    @Test
    void loudSetsHowLoudAPlayerIsAndEarsReportsIt() {
        CantorEntity cantor = cantorAt(7300.5, 7800.5);
        TestServer.run("/cantor loud Dev 50");
        // The loud command names the test player, whose loudness the Cantor's ears must now hold
        // as 50.
        assertEquals(50.0F, cantor.ears().of(TestServer.get().player()), 0.01F);
        String said = TestServer.run("/cantor ears");
        assertTrue(said.contains("it hears (heard from 10.0): Dev 50"), said);
        assertTrue(said.contains("its prey: none"), said);
    }

    @Test
    void earsNameTheArcherOfABowLoosedNear() {
        cantorAt(7500.5, 7800.5);
        TestServer.run("give minecraft:bow");
        TestServer.run("give minecraft:arrow 8");
        TestServer.run("use");
        // Drawing the bow for 25 ticks and then releasing looses an arrow, and the ears afterward
        // name the archer.
        TestServer.tick(25);
        TestServer.run("release");
        String said = TestServer.run("/cantor ears");
        assertTrue(said.contains("it hears (heard from 10.0): Dev "), said);
    }

    @Test
    void strikeHasThePlayerHitItInReach() {
        CantorEntity cantor = cantorAt(7350.5, 7800.5);
        float before = cantor.getHealth();
        // At z 7803 the player stands about two blocks short of the Cantor spawned near 7805,
        // close enough to strike.
        TestServer.run("tp 7350.5 -60 7803");
        assertTrue(TestServer.run("/cantor strike Dev body").contains("Dev strikes its body"));
        assertTrue(cantor.getHealth() < before);
    }

    @Test
    void shootLoosesAnArrowThatHitsIt() {
        CantorEntity cantor = cantorAt(7400.5, 7800.5);
        float before = cantor.getHealth();
        // From z 7790, about fifteen blocks off, the arrow gets 20 ticks to reach and hurt it.
        TestServer.run("tp 7400.5 -60 7790");
        assertTrue(TestServer.run("/cantor shoot Dev body").contains("Dev shoots at its body"));
        TestServer.tick(20);
        assertTrue(cantor.getHealth() < before);
    }

    @Test
    void encounterSetsACantorDownRoundTheNearestShrine() {
        BlockPos shrine = shrineAt(7000.5, 9000.5);
        assertNotNull(shrine);
        String said = TestServer.run("/cantor encounter");
        assertTrue(said.contains("round the shrine at " + shrine.toShortString()), said);
        CantorEntity cantor = cantorsNear(7000, 9000).get(0);
        // The Cantor set down by encounter records the shrine it was placed around.
        assertEquals(shrine, cantor.camp());
    }

    @Test
    void grudgeIsHeldOncePerShrineAndGrudgeNowSendsACantorForThePlayer() {
        BlockPos shrine = shrineAt(8000.5, 10000.5);
        String said = TestServer.run("/cantor grudge Dev");
        assertTrue(said.contains("the Choir holds a grudge against Dev for the shrine at " + shrine.toShortString()), said);
        assertTrue(CantorGrudges.get(level()).held(shrine));
        assertTrue(TestServer.run("/cantor grudges").contains("Dev for the shrine at " + shrine.toShortString()));
        // A second grudge for the same shrine is refused.
        assertTrue(TestServer.run("/cantor grudge Dev").contains("already (once for each shrine)"));
        TestServer.run("/cantor grudge now");
        List<CantorEntity> came = cantorsNear(8000, 10000);
        assertEquals(1, came.size());
        // grudge now sends exactly one Cantor, whose grudge is the test player's UUID.
        assertEquals(TestServer.get().player().getUUID(), came.get(0).grudge());
    }

    @Test
    void lookAndEncounterRefuseByDayOrWithNoShrineNear() {
        standAt(8900.5, 7000.5);
        String said = TestServer.run("/cantor encounter");
        assertTrue(said.contains("no shrine of the Drowned Choir within 600"), said);
        assertTrue(TestServer.run("/cantor look Dev").contains("look for Dev: no shrine of the Drowned Choir within"));
        // The same formula with 1000 instead of 14000 puts the clock into daytime, so look
        // refuses.
        level().setDayTime(level().getDayTime() - level().getDayTime() % 24000L + 24000L + 1000L);
        assertTrue(TestServer.run("/cantor look Dev").contains("look for Dev: not a night for it"));
        assertTrue(cantorsNear(8900, 7000).isEmpty());
    }

    @Test
    void commandsOnACantorRefuseWhenNoneIsNearAndUnknownMovesAreNamed() {
        standAt(8800.5, 7000.5);
        // These refusals run before any Cantor is spawned; the radii differ: 64 for act and wake,
        // 96 for gone and info, and 40 around the named player for strike.
        assertTrue(TestServer.run("/cantor act hymn").contains("no Cantor within 64"));
        assertTrue(TestServer.run("/cantor wake").contains("no Cantor within 64"));
        assertTrue(TestServer.run("/cantor gone").contains("no Cantor within 96"));
        assertTrue(TestServer.run("/cantor info").contains("no Cantor within 96"));
        assertTrue(TestServer.run("/cantor strike Dev body").contains("no Cantor within 40 of Dev"));
        cantorAt(7450.5, 7800.5);
        assertTrue(TestServer.run("/cantor act dance").contains("no such move: dance"));
        // choke is refused while the Cantor isn't singing.
        assertTrue(TestServer.run("/cantor act choke").contains("it isn't singing"));
        TestServer.run("tp 7450.5 -60 7790");
        // From z 7790 the player is too far from the Cantor near 7455 to strike it.
        assertTrue(TestServer.run("/cantor strike Dev body").contains("Dev can't reach its body"));
    }

    @Test
    void puppetAndDebugSetTheirSwitches() {
        // Both switches are static fields, so setting them here persists for later tests.
        TestServer.run("/cantor puppet true");
        assertTrue(CantorEntity.puppet);
        TestServer.run("/cantor debug true");
        assertTrue(CantorDamage.debug);
        TestServer.run("/cantor debug false");
        assertFalse(CantorDamage.debug);
    }
}
