/*
 * Tests the /outer commands that call up hounds and Broodtrees around the player. Each test starts
 * with the player in the overworld at 4300 −60 4300. Afterwards the difficulty is set back to
 * Normal and /outer clear removes whatever came. near() counts entities of a type within a box
 * around the player.
 */
package com.pelnovex.binding.outer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovex.binding.TestServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OuterCommandTest {
    private ServerPlayer player;

    @BeforeEach
    void fresh() {
        player = TestServer.get().player();
        // The teleport across dimensions comes first, because the tp that follows gives only
        // coordinates.
        if (player.level().dimension() != Level.OVERWORLD) {
            player.teleportTo(player.server.overworld(), 0.5, -60, 0.5, 0f, 0f);
        }
        TestServer.run("tp 4300 -60 4300");
    }

    @AfterEach
    void tidy() {
        player.server.setDifficulty(Difficulty.NORMAL, true);
        TestServer.run("/outer clear");
    }

    private int near(Class<? extends net.minecraft.world.entity.Entity> type, double reach) {
        // The search box is the player's block inflated by reach on every side, so a reach of 24
        // covers 49 blocks across.
        return player.serverLevel().getEntitiesOfClass(type, new AABB(player.blockPosition()).inflate(reach)).size();
    }

    @Test
    void houndComesThroughNearThePrey() {
        TestServer.run("/outer hound");
        assertEquals(1, near(HoundEntity.class, 24));
    }

    @Test
    void youngRisesNearTheCaller() {
        TestServer.run("/outer young");
        assertEquals(1, near(YoungEntity.class, 12));
    }

    @Test
    void clearRemovesEveryHoundAndBroodtree() {
        TestServer.run("/outer hound");
        TestServer.run("/outer young");
        // One hound and one young were called, so clear reports one of each and leaves none within
        // 24 blocks.
        assertTrue(TestServer.run("/outer clear").contains("Gone: 1 Anglehound(s), 1 Broodtree(s)"));
        assertEquals(0, near(HoundEntity.class, 24) + near(YoungEntity.class, 24));
    }

    @Test
    void nothingComesOnPeacefulOrWithoutRoom() {
        player.server.setDifficulty(Difficulty.PEACEFUL, true);
        assertTrue(TestServer.run("/outer hound").contains("Nothing comes on Peaceful"));
        assertTrue(TestServer.run("/outer young").contains("Nothing comes on Peaceful"));
        assertEquals(0, near(HoundEntity.class, 24) + near(YoungEntity.class, 24));
        // Normal is restored before the room checks, so the refusals below come from the lack of
        // space, not from Peaceful.
        player.server.setDifficulty(Difficulty.NORMAL, true);
        // At y 40, far above the ground at −60 that the other tests stand on, neither command
        // finds a place in its range.
        TestServer.run("tp 4300 40 4300");
        assertTrue(TestServer.run("/outer young").contains("There's no room for it within 5-9 blocks"));
        assertTrue(TestServer.run("/outer hound").contains("There's nowhere within 8-20 blocks"));
    }
}
