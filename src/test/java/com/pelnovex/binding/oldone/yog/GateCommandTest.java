/*
 * Tests the /oldone gate subcommands and the boss subcommands run by a player in the End of Times.
 * standAt lays a stone block over the void, sets the player on it and picks the nearest eyeball by
 * squared distance. gateAt then opens that eyeball's Gate if it isn't open yet and waits for the
 * boss to come through. Each test stands 20000 blocks from the others so that each uses its own
 * eyeball. The phase, attack, hit and info tests share (0, −20000) and reuse its open Gate, while
 * win and withdraw each take a corner of their own because they close theirs.
 */
package com.pelnovex.binding.oldone.yog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;

import com.pelnovex.binding.TestServer;
import com.pelnovex.binding.endoftimes.EyeballData;
import com.pelnovex.binding.endoftimes.VoidTerrain;
import com.pelnovex.binding.registry.ModDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The Gate subcommands of /oldone, run by a player standing in the End of Times. */
class GateCommandTest {
    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    private static ServerLevel endOfTimes() {
        return TestServer.get().server().getLevel(ModDimensions.END_OF_TIMES);
    }

    /** Stands the player in the End of Times at x z, on a block over the void; returns the eyeball the gate commands will take. */
    private static VoidTerrain.Eyeball standAt(int x, int z) {
        // Flag 3 updates neighbours and sends the change to clients; the block at y 99 is what the
        // player stands on at y 100.
        endOfTimes().setBlock(new BlockPos(x, 99, z), Blocks.STONE.defaultBlockState(), 3);
        player().teleportTo(endOfTimes(), x + 0.5, 100, z + 0.5, 0, 0);
        TestServer.tick(1);
        // orElseThrow fails the test at once if no eyeball lies within the search around x z.
        return VoidTerrain.eyeballsNear(x, z, VoidTerrain.seed(endOfTimes().getSeed()), 1).stream()
                .min(Comparator.comparingDouble(e -> e.center().distToCenterSqr(player().position()))).orElseThrow();
    }

    /** A Gate opened at the eyeball nearest x z; returns the Old One come through it. */
    private static YogSothothEntity gateAt(int x, int z) {
        VoidTerrain.Eyeball e = standAt(x, z);
        YogSothothEntity yog = YogGates.at(endOfTimes(), e.key());
        // An open Gate from an earlier test at the same spot is reused; otherwise regrow comes
        // first so that open finds Eyes to rip.
        if (yog == null || !yog.isOpen()) {
            TestServer.run("/oldone gate regrow");
            TestServer.run("/oldone gate open");
            yog = YogGates.at(endOfTimes(), e.key());
        }
        // It comes through the Gate before it fights.
        for (int i = 0; i < 600 && yog.mode() == 0; i++) {
            TestServer.tick(1);
        }
        return yog;
    }

    @AfterAll
    static void home() {
        ServerLevel overworld = TestServer.get().server().overworld();
        player().teleportTo(overworld, 7000.5, -60, 7000.5, 0, 0);
        TestServer.tick(1);
    }

    @Test
    void gateOpenRipsTheEyesAndBringsTheOldOneThroughOnce() {
        VoidTerrain.Eyeball e = standAt(20000, 0);
        // Regrow first, so the eyeball has its Eyes whatever an earlier run left there.
        TestServer.run("/oldone gate regrow");
        String said = TestServer.run("/oldone gate open");
        assertTrue(said.contains("The Gate of the eyeball of region (" + e.ri() + ", " + e.rj() + ") opens"), said);
        assertFalse(EyeballData.get(endOfTimes()).hasEyes(e.key()));
        assertNotNull(YogGates.at(endOfTimes(), e.key()));
        // A second open at the same eyeball is refused, so the Old One comes through only once.
        assertTrue(TestServer.run("/oldone gate open").contains("That eyeball's Gate is already open"));
    }

    @Test
    void gateRegrowSetsTheEyesBack() {
        VoidTerrain.Eyeball e = standAt(0, 20000);
        TestServer.run("/oldone gate empty");
        assertFalse(EyeballData.get(endOfTimes()).hasEyes(e.key()));
        assertTrue(TestServer.run("/oldone gate regrow").contains("has its Eyes again"));
        assertTrue(EyeballData.get(endOfTimes()).hasEyes(e.key()));
    }

    @Test
    void gateEmptyRipsTheEyesAndShowsTheKeyhole() {
        VoidTerrain.Eyeball e = standAt(-20000, 0);
        // the keyhole shows where its spot is loaded
        endOfTimes().getChunkAt(BlockPos.containing(KeyholeEntity.spot(e)));
        // Regrow before empty, so empty has Eyes to take and a keyhole to show.
        TestServer.run("/oldone gate regrow");
        assertTrue(TestServer.run("/oldone gate empty").contains("is empty: its keyhole is at"));
        assertFalse(EyeballData.get(endOfTimes()).hasEyes(e.key()));
        assertNotNull(KeyholeEntity.find(endOfTimes(), e));
    }

    @Test
    void phaseSetsTheBossesPhase() {
        YogSothothEntity yog = gateAt(0, -20000);
        assertEquals(1, yog.mode());
        // The message is built after the command has run, so it names the phase the boss holds
        // afterwards.
        assertTrue(TestServer.run("/oldone phase 2").contains("The Old One is in phase " + yog.phase()));
        assertEquals(2, yog.phase());
    }

    @Test
    void attackMakesItAttackAndNamesUnknownOnes() {
        gateAt(0, -20000);
        String said = TestServer.run("/oldone attack globes");
        assertTrue(said.contains("The Old One: globes"), said);
        assertTrue(TestServer.run("/oldone attack dance").contains("The Old One can't dance now"));
    }

    @Test
    void hitStrikesAPartAsThePlayer() {
        YogSothothEntity yog = gateAt(0, -20000);
        float before = yog.getHealth();
        String said = TestServer.run("/oldone hit Dev eye 10");
        assertTrue(said.contains("Dev hit the Old One's "), said);
        assertTrue(yog.getHealth() < before);
        // The reply about the tail shows that a part the boss doesn't have at this point is
        // refused rather than hit.
        assertTrue(TestServer.run("/oldone hit Dev tail 10").contains("No tail to hit now"));
    }

    @Test
    void infoReportsTheBoss() {
        YogSothothEntity yog = gateAt(0, -20000);
        String said = TestServer.run("/oldone info");
        // The reply gives the boss's X to one decimal, which is matched against the entity's own
        // position.
        assertTrue(said.contains(String.format("The Old One at %.1f", yog.getX())), said);
        assertTrue(said.contains("phase " + yog.phase()), said);
    }

    @Test
    void winClosesTheGateOnIt() {
        YogSothothEntity yog = gateAt(20000, 20000);
        assertTrue(TestServer.run("/oldone win").contains("The Gate is closing on the Old One"));
        TestServer.tick(2);
        // Two ticks after win, the Gate has closed and isOpen turns false.
        assertFalse(yog.isOpen());
    }

    @Test
    void withdrawMakesItWithdraw() {
        YogSothothEntity yog = gateAt(-20000, -20000);
        assertTrue(TestServer.run("/oldone withdraw").contains("The Old One withdraws"));
        TestServer.tick(2);
        assertFalse(yog.isOpen());
    }
}
