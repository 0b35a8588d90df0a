/*
 * Drives the /oldone womb dev commands against the Mother in a Womb chamber and checks her mode,
 * phase, cords, absorption, health and chamber, plus the rift and the chamber building that work
 * outside a fight. mother() reuses the fighting Mother found for the arena at the player's x. If
 * she is dead or no longer fighting, it leaves the Womb, opens a new chamber and waits for her. So
 * a test that ends her fight leaves the next test to open a fresh chamber. fighting() is the
 * wait's test and gives false while the player is still outside the Womb. Because tests share one
 * Mother, checks read her state back instead of assuming starting values, and after all tests the
 * player is taken out of the Womb.
 */
package com.pelnovex.binding.oldone.mother;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class MotherCommandTest {
    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    private static ServerLevel womb() {
        return TestServer.get().server().getLevel(WombRealm.WOMB);
    }

    private static void leaveTheWomb() {
        if (WombRealm.isWomb(player().level())) {
            TestServer.run("/oldone womb leave");
            TestServer.tick(5);
        }
    }

    /** The Old One fighting in the player's chamber, opening a fresh chamber when there is none. */
    private static MotherEntity mother() {
        if (WombRealm.isWomb(player().level())) {
            // Only the player's x is passed, so the chamber is found from x alone.
            MotherEntity here = Mothers.find(womb(), WombRealm.arenaAt(player().getX()));
            if (here != null && here.isAlive() && here.mode() == MotherEntity.FIGHTING) {
                return here;
            }
            // A chamber whose Mother is dead or out of her fight is left, because opening from
            // inside is refused as 'Already in the Womb'.
            leaveTheWomb();
        }
        TestServer.run("/oldone womb open");
        // The chamber is laid from a template worked out off the server thread, so the wait is in time as well as ticks.
        for (int i = 0; i < 1000 && !fighting(); i++) {
            TestServer.tick(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is set again, so whatever interrupted the thread can still
                // see it.
                Thread.currentThread().interrupt();
            }
        }
        // This may be null, or a Mother not yet fighting, if the wait ran out; the open test
        // checks for null.
        return Mothers.find(womb(), WombRealm.arenaAt(player().getX()));
    }

    private static boolean fighting() {
        if (!WombRealm.isWomb(player().level())) {
            return false;
        }
        MotherEntity m = Mothers.find(womb(), WombRealm.arenaAt(player().getX()));
        // The null check covers the time when her chamber is still being built.
        return m != null && m.mode() == MotherEntity.FIGHTING;
    }

    @AfterAll
    static void out() {
        leaveTheWomb();
    }

    @Test
    void openBuildsAChamberAndBringsThePlayerThroughToHer() {
        leaveTheWomb();
        assertTrue(TestServer.run("/oldone womb open").contains("Building chamber "));
        MotherEntity mother = mother();
        assertTrue(WombRealm.isWomb(player().level()));
        assertNotNull(mother);
        assertEquals(MotherEntity.FIGHTING, mother.mode());
        assertTrue(TestServer.run("/oldone womb open").contains("Already in the Womb"));
    }

    @Test
    void phaseSetsHerPhase() {
        MotherEntity mother = mother();
        assertTrue(TestServer.run("/oldone womb phase 2").contains("The Old One is in phase 2"));
        assertEquals(2, mother.phase());
    }

    @Test
    void attackMakesHerAttackNowAndNamesUnknownAttacks() {
        MotherEntity mother = mother();
        assertTrue(TestServer.run("/oldone womb attack spit").contains("The Old One: spit"));
        assertEquals(MotherEntity.SPIT, mother.action());
        assertTrue(TestServer.run("/oldone womb attack dance").contains("The Old One can't dance now"));
    }

    @Test
    void attackGriefBlamesThePlayerForHerYoung() {
        mother();
        assertTrue(TestServer.run("/oldone womb attack grief").contains("The Old One grieves for her young, killed by Dev"));
    }

    @Test
    void cutCutsHerCordsOnlyInHerLastPhase() {
        MotherEntity mother = mother();
        TestServer.run("/oldone womb phase 1");
        // In phase 1 the cut is refused: it cuts 0 and leaves all six.
        assertTrue(TestServer.run("/oldone womb cut 2").contains("Cut 0 of her cords; 6 left"));
        assertEquals(6, mother.cordsLeft());
        TestServer.run("/oldone womb phase 3");
        // In phase 3 the same command cuts two, taking her from 6 cords to 4.
        TestServer.run("/oldone womb cut 2");
        assertEquals(4, mother.cordsLeft());
    }

    @Test
    void aFightSavedWhileSheFallsStillEndsWithHerSplitOpen() {
        MotherEntity mother = mother();
        // Phase 4 cuts every cord and starts her fall.
        assertTrue(TestServer.run("/oldone womb phase 4").contains("The Old One falls, all her cords cut"));
        // The world is saved and loaded again while she falls.
        mother.load(mother.saveWithoutId(new CompoundTag()));
        // Waits up to 400 ticks for her to split; info() is shown if she does not.
        for (int i = 0; i < 400 && !mother.split(); i++) {
            TestServer.tick(1);
        }
        assertTrue(mother.split(), mother.info());
        // Withdraw ends this fight, so the next test's mother() opens a fresh chamber.
        TestServer.run("/oldone womb withdraw");
    }

    @Test
    void absorbSetsAPlayersAbsorption() {
        MotherEntity mother = mother();
        // Absorption is out of 120, so 60 is half.
        assertTrue(TestServer.run("/oldone womb absorb Dev 60").contains("Absorption of Dev set to 60 (of 120)"));
        assertEquals(60.0F, mother.absorption().get(player().getUUID()), 0.01F);
        // Set back to 0 so later tests start with none.
        TestServer.run("/oldone womb absorb Dev 0");
    }

    @Test
    void hitLandsOnlyWhereSheIsOpenToIt() {
        MotherEntity mother = mother();
        float before = mother.getHealth();
        String said = TestServer.run("/oldone womb hit membrane 10");
        assertTrue(said.startsWith("Dev struck her membrane for 10.0: "), said);
        // Whether the membrane hit lands depends on whether she is hardened at that moment.
        // Hardened, the reply lacks 'she took' and health is unchanged; otherwise both change.
        // Comparing against hardened() keeps the test right either way.
        assertEquals(mother.hardened(), !said.contains("she took"), said);
        assertEquals(mother.hardened(), mother.getHealth() == before, said);
        // Her eye is shut here, so a hit on it cannot land.
        assertFalse(mother.eyeIsOpen());
        assertTrue(TestServer.run("/oldone womb hit eye 10").contains("it didn't land"));
    }

    @Test
    void strikeHasThePlayerAttackATargetInReachOnly() {
        MotherEntity mother = mother();
        // From where the player stands no knot is in reach, so the first strike is refused.
        assertTrue(TestServer.run("/oldone womb strike Dev knot0").contains("Dev can't reach the knot0 from "));
        // Where a blade reaches each knot from, off the chamber's centre (as /oldone womb survey reports).
        int[][] from = {{28, 8, 0}, {8, 3, 19}, {-13, 8, 18}, {-28, 8, 0}, {-10, 3, -19}, {13, 8, -20}};
        int k = 0;
        // k becomes the first uncut knot, and its row of the table gives where to stand.
        while (mother.cordCut(k)) {
            k++;
        }
        BlockPos centre = mother.arena().centre();
        // The half-block offsets on x and z centre the player on the block; y is taken whole.
        TestServer.run("tp " + (centre.getX() + from[k][0] + 0.5) + " " + (centre.getY() + from[k][1]) + " " + (centre.getZ() + from[k][2] + 0.5));
        // Phase 3 plus 20 ticks brings the cords to give, which the strike needs.
        TestServer.run("/oldone womb phase 3");
        TestServer.tick(20);
        assertTrue(mother.cordsGive());
        String said = TestServer.run("/oldone womb strike Dev knot" + k);
        assertTrue(said.contains("Dev struck the knot" + k + " from "), said);
        // The backreference requires the number after the arrow to differ from the one before it,
        // so the strike must change the knot: '3 -> 2' passes and '3 -> 3' fails. (?s) lets the
        // match span lines.
        assertTrue(said.matches("(?s).*the knot (\\d+) -> (?!\\1)\\d+.*"), said);
        // There are six knots, 0 to 5, so knot9 and an unknown name are both refused.
        assertTrue(TestServer.run("/oldone womb strike Dev knot9").contains("There's no knot9 to strike"));
        assertTrue(TestServer.run("/oldone womb strike Dev cocoon").contains("There's no cocoon to strike"));
    }

    @Test
    void infoReportsHerState() {
        MotherEntity mother = mother();
        String said = TestServer.run("/oldone womb info");
        assertTrue(said.contains("The Old One: mode " + mother.mode() + ", phase " + mother.phase()), said);
        assertTrue(said.contains("cords " + mother.cordsLeft() + " left"), said);
    }

    @Test
    void surveyReportsHerChamber() {
        MotherEntity mother = mother();
        String said = TestServer.run("/oldone womb survey");
        assertTrue(said.contains("Chamber " + mother.arenaIndex() + " ("), said);
        // Six knot lines, one for each knot.
        assertEquals(6, said.lines().filter(l -> l.startsWith("  knot ")).count());
    }

    @Test
    void winStopsHerHeart() {
        MotherEntity mother = mother();
        assertTrue(TestServer.run("/oldone womb win").contains("Her heart is stopping"));
        // Her heart stops over ticks; after five she is out of FIGHTING.
        TestServer.tick(5);
        assertNotEquals(MotherEntity.FIGHTING, mother.mode());
    }

    @Test
    void withdrawMakesHerLetGo() {
        MotherEntity mother = mother();
        assertTrue(TestServer.run("/oldone womb withdraw").contains("She lets you go"));
        assertEquals(MotherEntity.LET_GO, mother.mode());
    }

    @Test
    void leaveSendsThePlayerBack() {
        mother();
        assertTrue(TestServer.run("/oldone womb leave").contains("Sent Dev back"));
        TestServer.tick(5);
        assertEquals(Level.OVERWORLD, player().level().dimension());
        // Once she is out, leave refuses.
        assertTrue(TestServer.run("/oldone womb leave").contains("You aren't in the Womb"));
    }

    @Test
    void riftTearsOpenThreeBlocksAheadOutsideTheWomb() {
        // The rift works outside the Womb, so the player is brought out first.
        leaveTheWomb();
        TestServer.run("tp 7600.5 -60 7100.5");
        // Facing due south and level from z 7100.5, three blocks ahead is block z 7103. The rift
        // is reported at y -61, just under the feet at -60.
        player().setYRot(0);
        player().setXRot(0);
        TestServer.tick(1);
        assertTrue(TestServer.run("/oldone womb rift").contains("A rift tears open over 7600, -61, 7103"));
        // Searched within four blocks of the rift's block.
        assertFalse(TestServer.get().server().overworld().getEntitiesOfClass(WombWoundEntity.class,
                new AABB(new BlockPos(7600, -60, 7103)).inflate(4)).isEmpty());
    }

    @Test
    void buildBuildsTheAskedNumberOfChambers() {
        // Counted before and after, because other tests may already have built chambers.
        int before = WombArenas.get(TestServer.get().server()).all().size();
        String said = TestServer.run("/oldone womb build 2");
        assertTrue(said.startsWith("Building chambers "), said);
        // The new chambers are counted as soon as the command returns, without any ticks.
        assertEquals(before + 2, WombArenas.get(TestServer.get().server()).all().size());
    }
}
