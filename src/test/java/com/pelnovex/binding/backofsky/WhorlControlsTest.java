package com.pelnovex.binding.backofsky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the player does in copy 0 of the Whorl with the game's own controls and commands, from the Brim. */
class WhorlControlsTest {
    private static ServerPlayer player() {
        return TestServer.get().player();
    }

    private static ServerLevel realm() {
        return TestServer.get().server().getLevel(BackOfSky.LEVEL);
    }

    /** Lays copy 0 if it isn't up and sets the player down on its Brim, at 1024.5 212 917.5. */
    @BeforeEach
    void onTheBrim() {
        WhorlCopies.Copy copy = WhorlCopies.get(TestServer.get().server()).get(0);
        if (copy == null || copy.state() == WhorlCopies.State.CLOSED) {
            TestServer.run("/whorl build");
            for (int i = 0; i < 1500 && WhorlBuilder.building(0); i++) {
                TestServer.tick(1);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        TestServer.run("/whorl enter");
        TestServer.run("/whorl goto brim");
        TestServer.tick(2);
    }

    @AfterEach
    void home() {
        if (BackOfSky.isRealm(player().level())) {
            TestServer.run("/whorl home");
        }
    }

    @Test
    void aBlockPlacedInTheCopyBreaksAgain() {
        BlockPos placed = new BlockPos(1026, 212, 917);
        TestServer.run("give minecraft:oak_planks");
        TestServer.run("useon 1026 211 917");
        assertTrue(realm().getBlockState(placed).is(Blocks.OAK_PLANKS));
        TestServer.run("break 1026 212 917");
        TestServer.tick(60);
        assertTrue(realm().getBlockState(placed).isAir());
    }

    @Test
    void aTpDownIntoTheRoundIsNoFall() {
        // two blocks over the Round's floor, far below the Brim
        TestServer.run("tp 1024.5 66 994.5");
        TestServer.tick(20);
        assertEquals(64, player().getY(), 0.01);
        assertEquals(994.5, player().getZ(), 0.01);
    }
}
